/*
 * Carries a writing template or a Mine row, filled by Gson from server JSON or built in code, and
 * passed between screens as a Parcelable. writeToParcel writes the four fields in order, and the
 * Parcel constructor reads them back in that same order, so the two must change together.
 */
package com.drasalio.zhineng.entity

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/** A writing template (or a row of the Mine page's list): id, title, subtitle and icon URL. */
data class AiCreateItem(
    val id: String = "",
    val title: String = "",
    @SerializedName("sub_title")
    val subTitle: String? = "",
    val icon: String? = ""
) : Parcelable {
    /**
     * id and title are never null when written, so the !! reads hold; subTitle and icon may come
     * back null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(title)
        parcel.writeString(subTitle)
        parcel.writeString(icon)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android finds this companion through the static CREATOR field.
     */
    companion object CREATOR : Parcelable.Creator<AiCreateItem> {
        override fun createFromParcel(parcel: Parcel): AiCreateItem {
            return AiCreateItem(parcel)
        }

        override fun newArray(size: Int): Array<AiCreateItem?> {
            return arrayOfNulls(size)
        }

        /** The rows of the Mine page's list. */
        fun getMineItems(): MutableList<AiCreateItem> = mutableListOf(
            AiCreateItem("collect", "我的收藏"),
            AiCreateItem("invite", "邀请记录"),
            AiCreateItem("service", "在线客服"),
            AiCreateItem("privacy", "隐私协议"),
            AiCreateItem("terms", "服务条款"),
            AiCreateItem("share", "分享应用"),
            AiCreateItem("about", "关于我们")
        )
    }
}
