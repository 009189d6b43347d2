/*
 * Part of the stub server (see StubServer.kt): invites. A user enters another user's invite code
 * once; each invite gives both users 1 day of VIP, and every 7th and every 10th invite of an
 * inviter gives the inviter 7 and 10 more days (the rules InvShareDialog shows).
 */
package com.drasalio.zhineng.stub

class InviteRoutes(val server: StubServer) {
    class Invite(val inviter: Int, val invitee: Int, val at: String)

    val invites = ArrayList<Invite>()

    /** How many users [userId] has invited. */
    fun countOf(userId: Int) = invites.count { it.inviter == userId }

    init {
        server.route("api/invite/code") { call ->
            val user = call.user
            val code = call.str("code").trim()
            if (user.invitedBy != null) throw Fail(0, "已填写过邀请码")
            if (code == user.inviteCode) throw Fail(0, "不能填写自己的邀请码")
            val inviter = server.users.values.firstOrNull { it.inviteCode == code } ?: throw Fail(0, "邀请码不存在")
            user.invitedBy = inviter.id
            invites.add(Invite(inviter.id, user.id, StubServer.now()))
            server.pay.addVipDays(user, 1)
            val n = countOf(inviter.id)
            server.pay.addVipDays(inviter, 1 + (if (n % 7 == 0) 7 else 0) + (if (n % 10 == 0) 10 else 0))
            emptyMap<String, Any>()
        }
        server.route("api/invite/list") { call ->
            val user = call.user
            val mine = invites.filter { it.inviter == user.id }.reversed()
            val n = mine.size
            server.page(mine, call.int("page", 1), PAGE_SIZE) {
                val u = server.users[it.invitee]!!
                mapOf("name" to u.name, "avatar" to u.avatar, "created_at" to it.at)
            } + mapOf("invite_number" to n, "base_reward" to n, "extra_reward" to n / 7 * 7 + n / 10 * 10)
        }
    }

    companion object {
        const val PAGE_SIZE = 15
    }
}
