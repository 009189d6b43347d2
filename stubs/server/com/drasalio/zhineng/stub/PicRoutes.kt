/*
 * Part of the stub server (see StubServer.kt): text to image. Styles (coin price, VIP-only),
 * suggested prompts, square labels, generation tasks and pictures. A task costs its style's price
 * (code 16 when short), a user runs one task at a time, and each progress poll moves a running task
 * on until it ends with an image. The renderer is a plain stand-in: a solid-colour PNG of the
 * frame's size, its colour computed from the prompt and the style. The square holds pictures of
 * its own (user id 0), one set per label.
 */
package com.drasalio.zhineng.stub

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.security.MessageDigest
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream

class PicRoutes(val server: StubServer) {
    class Style(val id: Int, val name: String, val price: Int, val vipOnly: Boolean)
    class Frame(val id: Int, val width: Int, val height: Int)
    class Label(val id: Int, val name: String)

    /** A generation task; labelId > 0 marks a square picture. status: 0 queued, 2 drawing, 1 done. */
    class Task(val id: Int, val userId: Int, val style: Style, val prompt: String, val frame: Frame, val type: Int, val labelId: Int) {
        var status = 0
        var progress = 0
        var image: String? = null
        var thumb: String? = null
    }

    val styles = listOf(
        Style(1, "写实", 10, false), Style(2, "动漫", 10, false), Style(3, "油画", 20, false),
        Style(4, "水墨", 20, false), Style(5, "赛博朋克", 30, true), Style(6, "3D卡通", 30, true)
    )
    val frames = listOf(Frame(1, 512, 512), Frame(2, 384, 512), Frame(3, 512, 384), Frame(4, 288, 512), Frame(5, 512, 288))
    val labels = listOf(Label(1, "风景"), Label(2, "人物"), Label(3, "动物"), Label(4, "建筑"))
    val prompts = listOf(
        "夕阳下的海边小镇，金色的光洒在屋顶上", "雪山脚下的湖泊，倒映着蓝天白云", "雨夜霓虹灯下的城市街道",
        "穿着汉服的少女站在桃花树下", "星空下露营的帐篷和篝火", "森林里发着微光的蘑菇",
        "一只戴着围巾的橘猫坐在窗台上", "古老城堡矗立在悬崖之上", "漂浮在云海中的岛屿",
        "清晨薄雾中的竹林小径", "未来城市里穿梭的飞行汽车", "麦田里奔跑的小狗"
    )
    val tasks = ArrayList<Task>()
    private var lastId = 0
    private val styleImages = HashMap<Int, String>()

    init {
        // The square's own pictures: 13 a label (a full page and a short one); every 6th is type 2.
        labels.forEach { label ->
            for (i in 0 until 13) {
                val n = tasks.size
                val task = Task(++lastId, 0, styles[n % styles.size], label.name + "：" + prompts[n % prompts.size],
                    frames[n % frames.size], if (i % 6 == 5) 2 else 1, label.id)
                render(task)
                tasks.add(task)
            }
        }
        server.route("api/pic/styles") { _ -> styles.map { styleJson(it) } }
        server.route("api/pic/prompts") { _ -> prompts.mapIndexed { i, p -> mapOf("id" to i + 1, "prompt" to p) } }
        server.route("api/pic/labels") { _ -> labels.map { mapOf("id" to it.id, "name" to it.name) } }
        server.route("api/pic/square") { call ->
            val labelId = call.int("labelId")
            paged(tasks.filter { it.labelId == labelId && it.labelId > 0 }, call.int("page", 1))
        }
        server.route("api/pic/mine") { call ->
            val user = call.user
            paged(myPictures(user.id).reversed(), call.int("page", 1))
        }
        server.route("api/pic/delete") { call ->
            val user = call.user
            val id = call.int("id")
            if (!tasks.removeIf { it.id == id && it.userId == user.id && it.labelId == 0 && it.status == 1 })
                throw Fail(0, "作品不存在")
            null
        }
        server.route("api/pic/generate") { call ->
            val user = call.user
            val prompt = call.opt("prompt")?.trim() ?: ""
            if (prompt.isEmpty()) throw Fail(0, "请输入描述词")
            if (prompt.length > 500) throw Fail(0, "描述词不能超过500字")
            val style = styles.firstOrNull { it.id == call.int("styleId", 0) } ?: throw Fail(0, "请选择风格")
            val frame = frames.firstOrNull { it.id == call.int("frameId", 0) } ?: throw Fail(0, "画面比例不存在")
            if (style.vipOnly && !user.isVip()) throw Fail(0, "当前风格需要开通VIP")
            if (tasks.any { it.userId == user.id && it.status != 1 })
                throw Fail(0, "已有绘画任务在排队或者运行，请等待结束后重试")
            server.pay.spend(user, style.price, "绘画：${style.name}")
            val task = Task(++lastId, user.id, style, prompt, frame, 1, 0)
            tasks.add(task)
            task.id
        }
        server.route("api/pic/task/progress") { call ->
            val task = ownTask(call)
            if (task.status == 0) task.status = 2
            if (task.status == 2) {
                task.progress = (task.progress + STEP).coerceAtMost(100)
                if (task.progress == 100) render(task)
            }
            taskJson(task)
        }
        server.route("api/pic/task/detail") { call -> taskJson(ownTask(call)) }
        server.route("api/pic/detail") { call ->
            val id = call.int("id")
            taskJson(tasks.firstOrNull { it.id == id && it.labelId > 0 } ?: throw Fail(0, "作品不存在"))
        }
        // Square pictures of the style, shown while a task of that style runs.
        server.route("api/pic/same") { call ->
            val styleId = call.int("styleId")
            tasks.filter { it.labelId > 0 && it.style.id == styleId }.take(10).map { picJson(it) }
        }
    }

    /** The user's finished pictures, oldest first (the user's page count reads these). */
    fun myPictures(userId: Int): List<Task> = tasks.filter { it.userId == userId && it.labelId == 0 && it.status == 1 }

    private fun ownTask(call: Call): Task {
        val user = call.user
        val id = call.int("taskId")
        return tasks.firstOrNull { it.id == id && it.userId == user.id } ?: throw Fail(0, "任务不存在")
    }

    private fun paged(list: List<Task>, page: Int) = server.page(list, page, LIMIT) { picJson(it) } + ("limit" to LIMIT)

    private fun styleJson(s: Style): Map<String, Any?> {
        val img = styleImages.getOrPut(s.id) { server.putFile("pic_style_${s.id}.png", png(96, 96, colour(s.name, s))) }
        return mapOf("id" to s.id, "cckText" to s.name, "cckImgPath" to img, "cckPrice" to s.price, "isVip" to if (s.vipOnly) 1 else 0)
    }

    private fun picJson(t: Task) = mapOf("id" to t.id, "imagePath" to t.image, "cckImgPath" to t.thumb, "prompt" to t.prompt)

    private fun taskJson(t: Task) = mapOf(
        "id" to t.id, "status" to t.status, "progress" to t.progress, "imagePath" to t.image, "prompt" to t.prompt,
        "ratio" to t.frame.id, "type" to t.type, "styleBean" to styleJson(t.style)
    )

    /** The stand-in renderer: the picture and a quarter-size copy, one colour from prompt and style. */
    private fun render(t: Task) {
        val rgb = colour(t.prompt, t.style)
        t.image = server.putFile("pic_${t.id}.png", png(t.frame.width, t.frame.height, rgb))
        t.thumb = server.putFile("pic_${t.id}_s.png", png(t.frame.width / 4, t.frame.height / 4, rgb))
        t.status = 1
        t.progress = 100
    }

    private fun colour(prompt: String, style: Style): Int {
        val d = MessageDigest.getInstance("MD5").digest("$prompt|${style.id}".toByteArray())
        return (d[0].toInt() and 0xFF shl 16) or (d[1].toInt() and 0xFF shl 8) or (d[2].toInt() and 0xFF)
    }

    companion object {
        const val LIMIT = 10
        const val STEP = 35
        private val pngCache = HashMap<String, ByteArray>()

        /** A solid-colour RGB PNG (cached: the square's pictures are the same for every server). */
        fun png(width: Int, height: Int, rgb: Int): ByteArray = synchronized(pngCache) {
            pngCache.getOrPut("$width/$height/$rgb") {
                val row = ByteArray(1 + width * 3)
                for (x in 0 until width) {
                    row[1 + x * 3] = (rgb shr 16).toByte(); row[2 + x * 3] = (rgb shr 8).toByte(); row[3 + x * 3] = rgb.toByte()
                }
                val pixels = ByteArrayOutputStream()
                DeflaterOutputStream(pixels).use { z -> repeat(height) { z.write(row) } }
                val out = ByteArrayOutputStream()
                val data = DataOutputStream(out)
                fun chunk(type: String, body: ByteArray) {
                    data.writeInt(body.size)
                    val bytes = type.toByteArray() + body
                    data.write(bytes)
                    data.writeInt(CRC32().apply { update(bytes) }.value.toInt())
                }
                data.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
                val head = ByteArrayOutputStream()
                DataOutputStream(head).apply { writeInt(width); writeInt(height); write(byteArrayOf(8, 2, 0, 0, 0)) }
                chunk("IHDR", head.toByteArray())
                chunk("IDAT", pixels.toByteArray())
                chunk("IEND", ByteArray(0))
                out.toByteArray()
            }
        }
    }
}
