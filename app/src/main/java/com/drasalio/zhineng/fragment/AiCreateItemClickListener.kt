/*
 * Opens AiDialogueActivity for a tapped row and passes the matching AiCreateItem under the "item"
 * extra. position indexes the list given to the constructor, so that list must hold the same items
 * in the same order as the adapter.
 */
package com.drasalio.zhineng.fragment

import android.content.Intent
import android.view.View
import com.drasalio.zhineng.activity.AiDialogueActivity
import com.drasalio.zhineng.entity.AiCreateItem
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener

class AiCreateItemClickListener(private val fragment: AiCreateFragment, private val items: List<AiCreateItem>): OnItemClickListener {
    override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        val intent = Intent(fragment.requireContext(), AiDialogueActivity::class.java)
        intent.putExtra("item", items[position])
        fragment.startActivity(intent)
    }
}
