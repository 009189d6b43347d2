/*
 * Lists the user's own generated pictures page by page, with pull-to-refresh and load-more driving
 * currentPage. Each response is compared with its limit to decide whether more pages exist.
 * Tapping a picture opens PicGenResultActivity with its image path and id. The delete button
 * removes the item after the server call succeeds. A failed request rolls back the page and closes
 * the refresh or load-more indicator.
 */
package com.drasalio.zhineng.activity

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import com.drasalio.zhineng.R
import com.drasalio.zhineng.adapter.PicSquarePicListAdapter
import com.drasalio.zhineng.base.BaseActivity
import com.drasalio.zhineng.databinding.ActivityMyPicBinding
import com.drasalio.zhineng.entity.PicDetailBean
import com.drasalio.zhineng.viewmodel.PicGenerateViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

class MyPicActivity : BaseActivity<ActivityMyPicBinding>() {
    override fun viewInflater(inflater: LayoutInflater): ActivityMyPicBinding {
        return ActivityMyPicBinding.inflate(layoutInflater)
    }

    private val viewModel: PicGenerateViewModel by viewModel()
    private var currentPage = 1
    private val dataList: ArrayList<PicDetailBean> by lazy {
        ArrayList()
    }
    private val picSquarePicListAdapter: PicSquarePicListAdapter by lazy {
        // The adapter is built on the same dataList the observer fills, so edits to dataList
        // followed by notifyDataSetChanged show up in the list.
        PicSquarePicListAdapter(dataList, true)
    }

    override fun initView(savedInstanceState: Bundle?) {
        binding.refreshLayout.setOnRefreshListener {
            currentPage = 1
            viewModel.getMyPicList(currentPage)
        }
        binding.refreshLayout.setOnLoadMoreListener {
            currentPage += 1
            viewModel.getMyPicList(currentPage)
        }
        binding.rlvList.adapter = picSquarePicListAdapter
        picSquarePicListAdapter.setOnItemClickListener { adapter, view, position ->
            startActivity(Intent(this, PicGenResultActivity::class.java).apply {
                putExtra("img", dataList[position].imagePath)
                putExtra("taskId", dataList[position].id)
            })
        }
        picSquarePicListAdapter.addChildClickViewIds(R.id.del_btn)
        picSquarePicListAdapter.setOnItemChildClickListener { adapter, view, position ->
            val item = dataList[position]
            viewModel.delMyPic(item.id) {
                picSquarePicListAdapter.remove(item)
            }
        }
        // The no-argument getMyPicList() is used here as the observable result, while calls with a
        // page number start requests.
        viewModel.getMyPicList().observe(this) {
            if (currentPage == 1) {
                binding.emptyLayout.visibility =
                    if (it.list.isNullOrEmpty()) View.VISIBLE else View.GONE
                dataList.clear()
                // A page shorter than the server's limit is the last: with limit 20, a response of
                // 12 items stops further load-more.
                if (it.list.size < it.limit) {
                    binding.refreshLayout.finishRefreshWithNoMoreData()
                } else {
                    binding.refreshLayout.finishRefresh()
                }
            }
            if (currentPage > 1) {
                if (it.list.size < it.limit) {
                    binding.refreshLayout.finishLoadMoreWithNoMoreData()
                } else {
                    binding.refreshLayout.finishLoadMore()
                }
            }
            // On page 1 this refills the list just cleared; on later pages it appends.
            dataList.addAll(it.list)
            picSquarePicListAdapter.notifyDataSetChanged()
        }
        viewModel.getMyPicList(currentPage)
    }

    override fun onRequestFailed(code: Int, msg: String?) {
        super.onRequestFailed(code, msg)
        // After the base handler runs, a failed later page is rolled back, e.g. page 2 returns to
        // 1 so the next pull retries 2.
        if (currentPage > 1) {
            binding.refreshLayout.finishLoadMore(false)
            currentPage--
        } else {
            binding.refreshLayout.finishRefresh()
        }
    }
}
