/*
 * Opens AiWorkActivity for a tapped row and passes the matching AiCreateItem under the "item"
 * extra. position is read from the list captured when the adapter was built, so both must hold the
 * same items in the same order.
 */
package com.drasalio.zhineng.fragment

import android.content.Intent
import android.view.View
import com.drasalio.zhineng.activity.AiWorkActivity
import com.drasalio.zhineng.entity.AiCreateItem
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener

class AiWorkItemClickListener(private val fragment: AiWorkFragment, private val items: List<AiCreateItem>): OnItemClickListener {
    override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        var intent = Intent(fragment.context, AiWorkActivity::class.java)
        intent.putExtra("item", items[position])
        fragment.startActivity(intent)
    }
}
