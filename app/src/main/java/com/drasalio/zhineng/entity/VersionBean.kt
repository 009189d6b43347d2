package com.drasalio.zhineng.entity

import com.google.gson.annotations.SerializedName

/** One released version; forceUpdate 1 means it can't be skipped. */
data class VersionBean(
    val id: Int = 0,
    @SerializedName("android_version")
    val androidVersion: String = "",
    val describe: String = "",
    @SerializedName("force_update")
    val forceUpdate: Int = 0,
    @SerializedName("download_url")
    val downloadUrl: String = ""
)
