package com.drasalio.zhineng.entity

/** A drawing style: its name, sample picture, coin price per picture and whether only VIP may use it (1). */
data class PicStyleBean(
    val id: Int,
    val cckText: String,
    val cckImgPath: String?,
    val cckPrice: Int,
    val isVip: Int
)
