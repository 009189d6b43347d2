/*
 * Part of the stub server (see StubServer.kt): AI writing templates (type 1 on the create tab,
 * type 2 the work assistants), their form fields, and the written answer: a plain stand-in for the
 * language model, composed from the values the user filled in.
 */
package com.drasalio.zhineng.stub

class WritingRoutes(val server: StubServer) {
    /** One form field; type 1 text, 2 number, 3 single choice, 4 long text, 5 multi choice. */
    class Field(val id: Int, val title: String, val type: Int, val must: Boolean, val options: List<String>? = null,
                val placeholder: String = "", val maxWord: Int = 50, val default: String = "")

    class Template(val id: String, val type: Int, val title: String, val subTitle: String, val color: String, val fields: List<Field>)

    val templates = ArrayList<Template>()
    private var fieldIds = 0

    init {
        add(1, "小红书文案", "种草笔记一键生成", "E0609A",
            Field(0, "主题", 1, true, placeholder = "例如：秋天的第一杯奶茶"),
            Field(0, "风格", 3, true, listOf("活泼", "专业", "温馨", "幽默"), "请选择风格"),
            Field(0, "关键词", 5, false, listOf("美食", "旅行", "穿搭", "护肤", "数码"), "可多选"),
            Field(0, "补充说明", 4, false, placeholder = "想强调的内容", maxWord = 200))
        add(1, "工作周报", "整理本周工作与下周计划", "5B7AFD",
            Field(0, "本周工作", 4, true, placeholder = "本周完成了什么", maxWord = 500),
            Field(0, "下周计划", 4, false, placeholder = "下周准备做什么", maxWord = 300),
            Field(0, "行业", 3, false, listOf("互联网", "金融", "教育", "制造"), "请选择行业"))
        add(1, "演讲稿", "按场合与时长写一篇演讲稿", "F0B429",
            Field(0, "主题", 1, true, placeholder = "演讲的主题"),
            Field(0, "时长（分钟）", 2, false, placeholder = "例如：5", maxWord = 3),
            Field(0, "场合", 3, true, listOf("年会", "毕业典礼", "婚礼", "竞聘"), "请选择场合"))
        add(1, "朋友圈文案", "一句话记录此刻", "3CB371",
            Field(0, "场景", 3, true, listOf("生日", "旅行", "节日", "日常"), "请选择场景"),
            Field(0, "心情", 5, false, listOf("开心", "感动", "平静", "激动"), "可多选"))
        add(2, "写作助手", "帮你润色、续写和改写", "7649DC")
        add(2, "翻译助手", "中英互译，地道表达", "2CA6A4")

        server.route("api/write/list") { call ->
            val type = call.int("type")
            templates.filter { it.type == type }.map {
                mapOf("id" to it.id, "title" to it.title, "sub_title" to it.subTitle, "icon" to server.baseUrl + "files/write_${it.id}.png")
            }
        }
        server.route("api/write/form") { call ->
            val t = template(call.str("id")) ?: throw Fail(0, "模板不存在")
            t.fields.mapIndexed { i, f ->
                mapOf(
                    "ai_write_id" to t.id.removePrefix("w").toInt(), "default_value" to f.default, "id" to f.id,
                    "is_must" to if (f.must) 1 else 0, "max_word" to f.maxWord, "option_value" to f.options?.joinToString(","),
                    "placeholder" to f.placeholder, "sort" to i + 1, "title" to f.title, "type" to f.type
                )
            }
        }
    }

    private fun add(type: Int, title: String, subTitle: String, color: String, vararg fields: Field) {
        val id = "w" + (templates.size + 1)
        val numbered = fields.map { Field(++fieldIds, it.title, it.type, it.must, it.options, it.placeholder, it.maxWord, it.default) }
        templates.add(Template(id, type, title, subTitle, color, numbered))
        server.files["write_$id.png"] = PicRoutes.png(16, 16, color.toInt(16))
    }

    fun template(id: String?): Template? = templates.firstOrNull { it.id == id }

    /**
     * The written answer for template [id] (the stream key) from the request [text] the form
     * screen sends: its first line is the template's title, then "field：value" lines. Null when
     * [id] is no template. Refuses a missing required field or a value not among the options.
     */
    fun answer(id: String, text: String): String? {
        val t = template(id) ?: return null
        val values = LinkedHashMap<String, String>()
        text.lines().drop(if (t.fields.isEmpty()) 0 else 1).forEach { line ->
            val i = line.indexOf('：')
            if (i > 0) values[line.substring(0, i)] = line.substring(i + 1).trim()
        }
        if (t.fields.isEmpty()) return "【${t.title}】\n针对你的内容「${text.trim()}」：" +
                "建议先点明主旨，再用${text.trim().length}字以内的短句展开，最后呼应开头。"
        t.fields.firstOrNull { it.must && values[it.title].isNullOrBlank() }?.let { throw Fail(0, "请填写${it.title}") }
        val sb = StringBuilder("【${t.title}】\n")
        t.fields.forEach { f ->
            val v = values[f.title]?.takeIf { it.isNotBlank() } ?: return@forEach
            val chosen = v.split(",")
            if (f.options != null && chosen.any { it !in f.options }) throw Fail(0, "${f.title}的选项无效")
            sb.append(when (f.type) {
                2 -> "${f.title}按${v.toIntOrNull() ?: throw Fail(0, "${f.title}需为数字")}来安排。"
                3 -> "整体采用「$v」的${f.title}。"
                5 -> "${f.title}涵盖" + chosen.joinToString("、") { "「$it」" } + "。"
                else -> "${f.title}围绕「$v」展开。"
            }).append("\n")
        }
        sb.append("以上内容根据你填写的${values.count { it.value.isNotBlank() }}项信息生成。")
        return sb.toString()
    }
}
