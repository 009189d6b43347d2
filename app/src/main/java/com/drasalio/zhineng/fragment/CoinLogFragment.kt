/*
 * Shows a paged coin log with pull-to-refresh and load-more. The isBuy argument picks log type 2
 * when true and type 1 otherwise, and every request uses that type. The listeners set currentPage
 * before they request. When a reply arrives, the observer reads currentPage to decide whether to
 * replace or append rows and which refresh-layout state to finish. onRequestFailed moves
 * currentPage back after a failed load-more.
 */
package com.drasalio.zhineng.fragment

import android.os.Bundle
import android.view.LayoutInflater
import androidx.recyclerview.widget.LinearLayoutManager
import com.drasalio.zhineng.adapter.CoinBuyLogListAdapter
import com.drasalio.zhineng.base.BaseFragment
import com.drasalio.zhineng.databinding.FragmentListBinding
import com.drasalio.zhineng.entity.CoinLog
import com.drasalio.zhineng.viewmodel.CoinViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

class CoinLogFragment : BaseFragment<FragmentListBinding>() {
    private var currentPage = 1
    companion object {
        fun newInstance(isBuy: Boolean): CoinLogFragment {
            val args = Bundle()
            args.putBoolean("isBuy", isBuy)
            val fragment = CoinLogFragment()
            fragment.arguments = args
            return fragment
        }
    }
    override fun viewInflater(inflater: LayoutInflater): FragmentListBinding =
        FragmentListBinding.inflate(inflater)
    /**
     * The adapter is built on this same list, so clearing or appending here and then calling
     * notifyDataSetChanged updates the rows.
     */
    private val listData: ArrayList<CoinLog> by lazy { arrayListOf() }
    private val adapter: CoinBuyLogListAdapter by lazy { CoinBuyLogListAdapter(listData) }
    val viewModel: CoinViewModel by viewModel()

    override fun initView(savedInstanceState: Bundle?) {
        // A recreated view starts again from page 1 with an empty refresh layout.
        currentPage = 1
        binding.rlvList.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
        val isBuy = arguments?.getBoolean("isBuy", false) ?: false

        binding.refreshLayout.setOnLoadMoreListener {
            // The page is advanced before the request so the observer treats the reply as an
            // append; a failed request undoes this step.
            currentPage ++
            viewModel.getCoinLogList(currentPage, if(isBuy) 2 else 1)
        }
        binding.refreshLayout.setOnRefreshListener {
            currentPage = 1
            viewModel.getCoinLogList(currentPage, if(isBuy) 2 else 1)
        }
        binding.rlvList.adapter = adapter
        viewModel.coinLogList.observe(viewLifecycleOwner) {
            if(currentPage == 1) {
                listData.clear()
                // A page shorter than its limit is the last one. For example, 7 items with a limit
                // of 10 turns off further load-more.
                if(it.list.size < it.limit) binding.refreshLayout.finishRefreshWithNoMoreData()
                else binding.refreshLayout.finishRefresh()
            }
            if(currentPage > 1) {
                if(it.list.size < it.limit) binding.refreshLayout.finishLoadMoreWithNoMoreData()
                else binding.refreshLayout.finishLoadMore()
            }
            listData.addAll(it.list)
            adapter.notifyDataSetChanged()
        }
        viewModel.getCoinLogList(currentPage, if(isBuy) 2 else 1)
    }
    override fun onRequestFailed(code: Int, msg: String?) {
        super.onRequestFailed(code, msg)
        binding.refreshLayout.finishRefresh()
        // Moving the page back means the next load-more asks for the same page again, and false
        // marks that load as failed.
        if(currentPage > 1) {
            currentPage --
            binding.refreshLayout.finishLoadMore(false)
        }

    }
}
