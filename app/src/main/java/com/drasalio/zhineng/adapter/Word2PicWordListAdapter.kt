/*
 * Lists suggested prompts and gives the one at currentPos the selected background.
 */
package com.drasalio.zhineng.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.drasalio.zhineng.R
import com.drasalio.zhineng.entity.PicGenDescBean

/** Suggested prompts; the screen moves the highlighted one (-1 none). */
class Word2PicWordListAdapter(data: MutableList<PicGenDescBean>) :
    BaseQuickAdapter<PicGenDescBean, BaseViewHolder>(R.layout.item_word2pic_word, data) {
    /**
     * -1 highlights no row, since no layoutPosition equals it.
     */
    private var currentPos = -1

    fun getCurrentPos() = currentPos

    /**
     * Only stores the index; no row redraws until the adapter is notified.
     */
    fun setCurrentPos(pos: Int) {
        currentPos = pos
    }

    override fun convert(holder: BaseViewHolder, item: PicGenDescBean) {
        holder.setText(R.id.tv_word, item.prompt)
            .setBackgroundResource(R.id.tv_word, if (currentPos == holder.layoutPosition) R.drawable.bg_pic_option_sel else R.drawable.bg_pic_option)
    }
}
