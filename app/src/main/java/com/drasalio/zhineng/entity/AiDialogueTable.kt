/*
 * A Gson-mapped record whose JSON "type" key becomes itemType, the value a MultiItemEntity list
 * uses to pick a layout per item. It is Parcelable by hand: writeToParcel and the Parcel
 * constructor walk the same thirteen fields in the same order, so the two must change together.
 */
package com.drasalio.zhineng.entity

import android.os.Parcel
import android.os.Parcelable
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.google.gson.annotations.SerializedName

data class AiDialogueTable(
    @SerializedName("ai_write_id")
    val aiWriteId: Int = 0,
    @SerializedName("created_at")
    val createdAt: String = "",
    @SerializedName("default_value")
    var defaultValue: String = "",
    @SerializedName("id")
    val id: Int = 0,
    @SerializedName("is_must")
    val isMust: Int = 0,
    @SerializedName("max_word")
    val maxWord: Int = 0,
    @SerializedName("option_value")
    val optionValue: String?,
    @SerializedName("placeholder")
    val placeholder: String = "",
    @SerializedName("sort")
    val sort: Int = 0,
    @SerializedName("status")
    val status: Int = 0,
    @SerializedName("title")
    val title: String = "",
    @SerializedName("type")
    override val itemType: Int,
    @SerializedName("updated_at")
    val updatedAt: String = ""
) : MultiItemEntity, Parcelable {
    /**
     * Reads mirror the write order; only optionValue may come back null, and a null read for any
     * other string field throws at its !!.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readString()!!
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(aiWriteId)
        parcel.writeString(createdAt)
        parcel.writeString(defaultValue)
        parcel.writeInt(id)
        parcel.writeInt(isMust)
        parcel.writeInt(maxWord)
        // Nullable, so a null value is written and read back as null.
        parcel.writeString(optionValue)
        parcel.writeString(placeholder)
        parcel.writeInt(sort)
        parcel.writeInt(status)
        parcel.writeString(title)
        parcel.writeInt(itemType)
        parcel.writeString(updatedAt)
    }

    /**
     * Zero: no file descriptors are written.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR so the Parcelable machinery finds it as the class's static CREATOR field.
     */
    companion object CREATOR : Parcelable.Creator<AiDialogueTable> {
        override fun createFromParcel(parcel: Parcel): AiDialogueTable {
            return AiDialogueTable(parcel)
        }

        /**
         * Returns an array of nulls sized for the caller to fill.
         */
        override fun newArray(size: Int): Array<AiDialogueTable?> {
            return arrayOfNulls(size)
        }
    }
}
