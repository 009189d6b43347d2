package com.drasalio.zhineng.entity

import com.google.gson.annotations.SerializedName

/** The home chat's banner ad: shown when isShow is 1, opening jumpUrl. */
data class HomeAdBean(
    @SerializedName("is_show") val isShow: Int = 0,
    @SerializedName("jump_url") val jumpUrl: String? = null,
    val img: String? = null
)
