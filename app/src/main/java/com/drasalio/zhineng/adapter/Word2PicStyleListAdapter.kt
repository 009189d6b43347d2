/*
 * Shows drawing styles with their image, name and coin price, plus a VIP mark when isVip is 1. A
 * tap selects the row and forwards it to the adapter's item click listener.
 */
package com.drasalio.zhineng.adapter

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.drasalio.zhineng.R
import com.drasalio.zhineng.entity.PicStyleBean

/** Drawing styles with their coin price; nothing is selected (-1) until the user taps one. */
class Word2PicStyleListAdapter(data: MutableList<PicStyleBean>) :
    BaseQuickAdapter<PicStyleBean, BaseViewHolder>(R.layout.item_word2pic_style, data) {
    /**
     * getCurrentPos returns -1 until the first tap, and -1 is not a valid index into the data.
     */
    private var currentPos = -1

    fun getCurrentPos() = currentPos

    override fun convert(holder: BaseViewHolder, item: PicStyleBean) {
        holder.setText(R.id.tv_name, item.cckText)
            .setText(R.id.tv_price, "${item.cckPrice}金币")
            .setGone(R.id.tv_vip, item.isVip != 1)
            .setBackgroundResource(R.id.item_bg, if (currentPos == holder.layoutPosition) R.drawable.bg_pic_option_sel else R.drawable.bg_pic_option)
        Glide.with(context).load(item.cckImgPath).into(holder.getView<ImageView>(R.id.iv_style))
        holder.itemView.setOnClickListener {
            if (currentPos != holder.layoutPosition) {
                val oldPos = currentPos
                currentPos = holder.layoutPosition
                // The first tap has no old row to redraw, so the -1 value is skipped.
                if (oldPos != -1) notifyItemChanged(oldPos)
                notifyItemChanged(currentPos)
                // The click listener fires only when the selection changes, not when the selected
                // style is tapped again.
                getOnItemClickListener()?.onItemClick(this, holder.itemView, currentPos)
            }
        }
    }
}
