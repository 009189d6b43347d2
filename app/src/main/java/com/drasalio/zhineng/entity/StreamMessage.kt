package com.drasalio.zhineng.entity

/**
 * The state of a role's reply still streaming after its chat screen was closed: the text so far,
 * the last code (0 a piece, -1 finished) and whether the stream still runs.
 */
class StreamMessage(var msg: String?, var code: Int, var isRunning: Boolean)
