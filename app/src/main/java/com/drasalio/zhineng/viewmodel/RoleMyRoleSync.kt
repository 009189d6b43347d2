/*
 * Merges an incoming role list into the current user's stored roles and posts the sorted result to
 * the role view model. New roles are inserted with the current time and seeded with a first
 * received message. Existing roles keep their stored last message, time and pin flag. Stored roles
 * absent from the input are dropped from the posted list.
 */
package com.drasalio.zhineng.viewmodel

import cn.jiguang.imui.commons.models.IMessage
import com.drasalio.zhineng.entity.MyMessage
import com.drasalio.zhineng.entity.MyRoleBean
import com.drasalio.zhineng.utils.AppDatabaseUtil
import com.drasalio.zhineng.utils.UserManager

suspend
fun roleMyRoleSync(myRoleList: List<MyRoleBean>, roleVm: RoleViewModel) {
    val myRolesDao = AppDatabaseUtil.getInstance().myRoleDao()

    //加载用户当前数据库的列表
    val oldList = myRolesDao.getAllMyRoleDao(UserManager.currentUser!!.user.id)
    myRoleList.forEach {
        if (!oldList.contains(it)) {
            it.lastMsgTime = System.currentTimeMillis()
            AppDatabaseUtil.getInstance().myRoleDao().insert(it)

            val openAiRole = it.getOpenaiRole

            val firstMsg = MyMessage(
                openAiRole?.message,
                IMessage.MessageType.RECEIVE_TEXT.ordinal,
                IMessage.MessageStatus.RECEIVE_SUCCEED,
                avatar = openAiRole?.img,
                sameQuestion = openAiRole?.question
            )

            //存储第一条来自机器人的信息
            roleVm.saveChat(
                firstMsg, it.id!!.toString()
            )
            // The new role is added here so that it appears in the posted list.
            oldList.add(it)
        } else {
            // 已存在的角色，保留原有的最后一条消息、时间和置顶状态
            val index = oldList.indexOf(it)

            it.lastMsg = oldList[index].lastMsg
            it.lastMsgTime = oldList[index].lastMsgTime
            it.isTop = oldList[index].isTop

            AppDatabaseUtil.getInstance().myRoleDao().updateMyRoles(it)
        }
    }


    // 删除多余的，
    val removedRoles = ArrayList<MyRoleBean>()
    oldList.forEach {
        if (!myRoleList.contains(it))
            removedRoles.add(it)
    }

    // 删除
    oldList.removeAll(removedRoles)

    // 排序
    if (oldList.size > 1) {
        oldList.sortBy {
            // 找到消息最新的
            -it.lastMsgTime
        }
    }
    // sortBy is stable, so pinned roles move ahead (false sorts before true) and each group keeps
    // the newest-first order from the first sort.
    if (oldList.size > 1) {
        oldList.sortBy {
            // 找到置顶的
            !it.isTop
        }
    }
    roleVm.myRoleListData.postValue(oldList);

}
