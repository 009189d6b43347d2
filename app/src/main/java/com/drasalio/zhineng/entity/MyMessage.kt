package com.drasalio.zhineng.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import cn.jiguang.imui.commons.models.IMessage
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * A chat message (sent text, received reply or type-100 new-topic separator), stored per chat key
 * (a role's id, "home", or an AI writing title). sameQuestion holds the suggested follow-up
 * questions as a JSON array of strings.
 */
@Entity(indices = [Index("chat_key")])
class MyMessage(
    override var text: String?,
    override var type: Int,
    var status: IMessage.MessageStatus = IMessage.MessageStatus.SEND_SUCCEED,
    var avatar: String? = null,
    var sameQuestion: String? = null
) : IMessage {
    @PrimaryKey
    override var msgId: String = UUID.randomUUID().toString()
    @ColumnInfo(name = "chat_key")
    var key: String = ""
    var time: Long = System.currentTimeMillis()

    override var messageStatus: IMessage.MessageStatus
        get() = status
        set(value) {
            status = value
        }

    val timeString: String get() = SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(Date(time))
}
