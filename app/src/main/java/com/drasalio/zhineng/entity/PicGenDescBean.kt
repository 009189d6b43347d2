package com.drasalio.zhineng.entity

/** A suggested prompt for text to image. */
data class PicGenDescBean(val id: Int, val prompt: String)
