/*
 * Copies text to the system clipboard and reads the first clip item back. Copying null stores an
 * empty string, and each copy shows a short confirmation toast.
 */
package com.drasalio.zhineng.utils

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

object ClipboardUtil {
    fun copyToClipboard(context: Context, text: String?) {
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("text", text ?: ""))
        ToastUtil.show(context, "已复制")
    }

    /** The clipboard's text, or null when it holds none. */
    fun getClipboardText(context: Context): String? {
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = cm.primaryClip ?: return null
        if (clip.itemCount == 0) return null
        // coerceToText also turns a URI or intent item into text, so a clip that is not plain text
        // can still give a string.
        return clip.getItemAt(0).coerceToText(context)?.toString()
    }
}
