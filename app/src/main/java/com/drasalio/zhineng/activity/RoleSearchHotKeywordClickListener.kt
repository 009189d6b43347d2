package com.drasalio.zhineng.activity

import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.drasalio.zhineng.entity.KeywordBean

/** A hot keyword searches as a history chip does: it fills the search box and searches. */
class RoleSearchHotKeywordClickListener(
    private val activity: RoleSearchActivity,
    private val list: List<KeywordBean>
) : OnItemClickListener {
    override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        activity.binding.etSearch.setText(list[position].keyword)
        activity.search()
    }
}
