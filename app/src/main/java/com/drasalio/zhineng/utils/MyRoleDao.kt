/*
 * Room queries over the my_role table, by row id or by userId and roleId. Insert replaces a row
 * whose key clashes. Update and delete match rows by the entity's primary key.
 */
package com.drasalio.zhineng.utils

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.drasalio.zhineng.entity.MyRoleBean

/** The user's roles on this device (blocking calls: run them off the main thread). */
@Dao
interface MyRoleDao {
    @Query("SELECT * FROM my_role WHERE userId = :userId")
    fun getAllMyRoleDao(userId: Int): MutableList<MyRoleBean>

    /**
     * Null when no row has this id.
     */
    @Query("SELECT * FROM my_role WHERE id = :id")
    fun getMyRole(id: Int): MyRoleBean?

    @Query("SELECT * FROM my_role WHERE userId = :userId AND roleId = :roleId LIMIT 1")
    fun getMyRoleByRoleId(userId: Int, roleId: Int): MyRoleBean?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(bean: MyRoleBean)

    @Update
    fun updateMyRoles(bean: MyRoleBean)

    @Delete
    fun delete(bean: MyRoleBean)
}
