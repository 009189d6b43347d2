/*
 * Part of the stub server (see StubServer.kt): the account. Profile changes, avatar upload, the
 * Mine page's counts, binding a phone and closing the account.
 */
package com.drasalio.zhineng.stub

import java.util.UUID

class UserRoutes(val server: StubServer) {
    init {
        server.route("api/upload") { call ->
            val user = call.user
            val bytes = call.files["file"]?.takeIf { it.isNotEmpty() } ?: throw Fail(0, "请选择要上传的文件")
            mapOf("url" to server.putFile("upload_${user.id}_${UUID.randomUUID()}.jpg", bytes))
        }
        server.route("api/user/update") { call ->
            val user = call.user
            val name = call.params["name"]
            val avatar = call.params["avatar"]
            if (name == null && avatar == null) throw Fail(0, "没有要修改的内容")
            if (name != null) {
                if (name.isBlank()) throw Fail(0, "昵称不能为空")
                if (name.trim().length > 16) throw Fail(0, "昵称不能超过16个字")
                user.name = name.trim()
            }
            if (avatar != null) {
                // Only a file uploaded here can be the avatar.
                if (server.files[avatar.removePrefix(server.baseUrl + "files/")] == null) throw Fail(0, "头像地址无效")
                user.avatar = avatar
            }
            server.userJson(user)
        }
        server.route("api/user/person") { call ->
            val user = call.user
            mapOf(
                "paint_count" to server.pics.myPictures(user.id).size,
                "collect_count" to server.collects.countOf(user.id),
                "invite_count" to server.invites.countOf(user.id)
            )
        }
        server.route("api/user/bind_phone") { call ->
            val user = call.user
            val phone = call.str("phone")
            if (server.smsCodes[phone] == null || server.smsCodes[phone] != call.str("code")) throw Fail(0, "验证码错误")
            if (server.users.values.any { it.phone == phone && it !== user }) throw Fail(0, "该手机号已绑定其他账号")
            server.smsCodes.remove(phone)
            user.phone = phone
            server.userJson(user)
        }
        server.route("api/user/delete") { call ->
            val user = call.user
            // The account is closed: its tokens end and its phone is freed, so that phone signs up
            // afresh. The record stays, as newUser numbers users by their count.
            server.logout(user)
            user.phone = null
            null
        }
    }
}
