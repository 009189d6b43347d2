/*
 * Fetches the picture label list. Each time labelListData emits, a new pager adapter is built from
 * the labels, and the tab layout mirrors the pager's pages.
 */
package com.drasalio.zhineng.fragment.pic_generate

import android.os.Bundle
import android.view.LayoutInflater
import com.drasalio.zhineng.adapter.PicSquarePagerAdapter
import com.drasalio.zhineng.base.BaseFragment
import com.drasalio.zhineng.databinding.FragmentPicSquareBinding
import com.drasalio.zhineng.viewmodel.PicGenerateViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

class PicSquareFragment : BaseFragment<FragmentPicSquareBinding>() {
    companion object {
        fun newInstance(): PicSquareFragment = PicSquareFragment().apply {
            arguments = Bundle()
        }
    }

    private val viewModel: PicGenerateViewModel by viewModel()

    override fun viewInflater(inflater: LayoutInflater): FragmentPicSquareBinding =
        FragmentPicSquareBinding.inflate(layoutInflater)

    override fun initView(savedInstanceState: Bundle?) {
        // The observer is bound to the fragment, not to the view lifecycle.
        viewModel.labelListData.observe(this) {
            binding.viewPager.adapter = PicSquarePagerAdapter(childFragmentManager, it)
        }
        // Keeps up to four pages on each side of the current one alive.
        binding.viewPager.offscreenPageLimit = 4
        viewModel.getPicLabelList()
        binding.tabLayout.setupWithViewPager(binding.viewPager)
    }
}
