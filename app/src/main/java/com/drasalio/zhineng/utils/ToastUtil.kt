/*
 * Shows a short toast through the application context, ignoring a null context or an empty
 * message.
 */
package com.drasalio.zhineng.utils

import android.content.Context
import android.widget.Toast

object ToastUtil {
    fun show(context: Context?, msg: String?) {
        if (context == null || msg.isNullOrEmpty()) return
        Toast.makeText(context.applicationContext, msg, Toast.LENGTH_SHORT).show()
    }
}
