package com.drasalio.zhineng.adapter

import android.text.format.DateUtils
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.drasalio.zhineng.R
import com.drasalio.zhineng.entity.MyRoleBean
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The user's roles: avatar, name, last message and its time, and a mark on pinned ones. */
class ChatListAdapter(data: MutableList<MyRoleBean>) :
    BaseQuickAdapter<MyRoleBean, BaseViewHolder>(R.layout.item_chat_list, data) {
    override fun convert(holder: BaseViewHolder, item: MyRoleBean) {
        val role = item.getOpenaiRole
        // Today's messages show the time, older ones the date.
        val time = if (item.lastMsgTime <= 0) ""
        else SimpleDateFormat(if (DateUtils.isToday(item.lastMsgTime)) "HH:mm" else "MM-dd", Locale.CHINA)
            .format(Date(item.lastMsgTime))
        holder.setText(R.id.tv_name, role?.roleName)
            .setText(R.id.tv_msg, item.lastMsg ?: role?.message)
            .setText(R.id.tv_time, time)
            .setGone(R.id.tv_top, !item.isTop)
        Glide.with(context).load(role?.img).placeholder(R.drawable.ic_avatar)
            .into(holder.getView<ImageView>(R.id.iv_avatar))
    }
}
