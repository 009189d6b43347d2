/*
 * Lists invited users, one item_my_invite row per InviteItemBean, with its name and creation time
 * shown as given.
 */
package com.drasalio.zhineng.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.drasalio.zhineng.R
import com.drasalio.zhineng.entity.InviteItemBean

class MyInviteListAdapter(data: MutableList<InviteItemBean>) :
    BaseQuickAdapter<InviteItemBean, BaseViewHolder>(R.layout.item_my_invite, data) {
    override fun convert(holder: BaseViewHolder, item: InviteItemBean) {
        holder.setText(R.id.tv_name, item.name)
            .setText(R.id.tv_time, item.createdAt)
    }
}
