/*
 * Shows each collected message with its creation time, one item_collect row per Collect in the
 * list given.
 */
package com.drasalio.zhineng.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.drasalio.zhineng.R
import com.drasalio.zhineng.entity.Collect

class CollectListAdapter(data: MutableList<Collect>) :
    BaseQuickAdapter<Collect, BaseViewHolder>(R.layout.item_collect, data) {
    /**
     * Both values are shown as given, with no formatting of the time.
     */
    override fun convert(holder: BaseViewHolder, item: Collect) {
        holder.setText(R.id.tv_message, item.message)
            .setText(R.id.tv_time, item.createdAt)
    }
}
