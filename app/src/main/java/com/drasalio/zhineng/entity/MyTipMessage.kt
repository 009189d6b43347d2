package com.drasalio.zhineng.entity

import cn.jiguang.imui.commons.models.IMessage
import java.util.UUID

/** A starter tip (type 99) on the home chat: tapping it sends subTitle as the question. */
class MyTipMessage(val title: String? = null, val subTitle: String? = null, val icon: String? = null) : IMessage {
    override val msgId: String = UUID.randomUUID().toString()
    override val type: Int get() = 99
    override val messageStatus: IMessage.MessageStatus get() = IMessage.MessageStatus.RECEIVE_SUCCEED
    override val text: String? get() = subTitle
}
