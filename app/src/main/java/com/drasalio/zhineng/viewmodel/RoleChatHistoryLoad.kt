/*
 * Loads the stored messages for a key, fills in missing types, and posts them to the role view
 * model's chat history.
 */
package com.drasalio.zhineng.viewmodel

import cn.jiguang.imui.commons.models.IMessage
import com.drasalio.zhineng.utils.AppDatabaseUtil

suspend
fun roleChatHistoryLoad(key: String, roleVm: RoleViewModel) {
    var messages =
        AppDatabaseUtil.getInstance().messageDao().getAllMessageByKey(key);

    // 未设置类型的消息按状态补全为发送或接收文本
    messages.forEach {
        if (it.type == 0) {
            // Status SEND_SUCCEED gives SEND_TEXT's ordinal, and every other status gives
            // RECEIVE_TEXT's.
            it.type = (if (it.status == IMessage.MessageStatus.SEND_SUCCEED)
                IMessage.MessageType.SEND_TEXT else IMessage.MessageType.RECEIVE_TEXT).ordinal
        }
    }

    roleVm.historyChat.postValue(arrayListOf(*messages.toTypedArray()))

}
