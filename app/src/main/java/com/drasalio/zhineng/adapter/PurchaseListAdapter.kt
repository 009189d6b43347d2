/*
 * Shows each VIP plan with its price, struck-through original price and description, and gives the
 * row at currentPos the selected background.
 */
package com.drasalio.zhineng.adapter

import android.graphics.Paint
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.drasalio.zhineng.R
import com.drasalio.zhineng.entity.Goods

/** The VIP plans; the row at currentPos is the selected plan. */
class PurchaseListAdapter(data: MutableList<Goods>) :
    BaseQuickAdapter<Goods, BaseViewHolder>(R.layout.item_purchase_list, data) {

    /**
     * Starts at 0, so the first plan shows as selected; setCurrentPos only stores the index, and
     * rows redraw only once the adapter is notified.
     */
    private var currentPos = 0

    fun getCurrentPos() = currentPos

    fun setCurrentPos(pos: Int) {
        currentPos = pos
    }

    override fun convert(holder: BaseViewHolder, item: Goods) {
        holder.setBackgroundResource(R.id.item_bg, if (currentPos == holder.layoutPosition) R.drawable.ic_coin_buy_item_bg_p else R.drawable.ic_coin_buy_item_bg)
            .setText(R.id.tv_title, item.title)
            .setText(R.id.tv_price, "¥${item.price}")
            .setText(R.id.tv_original_price, "¥${item.originalPrice}")
            .setText(R.id.tv_desc, item.desc)
        val original = holder.getView<TextView>(R.id.tv_original_price)
        // The strike flag is ORed into the existing paint flags, so the other flags stay.
        original.paintFlags = original.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
    }
}
