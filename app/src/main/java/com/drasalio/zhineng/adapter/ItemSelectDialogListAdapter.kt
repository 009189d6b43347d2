/*
 * Lists strings with a check icon on each one held in currentSelectedList, which starts as a copy
 * of selectedList and changes as rows are tapped: in radio mode a tap replaces the choice,
 * otherwise it toggles that item.
 */
package com.drasalio.zhineng.adapter

import com.drasalio.zhineng.R
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder

class ItemSelectDialogListAdapter(data: MutableList<String>, val selectedList:List<String>, private val isRadio: Boolean = true) :
    BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_select_dialog_list_item, data) {
    /**
     * Copied, so taps never alter selectedList; callers read the chosen items from here.
     */
    val currentSelectedList:MutableList<String> = ArrayList(selectedList)
    override fun convert(holder: BaseViewHolder, item: String) {
        holder.setText(R.id.tv_title, item)
        holder.setVisible(R.id.iv_selected, currentSelectedList.contains(item))
        holder.itemView.setOnClickListener {
            if (isRadio) {
                if (!currentSelectedList.contains(item)) {
                    currentSelectedList.clear()
                    currentSelectedList.add(item)
                }
                // Every row is redrawn because the earlier choice's icon must hide too; tapping
                // the chosen row again keeps it selected.
                notifyDataSetChanged()
            } else {
                if (currentSelectedList.contains(item)) {
                    currentSelectedList.remove(item)
                } else {
                    currentSelectedList.add(item)
                }
                notifyItemChanged(holder.layoutPosition)
            }
        }
    }
}
