package com.drasalio.zhineng.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.drasalio.zhineng.R
import com.drasalio.zhineng.entity.KeywordBean

/** Keyword chips; it shows the caller's own list, so the caller's changes plus a notify refresh it. */
class SearchKeywordAdapter(data: List<KeywordBean>) :
    BaseQuickAdapter<KeywordBean, BaseViewHolder>(R.layout.item_search_keyword, data as MutableList<KeywordBean>) {
    override fun convert(holder: BaseViewHolder, item: KeywordBean) {
        holder.setText(R.id.tv_keyword, item.keyword)
    }
}
