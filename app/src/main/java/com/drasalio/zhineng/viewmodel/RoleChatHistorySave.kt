/*
 * Inserts messages into the database, then removes that key's chat pairs entry from MMKV.
 */
package com.drasalio.zhineng.viewmodel

import com.drasalio.zhineng.entity.MyMessage
import com.drasalio.zhineng.utils.AppDatabaseUtil
import com.tencent.mmkv.MMKV

suspend
fun roleChatHistorySave(messageList: ArrayList<MyMessage>, key: String): Any {

    return try {
        AppDatabaseUtil.getInstance()
            .messageDao().insert(*messageList.toTypedArray())

        // This is skipped when the insert throws, and any exception is printed and Unit is
        // returned.
        MMKV.defaultMMKV().remove("chat_pairs_" + key)
    } catch (e: Exception) {
        e.printStackTrace()
        Unit
    }
}
