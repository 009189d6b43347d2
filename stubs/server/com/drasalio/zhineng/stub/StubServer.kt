/*
 * Stub server: stands in for the product's backend, which can't be had here. A plain HTTP server on
 * 127.0.0.1 with its state in memory. Every answer is computed from the request and the stored
 * state; the language model and the image renderer are plain stand-ins (see ChatRoutes, PicRoutes).
 * Replies use the envelope the app unwraps: {"code": 1 (success) or a failure code, "msg", "data"}.
 * Failure codes: 0 refused (msg says why), 2 log in again, 10 trial used up, 12 ad offer,
 * 13 topic too long, 16 not enough coins.
 * Run alone: see README.md (StubServerMain).
 */
package com.drasalio.zhineng.stub

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors

/** A refused request: answered with this code and message. */
class Fail(val code: Int, message: String) : Exception(message)

/** One request: its parameters (query, form or multipart fields), uploaded files and user. */
class Call(val exchange: HttpExchange, val server: StubServer, val params: Map<String, String>, val files: Map<String, ByteArray>) {
    fun str(name: String): String = params[name]?.takeIf { it.isNotBlank() } ?: throw Fail(0, "缺少参数 $name")
    fun opt(name: String): String? = params[name]?.takeIf { it.isNotEmpty() }
    fun int(name: String, default: Int? = null): Int =
        params[name]?.toIntOrNull() ?: default ?: throw Fail(0, "缺少参数 $name")

    /** The logged-in user; a missing or stale token answers code 2. */
    val user: User get() = userOrNull ?: throw Fail(2, "登录已失效，请重新登录")
    val userOrNull: User? get() = server.userByToken(exchange.requestHeaders.getFirst("token"))
}

/** A user account. roleType: 1 trial, 2 VIP until expireAt. */
class User(val id: Int, var phone: String?) {
    var name = "用户$id"
    var avatar = ""
    var coin = 0
    var roleType = 1
    var expireAt = ""
    var usedNumber = StubServer.TRIAL_REPLIES
    val inviteCode = "V" + (100000 + id * 7919 % 900000)
    var invitedBy: Int? = null

    fun isVip() = roleType > 1 && expireAt > StubServer.now()
}

class StubServer(val port: Int = PORT) {
    val gson: Gson = GsonBuilder().serializeNulls().create()
    val baseUrl get() = "http://127.0.0.1:$port/"

    val users = LinkedHashMap<Int, User>()
    private val tokens = HashMap<String, Int>()

    /** The last SMS code sent to each phone (the SMS itself is printed: the stand-in). */
    val smsCodes = HashMap<String, String>()

    /** Files served under /files/: uploads, generated pictures, the update package. */
    val files = HashMap<String, ByteArray>()

    val routes = HashMap<String, (Call) -> Any?>()
    private val streams = HashMap<String, (Call, (String) -> Unit) -> Unit>()
    private val http: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    init {
        route("api/sms/code") { call ->
            val phone = call.str("phone")
            if (!Regex("^1\\d{10}$").matches(phone)) throw Fail(0, "手机号格式不正确")
            val code = (100000 + random.nextInt(900000)).toString()
            smsCodes[phone] = code
            println("SMS to $phone: 验证码 $code")
            emptyMap<String, Any>()
        }
        route("api/login") { call ->
            val phone = call.str("phone")
            if (smsCodes[phone] == null || smsCodes[phone] != call.str("code")) throw Fail(0, "验证码错误")
            smsCodes.remove(phone)
            login(users.values.firstOrNull { it.phone == phone } ?: newUser(phone))
        }
        route("api/user/info") { call -> userJson(call.user) }
    }

    // Each part of the backend keeps its own state and registers its own calls.
    val main = MainRoutes(this)
    val account = UserRoutes(this)
    val invites = InviteRoutes(this)
    val collects = CollectRoutes(this)
    val roles = RoleRoutes(this)
    val chats = ChatRoutes(this)
    val writing = WritingRoutes(this)
    val pics = PicRoutes(this)
    val pay = PayRoutes(this)

    fun route(path: String, handler: (Call) -> Any?) {
        routes[path] = handler
    }

    /** A streamed reply: the handler emits text pieces; a Fail before the first piece is a JSON envelope. */
    fun stream(path: String, handler: (Call, (String) -> Unit) -> Unit) {
        streams[path] = handler
    }

    fun newUser(phone: String?): User = User(users.size + 1, phone).also { users[it.id] = it }

    /** A new token for the user; the answer the app keeps as its LoginEntity. */
    fun login(user: User): Map<String, Any?> {
        val token = UUID.randomUUID().toString()
        tokens[token] = user.id
        return mapOf("token" to token, "user" to userJson(user))
    }

    fun logout(user: User) {
        tokens.values.removeAll { it == user.id }
    }

    fun userByToken(token: String?): User? = token?.let { tokens[it] }?.let { users[it] }

    fun userJson(u: User): Map<String, Any?> = mapOf(
        "id" to u.id, "name" to u.name, "avatar" to u.avatar, "mobile" to u.phone,
        "role_type" to if (u.isVip()) 2 else 1, "used_number" to u.usedNumber,
        "expire_at" to if (u.isVip()) u.expireAt else "", "coin" to u.coin,
        "invite_code" to u.inviteCode, "invite_url" to baseUrl + "invite",
        // 1 while the user may still enter an invite code: MyInviteActivity hides the entry at 0.
        "invited" to if (u.invitedBy == null) 1 else 0
    )

    /** Page `page` (from 1) of [list], [size] a page, as {"list": [...], "total": n}. */
    fun <T> page(list: List<T>, page: Int, size: Int = 10, map: (T) -> Any? = { it }): Map<String, Any> =
        mapOf("list" to list.drop((page - 1).coerceAtLeast(0) * size).take(size).map(map), "total" to list.size)

    /** Stores bytes under /files/ and gives their URL. */
    fun putFile(name: String, bytes: ByteArray): String {
        files[name] = bytes
        return baseUrl + "files/" + name
    }

    fun start(): StubServer {
        http.executor = Executors.newCachedThreadPool()
        http.createContext("/") { ex ->
            try {
                handle(ex)
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                ex.close()
            }
        }
        http.start()
        return this
    }

    fun stop() = http.stop(0)

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.trimStart('/')
        if (path.startsWith("files/")) {
            val bytes = files[path.removePrefix("files/")]
            if (bytes == null) ex.sendResponseHeaders(404, -1)
            else {
                ex.responseHeaders.add("Content-Type", if (path.endsWith(".png")) "image/png" else "application/octet-stream")
                ex.sendResponseHeaders(200, bytes.size.toLong())
                ex.responseBody.write(bytes)
            }
            return
        }
        val (params, uploads) = parse(ex)
        val call = Call(ex, this, params, uploads)
        val stream = streams[path]
        if (stream != null) {
            var started = false
            try {
                stream(call) { piece ->
                    if (!started) {
                        started = true
                        ex.responseHeaders.add("Content-Type", "text/plain; charset=utf-8")
                        ex.sendResponseHeaders(200, 0)
                    }
                    ex.responseBody.write(piece.toByteArray())
                    ex.responseBody.flush()
                }
                if (!started) send(ex, mapOf("code" to 1, "msg" to "ok", "data" to null))
            } catch (e: Fail) {
                if (!started) send(ex, mapOf("code" to e.code, "msg" to e.message, "data" to null))
            }
            return
        }
        val handler = routes[path] ?: return ex.sendResponseHeaders(404, -1)
        val body = try {
            val data = synchronized(this) { handler(call) }
            mapOf("code" to 1, "msg" to "ok", "data" to (data ?: emptyMap<String, Any>()))
        } catch (e: Fail) {
            mapOf("code" to e.code, "msg" to e.message, "data" to null)
        }
        send(ex, body)
    }

    private fun send(ex: HttpExchange, body: Any) {
        val bytes = gson.toJson(body).toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    /** Query string, url-encoded form and multipart form fields. */
    private fun parse(ex: HttpExchange): Pair<Map<String, String>, Map<String, ByteArray>> {
        val params = HashMap<String, String>()
        val uploads = HashMap<String, ByteArray>()
        fun form(s: String?) = s?.split('&')?.filter { it.isNotEmpty() }?.forEach {
            val i = it.indexOf('=')
            val k = URLDecoder.decode(if (i < 0) it else it.substring(0, i), "UTF-8")
            params[k] = if (i < 0) "" else URLDecoder.decode(it.substring(i + 1), "UTF-8")
        }
        form(ex.requestURI.rawQuery)
        val body = ex.requestBody.readBytes()
        val type = ex.requestHeaders.getFirst("Content-Type") ?: ""
        if (type.startsWith("multipart/")) {
            val boundary = ("--" + type.substringAfter("boundary=").trim('"')).toByteArray()
            splitBytes(body, boundary).forEach { part ->
                val headEnd = indexOf(part, "\r\n\r\n".toByteArray(), 0)
                if (headEnd < 0) return@forEach
                val head = String(part, 0, headEnd)
                val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: return@forEach
                val content = part.copyOfRange(headEnd + 4, (part.size - 2).coerceAtLeast(headEnd + 4))
                if (head.contains("filename=")) uploads[name] = content else params[name] = String(content)
            }
        } else form(String(body))
        return params to uploads
    }

    private fun indexOf(data: ByteArray, pat: ByteArray, from: Int): Int {
        outer@ for (i in from..data.size - pat.size) {
            for (j in pat.indices) if (data[i + j] != pat[j]) continue@outer
            return i
        }
        return -1
    }

    private fun splitBytes(data: ByteArray, boundary: ByteArray): List<ByteArray> {
        val parts = ArrayList<ByteArray>()
        var start = indexOf(data, boundary, 0)
        while (start >= 0) {
            val from = start + boundary.size + 2
            val next = indexOf(data, boundary, from)
            if (next < 0) break
            parts.add(data.copyOfRange(from, next))
            start = next
        }
        return parts
    }

    companion object {
        const val PORT = 18080
        const val TRIAL_REPLIES = 5
        val random = java.security.SecureRandom()
        private fun format() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
        fun now(): String = date(System.currentTimeMillis())
        fun date(millis: Long): String = format().format(Date(millis))
        /** The time a [date] string stands for, in milliseconds. */
        fun millis(date: String): Long = format().parse(date)!!.time
    }
}

/** Runs the stub server alone, for a device or emulator pointed at this machine. */
object StubServerMain {
    @JvmStatic
    fun main(args: Array<String>) {
        StubServer(args.firstOrNull()?.toInt() ?: StubServer.PORT).start()
        println("stub server on http://127.0.0.1:${args.firstOrNull() ?: StubServer.PORT}/")
    }
}
