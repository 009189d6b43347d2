package com.drasalio.zhineng.entity

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

/**
 * A digital role as the server sends it. isLike / isHas are 1 when the current user liked / owns it;
 * question is the suggested questions as a JSON array of strings.
 */
data class RoleItemBean(
    val id: Int = 0,
    @SerializedName("role_name") val roleName: String? = null,
    val img: String? = null,
    @SerializedName("simple_introduce") val simpleIntroduce: String? = null,
    @SerializedName("detail_introduce") val detailIntroduce: String? = null,
    val message: String? = null,
    val question: String? = null,
    @SerializedName("like_number") var likeNumber: Int? = null,
    @SerializedName("add_person_num") val addPersonNum: Int? = null,
    @SerializedName("is_like") var isLike: Int = 0,
    @SerializedName("is_has") var isHas: Int = 0,
    @SerializedName("classify") val classifyItemBean: RoleClassifyItemBean? = null
) : Parcelable {
    // Parcelled as its JSON, the same form the server and the local database use.
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(Gson().toJson(this))

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<RoleItemBean> {
        override fun createFromParcel(source: Parcel): RoleItemBean =
            Gson().fromJson(source.readString(), RoleItemBean::class.java)

        override fun newArray(size: Int): Array<RoleItemBean?> = arrayOfNulls(size)
    }
}

/** A page of roles. */
data class RoleListBean(val list: List<RoleItemBean>?)
