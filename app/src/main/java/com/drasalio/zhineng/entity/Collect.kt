package com.drasalio.zhineng.entity

import com.google.gson.annotations.SerializedName

/** A favourite: a chat message the user collected. */
data class Collect(
    val id: Int,
    val message: String,
    @SerializedName("created_at") val createdAt: String
)
