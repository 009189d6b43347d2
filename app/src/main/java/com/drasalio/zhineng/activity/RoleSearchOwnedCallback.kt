package com.drasalio.zhineng.activity

import android.app.Activity
import android.content.Intent
import com.drasalio.zhineng.entity.MyRoleBean

/** An owned role found in search, or on its detail page, opens its chat, as NewHomeFragment does. */
class RoleSearchOwnedCallback(private val activity: Activity) : (MyRoleBean) -> Unit {
    override fun invoke(bean: MyRoleBean) {
        activity.startActivity(Intent(activity, RoleChatActivity::class.java).putExtra("role", bean))
    }
}

typealias RoleDetailOwnedCallback = RoleSearchOwnedCallback
