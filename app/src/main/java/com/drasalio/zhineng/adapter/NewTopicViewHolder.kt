package com.drasalio.zhineng.adapter

import android.view.View
import cn.jiguang.imui.commons.models.IMessage
import cn.jiguang.imui.messages.BaseMessageViewHolder
import cn.jiguang.imui.messages.MessageListStyle
import cn.jiguang.imui.messages.MsgListAdapter

/** The separator (type 100) where a new topic starts; its layout says so. */
class NewTopicViewHolder(itemView: View, var isSender: Boolean) :
    BaseMessageViewHolder<IMessage>(itemView), MsgListAdapter.DefaultMessageViewHolder {

    override fun onBind(data: IMessage) {
    }

    override fun applyStyle(style: MessageListStyle) {
    }
}
