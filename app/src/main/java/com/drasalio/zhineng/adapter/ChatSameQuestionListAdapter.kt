/*
 * Binds each suggested question string as the text of one item_same_question row, in the order of
 * the list passed in.
 */
package com.drasalio.zhineng.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.drasalio.zhineng.R

/** The suggested follow-up questions under a finished reply. */
class ChatSameQuestionListAdapter(data: MutableList<String>) :
    BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_same_question, data) {
    override fun convert(holder: BaseViewHolder, item: String) {
        holder.setText(R.id.tv_question, item)
    }
}
