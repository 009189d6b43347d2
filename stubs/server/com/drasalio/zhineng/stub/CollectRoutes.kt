/*
 * Part of the stub server (see StubServer.kt): favourites. Chat messages are added from their
 * bubbles (api/collect/add), listed newest first 20 a page, and deleted by id; each user sees only
 * their own.
 */
package com.drasalio.zhineng.stub

class CollectRoutes(val server: StubServer) {
    class Collect(val id: Int, val userId: Int, val message: String, val at: String)

    val collects = ArrayList<Collect>()
    private var nextId = 1

    /** How many favourites [userId] has. */
    fun countOf(userId: Int) = collects.count { it.userId == userId }

    init {
        server.route("api/collect/add") { call ->
            val user = call.user
            val message = call.str("message")
            if (collects.any { it.userId == user.id && it.message == message }) throw Fail(0, "已收藏过")
            val c = Collect(nextId++, user.id, message, StubServer.now())
            collects.add(c)
            mapOf("id" to c.id)
        }
        server.route("api/collect/list") { call ->
            val user = call.user
            server.page(collects.filter { it.userId == user.id }.reversed(), call.int("page", 1), PAGE_SIZE) {
                mapOf("id" to it.id, "message" to it.message, "created_at" to it.at)
            }
        }
        server.route("api/collect/del") { call ->
            val user = call.user
            val id = call.int("id")
            if (!collects.removeIf { it.id == id && it.userId == user.id }) throw Fail(0, "收藏不存在")
            emptyMap<String, Any>()
        }
    }

    companion object {
        const val PAGE_SIZE = 20
    }
}
