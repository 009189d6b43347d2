/*
 * Fills each coin log row with its title, creation time and signed amount.
 */
package com.drasalio.zhineng.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.drasalio.zhineng.R
import com.drasalio.zhineng.entity.CoinLog

/** Coin log rows: bought amounts come positive, spent ones negative. */
class CoinBuyLogListAdapter(data: MutableList<CoinLog>) :
    BaseQuickAdapter<CoinLog, BaseViewHolder>(R.layout.item_coin_log, data) {
    override fun convert(holder: BaseViewHolder, item: CoinLog) {
        // Positive amounts get a plus sign, so 50 shows +50; zero and negatives keep their own
        // form, so -20 shows -20.
        holder.setText(R.id.tv_title, item.title)
            .setText(R.id.tv_time, item.createdAt)
            .setText(R.id.tv_coin, if (item.coin > 0) "+${item.coin}" else item.coin.toString())
    }
}
