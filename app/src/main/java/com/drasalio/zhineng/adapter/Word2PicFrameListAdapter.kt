/*
 * Shows frame names and highlights one of them; tapping another row moves the highlight.
 */
package com.drasalio.zhineng.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.drasalio.zhineng.R
import com.drasalio.zhineng.entity.PicFrameBean

/** Picture frames (aspect ratios); the first is selected initially. */
class Word2PicFrameListAdapter(data: MutableList<PicFrameBean>) :
    BaseQuickAdapter<PicFrameBean, BaseViewHolder>(R.layout.item_word2pic_frame, data) {
    private var currentPos = 0

    fun getCurrentPos() = currentPos

    override fun convert(holder: BaseViewHolder, item: PicFrameBean) {
        holder.setText(R.id.tv_frame, item.name)
            .setBackgroundResource(R.id.tv_frame, if (currentPos == holder.layoutPosition) R.drawable.bg_pic_option_sel else R.drawable.bg_pic_option)
        // The tap handler reads holder.layoutPosition at tap time, not at bind time, so it matches
        // the row even after rows have moved.
        holder.itemView.setOnClickListener {
            if (currentPos != holder.layoutPosition) {
                val oldPos = currentPos
                currentPos = holder.layoutPosition
                // Only the old and the new row are rebound to swap backgrounds; tapping the row
                // that is already selected does nothing.
                notifyItemChanged(oldPos)
                notifyItemChanged(currentPos)
            }
        }
    }
}
