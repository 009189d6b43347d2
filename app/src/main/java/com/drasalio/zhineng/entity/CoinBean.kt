package com.drasalio.zhineng.entity

import com.google.gson.annotations.SerializedName

/** A coin package: price in yuan, coins bought plus the extra coins given, isHot 1 for the marked one. */
data class CoinBean(
    val id: Int = 0,
    val price: String = "",
    @SerializedName("price_coin_number") val priceCoinNumber: Int = 0,
    @SerializedName("extra_coin_number") val extraCoinNumber: Int = 0,
    @SerializedName("is_hot") val isHot: Int = 0,
    val icon: String = ""
)
