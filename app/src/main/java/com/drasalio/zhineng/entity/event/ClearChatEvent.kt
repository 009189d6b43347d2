package com.drasalio.zhineng.entity.event

/** Posted (sticky) when the chat history of [key] (a role's id) is cleared. */
class ClearChatEvent(val key: String)
