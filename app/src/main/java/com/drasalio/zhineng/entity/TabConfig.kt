/*
 * A Gson-mapped pair of tab flags that is also Parcelable, writing isShow and then showBottom as
 * two ints.
 */
package com.drasalio.zhineng.entity

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class TabConfig(
    @SerializedName("is_show")
    val isShow: Boolean = false,
    @SerializedName("show_bottom")
    val showBottom: Int = 1
):Parcelable{

    /**
     * Any nonzero first int reads back as true, matching writeToParcel storing true as 1 and false
     * as 0.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt() != 0,
        parcel.readInt()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(if (isShow) 1 else 0)
        parcel.writeInt(showBottom)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * A companion named CREATOR is exposed as the static field Parcelable requires.
     */
    companion object CREATOR : Parcelable.Creator<TabConfig> {
        override fun createFromParcel(parcel: Parcel): TabConfig {
            return TabConfig(parcel)
        }

        override fun newArray(size: Int): Array<TabConfig?> {
            return arrayOfNulls(size)
        }
    }
}
