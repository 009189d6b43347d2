package com.drasalio.zhineng.activity

import androidx.lifecycle.lifecycleScope
import cn.jiguang.imui.commons.models.IMessage
import com.drasalio.zhineng.entity.MyMessage
import com.drasalio.zhineng.entity.MyRoleBean
import com.drasalio.zhineng.entity.MyTipMessage
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Hands one state of a role's streamed reply (see RoleViewModel.stream) to its chat screen. */
fun streamReply(activity: RoleChatActivity, msg: String, code: Int) {
    activity.updateMsg(msg, code)
}

/** The stream callback of a question sent from [activity]; ignored once the screen is gone. */
fun sendMessageCallback(activity: RoleChatActivity): (String, Int) -> Unit = { msg, code ->
    activity.lifecycleScope.launch { streamReply(activity, msg, code) }
}

/** Asks the role the tapped tip's question (already shown as activity.sendMessage) and streams the reply. */
suspend fun tipReply(activity: RoleChatActivity, tip: MyTipMessage) {
    val key = activity.intent.getParcelableExtra<MyRoleBean>("role")!!.id.toString()
    activity.viewModel.setStopStream(false)
    activity.viewModel.saveChat(activity.sendMessage!!, key)
    delay(200)
    activity.receiveMessage = MyMessage("", IMessage.MessageType.RECEIVE_TEXT.ordinal, IMessage.MessageStatus.RECEIVE_GOING)
    activity.viewModel.stream(tip.subTitle ?: "", key, sendMessageCallback(activity))
}
