/*
 * Uses the same screen pattern for list 2, with the item_ai_work_list row layout and a vertical
 * LinearLayoutManager set in code. Each data emission replaces the adapter and its
 * AiWorkItemClickListener with new ones built from that emission, and a tap opens AiWorkActivity.
 */
package com.drasalio.zhineng.fragment

import android.os.Bundle
import android.view.LayoutInflater
import androidx.recyclerview.widget.LinearLayoutManager
import com.drasalio.zhineng.R
import com.drasalio.zhineng.adapter.AiCreateListAdapter
import com.drasalio.zhineng.base.BaseFragment
import com.drasalio.zhineng.databinding.FragmentAiCreateBinding
import com.drasalio.zhineng.viewmodel.AiWorkViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

class AiWorkFragment: BaseFragment<FragmentAiCreateBinding>() {
    companion object {
        val instance: AiWorkFragment by lazy { newInstance() }
        fun newInstance(): AiWorkFragment {
            val args = Bundle()
            val fragment = AiWorkFragment()
            fragment.arguments = args
            return fragment
        }
    }
    override fun viewInflater(inflater: LayoutInflater): FragmentAiCreateBinding =
        FragmentAiCreateBinding.inflate(layoutInflater)
    private lateinit var adapter: AiCreateListAdapter
    val viewModel: AiWorkViewModel by viewModel()

    override fun initView(savedInstanceState: Bundle?) {
        binding.rlvList.layoutManager = LinearLayoutManager(requireContext(),LinearLayoutManager.VERTICAL,false)
        // Observing with viewLifecycleOwner ties updates to the view, so no updates arrive after
        // the view is destroyed. This matters because one fragment instance can be shared through
        // the companion and outlive its view.
        viewModel.data.observe(viewLifecycleOwner){
            adapter = AiCreateListAdapter(R.layout.item_ai_work_list, it.toMutableList())
            adapter.setOnItemClickListener(AiWorkItemClickListener(this, it))
            binding.rlvList.adapter = adapter
        }
        viewModel.getList(2)
    }
}
