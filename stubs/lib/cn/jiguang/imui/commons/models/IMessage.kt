// A small replacement for the IMessage interface of the cn.jiguang.imui chat library (not served by
// any registry here), written from this app's callers.
//
// Members an implementing class (entity.MyMessage, MyTipMessage, MyVipTipMessage) must give:
//   override val/var msgId: String                        unique per message (update/delete/bottom margin use it)
//   override val/var type: Int                            IMessage.MessageType.X.ordinal, or a custom type (98, 99, 100)
//   override val/var messageStatus: IMessage.MessageStatus
//   override val/var text: String?
// The enums: MessageType { NONE, SEND_TEXT, RECEIVE_TEXT } (NONE = 0 = type not set; the history
// loaders fill it from the status), MessageStatus { SEND_SUCCEED, RECEIVE_SUCCEED, RECEIVE_GOING }.
package cn.jiguang.imui.commons.models

interface IMessage {
    val msgId: String
    val type: Int
    val messageStatus: MessageStatus
    val text: String?

    enum class MessageType { NONE, SEND_TEXT, RECEIVE_TEXT }

    enum class MessageStatus { SEND_SUCCEED, RECEIVE_SUCCEED, RECEIVE_GOING }
}
