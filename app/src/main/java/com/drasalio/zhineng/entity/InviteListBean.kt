package com.drasalio.zhineng.entity

import com.google.gson.annotations.SerializedName

/** A page of the user's invited users, with the invite totals (VIP days) on every page. */
data class InviteListBean(
    val list: List<InviteItemBean>,
    @SerializedName("invite_number") val inviteNumber: Int,
    @SerializedName("base_reward") val baseReward: Int,
    @SerializedName("extra_reward") val extraReward: Int
)
