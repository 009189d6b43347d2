package com.drasalio.zhineng.utils

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.drasalio.zhineng.entity.MyMessage

/** Chat messages per chat key; saving a message again replaces it. */
@Dao
interface MessageDao {
    /** A chat's messages, oldest first. */
    @Query("SELECT * FROM MyMessage WHERE chat_key = :key ORDER BY time, rowid")
    fun getAllMessageByKey(key: String): List<MyMessage>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(vararg messages: MyMessage)

    @Delete
    fun delete(message: MyMessage)

    @Query("DELETE FROM MyMessage WHERE chat_key = :key")
    fun clear(key: String)
}
