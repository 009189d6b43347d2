/*
 * Shows a paged list of collected items with pull-to-refresh, load-more and a long-press popup to
 * delete or copy an item. The refresh and load-more listeners set currentPage and ask the view
 * model for that page. The collectData observer reads currentPage to decide whether to replace or
 * append to dataList, which the adapter displays directly. onRequestFailed ends the pending
 * refresh or load animation and, on a failed load-more, steps currentPage back so the next attempt
 * asks for the same page.
 */
package com.drasalio.zhineng.activity

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.drasalio.zhineng.R
import com.drasalio.zhineng.adapter.CollectListAdapter
import com.drasalio.zhineng.base.BaseActivity
import com.drasalio.zhineng.databinding.ActivityCollectBinding
import com.drasalio.zhineng.entity.Collect
import com.drasalio.zhineng.utils.ClipboardUtil
import com.drasalio.zhineng.viewmodel.CollectViewModel
import com.qmuiteam.qmui.util.QMUIDisplayHelper
import com.qmuiteam.qmui.widget.popup.QMUIPopups
import org.koin.androidx.viewmodel.ext.android.viewModel

class CollectActivity: BaseActivity<ActivityCollectBinding>() {

    val viewModel: CollectViewModel by viewModel()
    /**
     * Page last requested; page 1 makes the observer replace the list, and any higher page makes
     * it append.
     */
    private var currentPage = 1
    private lateinit var adapter: CollectListAdapter
    /**
     * Backing list handed to the adapter, so every change here must be followed by an adapter
     * notify.
     */
    val dataList = ArrayList<Collect>()

    override fun viewInflater(inflater: LayoutInflater): ActivityCollectBinding {
        return ActivityCollectBinding.inflate(inflater)
    }

    override fun initView(savedInstanceState: Bundle?) {

        adapter = CollectListAdapter(dataList).apply {
            this.setOnItemLongClickListener { baseAdapter, view, position ->
                val popupView = View.inflate(binding.root.context, R.layout.popup_collect, null)
                // A new popup is built on each long press, anchored to the pressed row by
                // show(view).
                val popup = QMUIPopups.popup(binding.root.context)
                    .edgeProtection(QMUIDisplayHelper.dpToPx(20), 0, QMUIDisplayHelper.dpToPx(20), QMUIDisplayHelper.dpToPx(400))
                    .bgColor(Color.parseColor("#FF373A48"))
                    .offsetYIfTop(QMUIDisplayHelper.dpToPx(10))
                    .offsetYIfBottom(QMUIDisplayHelper.dpToPx(-10))
                    .view(popupView)
                    .arrowSize(QMUIDisplayHelper.dpToPx(8), QMUIDisplayHelper.dpToPx(4))
                    .borderWidth(0)
                    .borderColor(Color.parseColor("#FF373A48"))
                val delText = popupView.findViewById<TextView>(R.id.menu_del)
                delText.setOnClickListener {
                    // The row is removed locally only after the delete callback fires, wherever
                    // it is by then.
                    val item = dataList[position]
                    // The item is captured before the call, so the callback removes that object
                    // rather than whatever sits at the old position.
                    viewModel.delCollect(item.id) {
                        adapter.remove(item)
                    }
                    popup.dismiss()
                }
                val copyText = popupView.findViewById<TextView>(R.id.menu_copy)
                copyText.setOnClickListener {
                    ClipboardUtil.copyToClipboard(this@CollectActivity, dataList[position].message)
                    popup.dismiss()
                }
                popup.show(view)
                // Returning true consumes the long press.
                return@setOnItemLongClickListener true
            }
        }
        binding.rlvList.adapter = adapter
        binding.refreshLayout.setOnRefreshListener {
            currentPage = 1
            viewModel.getCollectList(currentPage)
        }
        binding.refreshLayout.setOnLoadMoreListener {
            currentPage++
            viewModel.getCollectList(currentPage)
        }
        viewModel.collectData.observe(this) { data ->
            if (currentPage == 1) {
                if (data.list.isEmpty()) {
                    binding.emptyLayout.visibility = View.VISIBLE
                } else {
                    binding.emptyLayout.visibility = View.GONE
                    binding.refreshLayout.visibility = View.VISIBLE
                }
                dataList.clear()
                binding.refreshLayout.finishRefresh()
            } else {
                binding.refreshLayout.finishLoadMore(true)
            }
            // A page shorter than 20 rows is taken as the last one: 20 rows keep load-more on,
            // while 12 rows turn it off.
            binding.refreshLayout.setNoMoreData(data.list.isEmpty() || data.list.size < 20)
            dataList.addAll(data.list)
            adapter.notifyDataSetChanged()
        }
        // First load runs after the listeners and observer are in place, so its response goes
        // through the observer.
        viewModel.getCollectList(currentPage)
    }

    override fun onRequestFailed(code: Int, msg: String?) {
        if (currentPage == 1) {
            binding.refreshLayout.finishRefresh()
        } else {
            // Undoes the increment made by load-more: a failed request for page 3 drops
            // currentPage back to 2, so the next load-more requests page 3 again.
            currentPage--
            binding.refreshLayout.finishLoadMore(false)
        }
    }
}
