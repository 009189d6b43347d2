package com.drasalio.zhineng.entity

import com.google.gson.annotations.SerializedName

/** One invited user. */
data class InviteItemBean(
    val name: String,
    val avatar: String?,
    @SerializedName("created_at") val createdAt: String
)
