/*
 * Part of the stub server (see StubServer.kt): the digital roles. A fixed catalogue of roles in
 * classifies; likes, the users' own roles with their chat settings and the searched keywords are
 * kept per user. Counts (likes, users of a role), ownership, recommendation order and hot keywords
 * are computed from that state.
 */
package com.drasalio.zhineng.stub

class RoleRoutes(val server: StubServer) {
    class Classify(val id: Int, val name: String)

    class Role(val id: Int, val classify: Classify, val name: String, val intro: String, val greeting: String, val questions: List<String>)

    /** A role a user added, with the chat settings of that user. */
    class MyRole(val id: Int, val userId: Int, val roleId: Int) {
        var talkNumber = 5
        var associateAbility = 0.5f
    }

    val classifies = listOf(Classify(1, "职场"), Classify(2, "学习"), Classify(3, "生活"), Classify(4, "娱乐"))
    val roles = ArrayList<Role>()
    val myRoles = ArrayList<MyRole>()

    /** Role id -> ids of the users who liked it. */
    val likes = HashMap<Int, MutableSet<Int>>()

    /** Searched keyword -> how often. */
    val searches = LinkedHashMap<String, Int>()
    private var nextMyRoleId = 1

    init {
        fun add(classify: Int, name: String, intro: String, vararg questions: String) {
            val id = roles.size + 1
            roles.add(Role(id, classifies[classify - 1], name, intro, "你好，我是$name。$intro，有什么可以帮你？", questions.toList()))
        }
        add(1, "面试官", "模拟各行业面试并点评你的回答", "帮我模拟一次产品经理面试", "如何回答离职原因")
        add(1, "简历顾问", "帮你梳理经历、改写简历", "怎样写项目经历", "简历写多长合适")
        add(1, "周报助手", "把零散的工作整理成周报", "帮我写本周周报", "周报怎么写出重点")
        add(2, "英语老师", "陪你练口语、讲语法", "现在完成时怎么用", "和我用英语聊天")
        add(2, "数学辅导", "一步步讲清数学题", "怎么理解导数", "讲讲概率的基本概念")
        add(2, "历史讲解员", "讲述历史事件的来龙去脉", "讲讲丝绸之路", "唐朝为什么繁荣")
        add(3, "营养师", "根据你的情况搭配饮食", "减脂期早餐吃什么", "一周健康食谱")
        add(3, "旅行规划师", "按天数和预算规划行程", "三天杭州怎么玩", "出国旅行要准备什么")
        add(3, "心理倾听者", "耐心倾听并给出建议", "最近压力很大怎么办", "怎么改善失眠")
        add(4, "故事大王", "即兴编讲各种故事", "讲一个睡前故事", "讲一个悬疑故事")
        add(4, "脱口秀演员", "用幽默的方式聊任何话题", "讲个关于上班的段子", "吐槽一下早高峰")
        add(4, "诗人", "按你的题目写诗作词", "写一首关于秋天的诗", "帮我写一首藏头诗")

        server.route("api/role/classify") { classifies.map { mapOf("id" to it.id, "classify_name" to it.name) } }
        server.route("api/role/list") { call ->
            val user = call.userOrNull
            val keyword = call.opt("keyword")?.trim()?.takeIf { it.isNotEmpty() }
            val classifyId = call.opt("classify_id")?.toIntOrNull()
            var list = roles.filter { role ->
                (classifyId == null || role.classify.id == classifyId) && (keyword == null ||
                    role.name.contains(keyword) || role.intro.contains(keyword) || role.classify.name.contains(keyword))
            }
            if (keyword != null && call.int("page", 1) == 1) searches[keyword] = (searches[keyword] ?: 0) + 1
            if (call.opt("is_recommend") == "1") list = list.sortedByDescending { likeCount(it.id) + userCount(it.id) }
            server.page(list, call.int("page", 1)) { roleJson(it, user) }
        }
        server.route("api/role/detail") { call -> roleJson(role(call.int("id")), call.userOrNull) }
        server.route("api/role/like") { call ->
            val user = call.user
            val set = likes.getOrPut(role(call.int("id")).id) { HashSet() }
            when (call.int("type")) {
                1 -> set.add(user.id)
                2 -> set.remove(user.id)
                else -> throw Fail(0, "参数错误")
            }
            mapOf("like_number" to set.size)
        }
        server.route("api/role/hot_keyword") {
            val hot = searches.entries.sortedByDescending { it.value }.map { it.key }
            (hot + classifies.map { it.name }).distinct().take(HOT_SIZE).map { mapOf("keyword" to it) }
        }
        server.route("api/role/my/add") { call ->
            val user = call.user
            val role = role(call.int("role_id"))
            val mine = myRoles.firstOrNull { it.userId == user.id && it.roleId == role.id }
                ?: MyRole(nextMyRoleId++, user.id, role.id).also { myRoles.add(it) }
            myRoleJson(mine, user)
        }
        server.route("api/role/my/del") { call ->
            val user = call.user
            if (!myRoles.removeAll { it.id == call.int("id") && it.userId == user.id }) throw Fail(0, "角色不存在")
            emptyMap<String, Any>()
        }
        server.route("api/role/my/list") { call ->
            val user = call.user
            server.page(myRoles.filter { it.userId == user.id }, call.int("page", 1), MY_ROLE_PAGE) { myRoleJson(it, user) }
        }
        server.route("api/role/my/setting") { call ->
            val user = call.user
            val mine = myRoles.firstOrNull { it.id == call.int("id") && it.userId == user.id } ?: throw Fail(0, "角色不存在")
            val talkNumber = call.int("talk_number")
            val associate = call.str("associate_ability").toFloatOrNull() ?: throw Fail(0, "参数错误")
            if (talkNumber !in 1..10 || associate !in 0f..1f) throw Fail(0, "参数超出范围")
            mine.talkNumber = talkNumber
            mine.associateAbility = associate
            myRoleJson(mine, user)
        }
    }

    fun role(id: Int) = roles.firstOrNull { it.id == id } ?: throw Fail(0, "角色不存在")

    private fun likeCount(roleId: Int) = likes[roleId]?.size ?: 0

    private fun userCount(roleId: Int) = myRoles.count { it.roleId == roleId }

    fun roleJson(r: Role, user: User?): Map<String, Any?> = mapOf(
        "id" to r.id, "role_name" to r.name,
        "img" to server.putFile("role_${r.id}.png", PicRoutes.png(64, 64, r.name.hashCode() and 0x7F7F7F or 0x404040)),
        "simple_introduce" to r.intro, "detail_introduce" to "${r.name}：${r.intro}。",
        "message" to r.greeting, "question" to server.gson.toJson(r.questions),
        "like_number" to likeCount(r.id), "add_person_num" to userCount(r.id),
        "is_like" to if (user != null && likes[r.id]?.contains(user.id) == true) 1 else 0,
        "is_has" to if (user != null && myRoles.any { it.userId == user.id && it.roleId == r.id }) 1 else 0,
        "classify" to mapOf("id" to r.classify.id, "classify_name" to r.classify.name)
    )

    private fun myRoleJson(m: MyRole, user: User) = mapOf(
        "id" to m.id, "user_id" to m.userId, "role_id" to m.roleId, "talk_number" to m.talkNumber,
        "associate_ability" to m.associateAbility, "openai_role" to roleJson(role(m.roleId), user)
    )

    companion object {
        const val HOT_SIZE = 8
        const val MY_ROLE_PAGE = 100
    }
}
