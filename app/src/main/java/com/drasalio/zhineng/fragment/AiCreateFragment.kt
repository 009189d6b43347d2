/*
 * Shows a list from AiWorkViewModel in a RecyclerView with 10 dp side margins and opens a dialogue
 * screen when a row is tapped. initView asks the view model for list 1. Each time the data
 * LiveData emits, a new AiCreateListAdapter and AiCreateItemClickListener are built from that
 * emitted list, so tap positions line up with the rows the adapter shows.
 */
package com.drasalio.zhineng.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.widget.FrameLayout
import com.drasalio.zhineng.R
import com.drasalio.zhineng.adapter.AiCreateListAdapter
import com.drasalio.zhineng.base.BaseFragment
import com.drasalio.zhineng.databinding.FragmentAiCreateBinding
import com.drasalio.zhineng.viewmodel.AiWorkViewModel
import com.qmuiteam.qmui.util.QMUIDisplayHelper
import org.koin.androidx.viewmodel.ext.android.viewModel

class AiCreateFragment: BaseFragment<FragmentAiCreateBinding>() {
    companion object {
        /**
         * One lazily created fragment is shared through this property, while newInstance returns a
         * new fragment on every call.
         */
        val instance: AiCreateFragment by lazy { newInstance() }
        fun newInstance(): AiCreateFragment {
            val args = Bundle()
            val fragment = AiCreateFragment()
            fragment.arguments = args
            return fragment
        }
    }
    override fun viewInflater(inflater: LayoutInflater): FragmentAiCreateBinding =
        FragmentAiCreateBinding.inflate(layoutInflater)
    private lateinit var adapter: AiCreateListAdapter
    val viewModel: AiWorkViewModel by viewModel()

    override fun initView(savedInstanceState: Bundle?) {
        (binding.rlvList.layoutParams as FrameLayout.LayoutParams).leftMargin = QMUIDisplayHelper.dpToPx(10)
        (binding.rlvList.layoutParams as FrameLayout.LayoutParams).rightMargin = QMUIDisplayHelper.dpToPx(10)
        viewModel.data.observe(this){
            adapter = AiCreateListAdapter(R.layout.item_ai_create_list, it.toMutableList())
            binding.rlvList.adapter = adapter
            adapter.setOnItemClickListener(AiCreateItemClickListener(this, it))
        }
        viewModel.getList(1)
    }
}
