package com.drasalio.zhineng.entity

import com.google.gson.annotations.SerializedName

/** An order as created by the server: pay holds WeChat's PayReq fields, res Alipay's order string. */
data class OrderBean(
    val pay: WxPayBean? = null,
    val res: String? = null
)

data class WxPayBean(
    val appid: String = "",
    val partnerid: String = "",
    val prepayid: String = "",
    @SerializedName("package") val packageValue: String = "",
    val noncestr: String = "",
    val timestamp: String = "",
    val sign: String = ""
)
