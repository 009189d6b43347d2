package com.drasalio.zhineng.entity

import cn.jiguang.imui.commons.models.IMessage
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/** The bubble (type 98) shown in place of a reply when the trial replies are used up. */
class MyVipTipMessage : IMessage {
    override val msgId: String = UUID.randomUUID().toString()
    override val type: Int get() = 98
    override val messageStatus: IMessage.MessageStatus get() = IMessage.MessageStatus.RECEIVE_SUCCEED
    override val text: String? get() = null
    var avatar: String? = null
    val timeString: String = SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(Date())
}
