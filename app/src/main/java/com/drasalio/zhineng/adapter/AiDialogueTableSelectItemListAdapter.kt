package com.drasalio.zhineng.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.drasalio.zhineng.R

/** The chosen values of a choice field as chips; multi-choice chips show a remove mark. */
class AiDialogueTableSelectItemListAdapter(data: MutableList<String>, private val isRadio: Boolean) :
    BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_dialogue_table_select_item, data) {
    override fun convert(holder: BaseViewHolder, item: String) {
        holder.setText(R.id.tv_title, item)
            .setGone(R.id.iv_del, isRadio)
    }
}
