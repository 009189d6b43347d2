package com.drasalio.zhineng.entity

import com.google.gson.annotations.SerializedName

/** The update check: the version the app runs and the newest one the server offers. */
data class UpdateBean(
    val version: VersionBean?,
    @SerializedName("update_version")
    val updateVersion: VersionBean?
)
