package com.drasalio.zhineng.utils

import android.content.Context
import android.content.Intent
import com.drasalio.zhineng.activity.LoginActivity
import com.drasalio.zhineng.entity.LoginEntity
import com.google.gson.Gson
import com.tencent.mmkv.MMKV

/** The logged-in user, kept on the device across restarts. */
object UserManager {
    private const val KEY = "login_user"

    @JvmField
    var currentUser: LoginEntity? = null

    /** Called by the Application at start: brings back the user stored by [login]. */
    fun restore() {
        currentUser = MMKV.defaultMMKV().decodeString(KEY)?.let { Gson().fromJson(it, LoginEntity::class.java) }
    }

    fun getCurrentUser(): LoginEntity? = currentUser

    fun login(entity: LoginEntity) {
        currentUser = entity
        MMKV.defaultMMKV().encode(KEY, Gson().toJson(entity))
    }

    fun logout() {
        currentUser = null
        MMKV.defaultMMKV().remove(KEY)
    }

    fun isLogin() = currentUser != null

    fun isVip() = (currentUser?.user?.roleType ?: 0) > 1

    fun toLogin(context: Context) {
        context.startActivity(Intent(context, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
