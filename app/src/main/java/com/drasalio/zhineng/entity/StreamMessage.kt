package com.drasalio.zhineng.entity

/**
 * The state of a role's reply still streaming after its chat screen was closed: the text so far,
 * and the last code (0 a piece, -1 finished). Callers pass that it starts running; nothing reads it.
 */
class StreamMessage(var msg: String?, var code: Int, @Suppress("UNUSED_PARAMETER") isRunning: Boolean)
