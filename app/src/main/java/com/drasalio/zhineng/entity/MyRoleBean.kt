package com.drasalio.zhineng.entity

import android.os.Parcel
import android.os.Parcelable
import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.TypeConverter
import androidx.room.TypeConverters
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

/**
 * One of the user's roles: the server's row (id, its role and chat settings) kept in the local
 * database with what only this device knows (last message, its time, pinned). Equal by id.
 */
@Entity(tableName = "my_role")
@TypeConverters(MyRoleBean.RoleConverter::class)
class MyRoleBean : Parcelable {
    @PrimaryKey(autoGenerate = true)
    var id: Int? = null

    @SerializedName("user_id")
    var userId: Int = 0

    @SerializedName("role_id")
    var roleId: Int = 0

    /** How many earlier messages go with a question. */
    @SerializedName("talk_number")
    var talkNumber: Int = 0

    @SerializedName("associate_ability")
    var associateAbility: Float = 0f

    @SerializedName("openai_role")
    var getOpenaiRole: RoleItemBean? = null

    var lastMsg: String? = null
    var lastMsgTime: Long = 0
    var isTop: Boolean = false

    override fun equals(other: Any?) = other is MyRoleBean && other.id == id

    override fun hashCode() = id ?: 0

    // Parcelled as its JSON.
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(Gson().toJson(this))

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<MyRoleBean> {
        override fun createFromParcel(source: Parcel): MyRoleBean =
            Gson().fromJson(source.readString(), MyRoleBean::class.java)

        override fun newArray(size: Int): Array<MyRoleBean?> = arrayOfNulls(size)
    }

    /** The role is stored as its JSON in one column. */
    class RoleConverter {
        @TypeConverter
        fun toJson(role: RoleItemBean?): String? = role?.let { Gson().toJson(it) }

        @TypeConverter
        fun fromJson(json: String?): RoleItemBean? = json?.let { Gson().fromJson(it, RoleItemBean::class.java) }
    }
}

/** The user's roles as the server lists them. */
data class MyRoleListBean(val list: List<MyRoleBean>?)
