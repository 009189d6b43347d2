/*
 * Stand-in for the one-key sign-in SDK, a service that is not rebuilt here: there is no one-key
 * page to preload, and showLogin opens the SMS-code BindPhoneActivity instead.
 */
package com.drasalio.zhineng.utils

import android.app.Activity
import android.content.Intent
import com.drasalio.zhineng.activity.BindPhoneActivity

class OneKeyLoginHelper {

    /** The SDK preloaded its page here; the stand-in has none. */
    fun accelerateLoginPage() {
    }

    /** Opens BindPhoneActivity; the binding there updates the stored user, so no one-key result reaches [loginCallback]. */
    fun showLogin(activity: Activity, loginCallback: () -> Unit) {
        activity.startActivity(Intent(activity, BindPhoneActivity::class.java))
    }

    companion object {
        val INSTANCE: OneKeyLoginHelper by lazy { OneKeyLoginHelper() }
    }
}
