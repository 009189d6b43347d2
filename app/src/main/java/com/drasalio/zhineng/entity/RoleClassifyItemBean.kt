package com.drasalio.zhineng.entity

import com.google.gson.annotations.SerializedName

/** A role category; id -1 is the app's own "全部" (no filter). */
data class RoleClassifyItemBean(
    @SerializedName("classify_name") val classifyName: String? = null,
    val id: Int = 0
)
