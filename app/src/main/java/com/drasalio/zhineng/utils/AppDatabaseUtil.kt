/*
 * Opens the Room database once per process: getInstance builds it on first use against
 * App.instance and hands every later caller the same object.
 */
package com.drasalio.zhineng.utils

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.drasalio.zhineng.App
import com.drasalio.zhineng.entity.MyMessage
import com.drasalio.zhineng.entity.MyRoleBean

/** The local database: chat messages per chat key and the user's roles. */
@Database(entities = [MyMessage::class, MyRoleBean::class], version = 1, exportSchema = false)
abstract class AppDatabaseUtil : RoomDatabase() {
    abstract fun messageDao(): MessageDao
    abstract fun myRoleDao(): MyRoleDao

    companion object {
        @Volatile
        private var instance: AppDatabaseUtil? = null

        /**
         * Checked again inside the lock so that two threads arriving together build only one
         * database.
         */
        @JvmStatic
        fun getInstance(): AppDatabaseUtil = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(App.instance, AppDatabaseUtil::class.java, "zhineng.db")
                .build().also { instance = it }
        }
    }
}
