package com.drasalio.zhineng.entity

import com.google.gson.annotations.SerializedName

/** The Mine page's counts: the user's pictures, favourites and invited users. */
data class MinePersonBean(
    @SerializedName("paint_count") val paintCountNumber: Int?,
    @SerializedName("collect_count") val myCollectNumber: Int?,
    @SerializedName("invite_count") val inviteNumber: Int?
)
