/*
 * Lists coin packages and marks one as selected, which is the row whose position equals
 * currentPos, starting with the first. Clicks are handled inside convert, so the registered item
 * click listener fires only when the selection moves to a different row.
 */
package com.drasalio.zhineng.adapter

import com.bumptech.glide.Glide
import com.drasalio.zhineng.R
import com.drasalio.zhineng.entity.CoinBean
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder

class CoinBuyListAdapter(data: MutableList<CoinBean>) :
    BaseQuickAdapter<CoinBean, BaseViewHolder>(R.layout.item_coin_buy_list, data) {

    /**
     * Callers can set this to preselect a row, but setting it does not redraw anything by itself.
     */
    var currentPos = 0

    override fun convert(holder: BaseViewHolder, item: CoinBean) {
        // The hot badge hides when isHot is 0; the bonus text turns invisible when extraCoinNumber
        // is 0 but keeps its space.
        holder.setBackgroundResource(R.id.item_bg,if(currentPos == holder.layoutPosition) R.drawable.ic_coin_buy_item_bg_p else R.drawable.ic_coin_buy_item_bg)
            .setGone(R.id.iv_hot,item.isHot == 0)
            .setText(R.id.tv_coin,"+${item.priceCoinNumber}")
            .setText(R.id.tv_price,item.price)
            .setText(R.id.tv_extra,"+${item.extraCoinNumber}(赠送)")
            .setVisible(R.id.tv_extra,item.extraCoinNumber > 0)
        Glide.with(context).load(item.icon).into(holder.getView(R.id.iv_coin))
        holder.itemView.setOnClickListener {
            // Tapping the row that is already selected does nothing and does not call the
            // listener.
            if(currentPos != holder.layoutPosition) {
                val oldPos = currentPos
                currentPos = holder.layoutPosition
                // Both rows are rebound, so the old one loses its highlight; moving from 0 to 2
                // redraws rows 0 and 2.
                notifyItemChanged(oldPos)
                notifyItemChanged(currentPos)
                getOnItemClickListener()?.onItemClick(this,holder.itemView,currentPos)
            }
        }
    }
}
