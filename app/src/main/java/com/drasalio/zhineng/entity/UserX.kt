package com.drasalio.zhineng.entity

import com.google.gson.annotations.SerializedName

/** The user as the server sends it. roleType: 1 trial, 2 or more VIP (until expireAt). */
data class UserX(
    val id: Int = 0,
    var name: String = "",
    var avatar: String = "",
    var mobile: String? = null,
    @SerializedName("role_type") var roleType: Int = 1,
    @SerializedName("used_number") var usedNumber: Int = 0,
    @SerializedName("expire_at") var expireAt: String = "",
    var coin: Int = 0,
    @SerializedName("invite_code") var inviteCode: String = "",
    @SerializedName("invite_url") var inviteUrl: String = "",
    var invited: Int = 0
)
