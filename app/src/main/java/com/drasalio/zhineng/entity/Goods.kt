package com.drasalio.zhineng.entity

import com.google.gson.annotations.SerializedName

/** A VIP plan; prices in yuan as the server formats them; buyers are the plan's last payers (names masked). */
data class Goods(
    val id: Int = 0,
    val title: String = "",
    val price: String = "",
    @SerializedName("original_price") val originalPrice: String = "",
    val desc: String = "",
    val buyers: List<String>? = null
)
