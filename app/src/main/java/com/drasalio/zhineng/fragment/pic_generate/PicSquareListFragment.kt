/*
 * Shows a paged list of pictures for one label. Refresh and load-more set currentPage, then call
 * loadData. The labelPicList observer replaces or appends rows and decides whether more pages
 * exist. Tapping a picture opens PicGenResultActivity, but only for a logged-in user.
 * onRequestFailed ends the indicators and steps a failed page back.
 */
package com.drasalio.zhineng.fragment.pic_generate

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.drasalio.zhineng.activity.PicGenResultActivity
import com.drasalio.zhineng.adapter.PicSquarePicListAdapter
import com.drasalio.zhineng.base.BaseFragment
import com.drasalio.zhineng.databinding.FragmentListBinding
import com.drasalio.zhineng.entity.PicDetailBean
import com.drasalio.zhineng.utils.UserManager
import com.drasalio.zhineng.viewmodel.PicGenerateViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

class PicSquareListFragment : BaseFragment<FragmentListBinding>() {
    companion object {
        fun newInstance(id: Int): PicSquareListFragment = PicSquareListFragment().apply {
            arguments = Bundle().apply {
                putInt("labelId", id)
            }
        }
    }

    private var labelId: Int? = null
    private var currentPage = 1
    private val dataList: ArrayList<PicDetailBean> by lazy { arrayListOf() }
    private val picSquarePicListAdapter: PicSquarePicListAdapter by lazy {
        PicSquarePicListAdapter(dataList)
    }
    private val viewModel: PicGenerateViewModel by viewModel()

    override fun viewInflater(inflater: LayoutInflater): FragmentListBinding =
        FragmentListBinding.inflate(inflater)

    override fun initView(savedInstanceState: Bundle?) {
        // getInt returns 0 for a missing key, so labelId is null only when there are no arguments
        // at all.
        labelId = arguments?.getInt("labelId")
        // A recreated view (a pager drops the views of far tabs) loads again from page 1.
        currentPage = 1
        binding.refreshLayout.setOnRefreshListener {
            currentPage = 1
            loadData()
        }.setOnLoadMoreListener {
            currentPage++
            loadData()
        }
        binding.rlvList.adapter = picSquarePicListAdapter
        picSquarePicListAdapter.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
                if (!UserManager.isLogin()) {
                    UserManager.toLogin(requireContext())
                    return
                }
                // The extras pass the picture's image path, its id as taskId, and isSquare set to
                // true.
                startActivity(Intent(context, PicGenResultActivity::class.java).apply {
                    putExtra("img", dataList[position].imagePath)
                    putExtra("taskId", dataList[position].id)
                    putExtra("isSquare", true)
                })
            }
        })
        viewModel.labelPicList.observe(viewLifecycleOwner) { bean ->
            if (currentPage == 1) {
                dataList.clear()
                // A page shorter than the limit marks the end of the data. For example, with a
                // limit of 20, a first page of 12 items finishes the refresh with no more data.
                if (bean.list.size < bean.limit) binding.refreshLayout.finishRefreshWithNoMoreData()
                else binding.refreshLayout.finishRefresh()
            }
            // Later pages use the same size test, but they end the load-more instead of the
            // refresh.
            if (currentPage > 1) {
                if (bean.list.size < bean.limit) binding.refreshLayout.finishLoadMoreWithNoMoreData()
                else binding.refreshLayout.finishLoadMore()
            }
            // The adapter shares dataList, so adding here and then notifying updates the grid.
            dataList.addAll(bean.list)
            picSquarePicListAdapter.notifyDataSetChanged()
        }
        loadData()
    }

    private fun loadData() {
        // Without a labelId, no request is made and the refresh indicators are never finished.
        labelId?.let { viewModel.getLabelPicList(currentPage, it) }
    }

    override fun onRequestFailed(code: Int, msg: String?) {
        super.onRequestFailed(code, msg)
        // The refresh indicator is ended on every failure. A failed later page also rolls
        // currentPage back, so the next load-more asks for that page again.
        binding.refreshLayout.finishRefresh()
        if (currentPage > 1) {
            currentPage--
            binding.refreshLayout.finishLoadMore(false)
        }
    }
}
