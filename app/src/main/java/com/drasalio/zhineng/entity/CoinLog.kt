package com.drasalio.zhineng.entity

import com.google.gson.annotations.SerializedName

/** One coin log entry, bought or spent. */
data class CoinLog(
    val id: Int = 0,
    val title: String = "",
    val coin: Int = 0,
    @SerializedName("created_at") val createdAt: String = ""
)

/** A page of the coin log; a page shorter than limit is the last. */
data class CoinLogListBean(val list: List<CoinLog> = emptyList(), val limit: Int = 10)
