/*
 * Part of the stub server (see StubServer.kt): chats. Replies stream in pieces. The language model
 * is a plain stand-in: a reply is composed from the question and the role's own text (its
 * introduction and suggested questions, the earlier questions of the topic within the role's talk
 * number, as many suggestions as its associate ability allows); home chats answer the question
 * alone, and a writing template's key is answered by WritingRoutes.answer.
 * Each reply takes one of a trial user's replies; with none left the user is refused with code 10
 * (or 12, an ad offer, while [adOffer] is on); a VIP has no limit. A topic holds [MAX_TOPIC]
 * questions, then code 13 until a new topic is started (api/chat/refresh).
 */
package com.drasalio.zhineng.stub

import kotlin.math.roundToInt

class ChatRoutes(val server: StubServer) {
    class Tip(val title: String, val subTitle: String, val color: Int)

    /** The questions of the current topic, per user id and chat key. */
    val topics = HashMap<Pair<Int, String>, MutableList<String>>()

    /**
     * Whether a trial user out of replies is offered a reward ad (code 12) instead of refused (10).
     * The reward-ad service is not rebuilt (the app's AdUtils shows none), so it is off by default.
     */
    var adOffer = false

    /** Pause between two streamed pieces. */
    var pieceDelayMs = 30L

    val tips = listOf(
        Tip("写一段自我介绍", "帮我写一段简短有趣的自我介绍", 0x7649DC),
        Tip("制定学习计划", "帮我制定一个一个月的英语学习计划", 0x5B7AFD),
        Tip("周末去哪儿", "周末两天在城市周边怎么玩", 0x3CB371)
    )

    init {
        server.stream("api/chat/role/stream") { call, emit ->
            val reply = synchronized(server) {
                val user = call.user
                val question = call.str("question")
                val key = call.str("key")
                val mine = server.roles.myRoles.firstOrNull { it.id.toString() == key && it.userId == user.id }
                    ?: throw Fail(0, "角色不存在")
                val topic = topic(user, key)
                val reply = roleReply(server.roles.role(mine.roleId), mine, question, topic)
                take(user, topic, question)
                reply
            }
            send(reply, emit)
        }
        server.stream("api/chat/home/stream") { call, emit ->
            val reply = synchronized(server) {
                val user = call.user
                val question = call.str("question")
                val key = call.opt("key") ?: "home"
                val topic = topic(user, key)
                val reply = server.writing.answer(key, question) ?: homeReply(question, topic)
                take(user, topic, question)
                reply
            }
            send(reply, emit)
        }
        server.route("api/chat/refresh") { call ->
            topics.remove(call.user.id to call.str("key"))
            emptyMap<String, Any>()
        }
        server.route("api/chat/same_question") { call ->
            val user = call.user
            val mine = server.roles.myRoles.firstOrNull { it.id == call.int("role_id") && it.userId == user.id }
                ?: throw Fail(0, "角色不存在")
            val role = server.roles.role(mine.roleId)
            val q = core(call.str("question"))
            (listOf("关于「$q」，${role.name}还有什么建议？", "能举个例子讲讲「$q」吗？") +
                role.questions.filter { core(it) != q }).take(3)
        }
        server.route("api/chat/home/tips") { call ->
            // Tips the user already asked on the home chat are left out.
            val asked = call.userOrNull?.let { topics[it.id to "home"] }.orEmpty()
            tips.filter { it.subTitle !in asked }.mapIndexed { i, t ->
                mapOf("title" to t.title, "subTitle" to t.subTitle,
                    "icon" to server.putFile("tip_$i.png", PicRoutes.png(18, 18, t.color)))
            }
        }
        server.route("api/chat/home/ad") { call ->
            // The VIP banner is shown to whoever is not a VIP.
            val show = call.userOrNull?.isVip() != true
            mapOf("is_show" to if (show) 1 else 0, "jump_url" to server.baseUrl + "vip",
                "img" to server.putFile("home_ad.png", PicRoutes.png(80, 80, 0xFF375F)))
        }
    }

    private fun topic(user: User, key: String) = topics.getOrPut(user.id to key) { ArrayList() }

    /** Checks the topic length and the trial replies, then takes one reply and records the question. */
    private fun take(user: User, topic: MutableList<String>, question: String) {
        if (topic.size >= MAX_TOPIC) throw Fail(13, "当前话题过长，已为您开启新话题")
        if (!user.isVip()) {
            if (user.usedNumber <= 0) throw Fail(if (adOffer) 12 else 10, "试用次数已用完，开通会员可继续对话")
            user.usedNumber--
        }
        topic.add(question)
    }

    private fun roleReply(role: RoleRoutes.Role, mine: RoleRoutes.MyRole, question: String, topic: List<String>): String {
        val sb = StringBuilder("关于「${core(question)}」，作为${role.name}，我来说说我的看法。")
        val earlier = topic.takeLast(mine.talkNumber)
        if (earlier.isNotEmpty()) sb.append("接着你前面问的「${core(earlier.last())}」，")
        sb.append("我平时${role.intro}，")
        sb.append("建议先把情况说具体一些，再一步步来。")
        val related = role.questions.filter { it != question }.take((mine.associateAbility * role.questions.size).roundToInt())
        if (related.isNotEmpty()) sb.append("你也可以问我：" + related.joinToString("、") { "「$it」" } + "。")
        return sb.toString()
    }

    private fun homeReply(question: String, topic: List<String>): String {
        val q = core(question)
        val sb = StringBuilder("你问的是「$q」。")
        if (topic.isNotEmpty()) sb.append("和你前面问的「${core(topic.last())}」连起来看，")
        sb.append("可以分三步来想：先弄清「$q」的目标，再列出能做的事，最后挑最容易开始的一件去做。")
        return sb.toString()
    }

    /** The question without surrounding blanks and ending punctuation, at most 20 characters. */
    private fun core(question: String) = question.trim().trimEnd('？', '?', '。', '！', '!', '.').take(20)

    /** Streams [reply] in pieces of [PIECE] characters. */
    private fun send(reply: String, emit: (String) -> Unit) {
        reply.chunked(PIECE).forEach {
            emit(it)
            Thread.sleep(pieceDelayMs)
        }
    }

    companion object {
        const val MAX_TOPIC = 20
        const val PIECE = 6
    }
}
