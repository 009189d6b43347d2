// A small replacement for CustomMsgConfig of the cn.jiguang.imui chat library (not served by any
// registry here), written from this app's callers: a message type, its layout, whether it is a
// sender's message, and its holder class (built by reflection from a (View, Boolean) constructor).
package cn.jiguang.imui.messages

class CustomMsgConfig(
    val viewType: Int,
    val resourceId: Int,
    val isSender: Boolean,
    val clazz: Class<out BaseMessageViewHolder<*>>
)
