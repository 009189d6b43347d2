/*
 * Hosts the image-generation tabs under a title bar that shows the user's coin balance. The
 * balance is redrawn on every resume so it stays current after visiting other screens. The coin
 * and history buttons open their screens only for a logged-in user and otherwise send the user to
 * log in.
 */
package com.drasalio.zhineng.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.RelativeLayout
import com.drasalio.zhineng.activity.CoinBuyActivity
import com.drasalio.zhineng.activity.MyPicActivity
import com.drasalio.zhineng.adapter.PicGeneratePagerAdapter
import com.drasalio.zhineng.base.BaseFragment
import com.drasalio.zhineng.databinding.FragmentPicGenerateBinding
import com.drasalio.zhineng.utils.NumUtils
import com.drasalio.zhineng.utils.UserManager
import com.gyf.immersionbar.ImmersionBar

class PicGenerateFragment : BaseFragment<FragmentPicGenerateBinding>() {

    companion object {
        fun newInstance(): PicGenerateFragment {
            val args = Bundle()
            val fragment = PicGenerateFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun viewInflater(inflater: LayoutInflater): FragmentPicGenerateBinding {
        return FragmentPicGenerateBinding.inflate(inflater)
    }

    override fun onResume() {
        super.onResume()
        // Redone on each resume so the balance is fresh after returning from the coin purchase
        // screen; with no current user, null reaches numberFormatK.
        binding.tvCoin.text = NumUtils.numberFormatK(UserManager.getCurrentUser()?.user?.coin?.toLong())
    }

    /**
     * The title bar's top margin grows by the status bar height so it sits below the status bar
     * instead of under it.
     */
    override fun initView(savedInstanceState: Bundle?) {
        (binding.titleLayout.layoutParams as RelativeLayout.LayoutParams).topMargin += ImmersionBar.getStatusBarHeight(this)
        binding.tabLayout.setupWithViewPager(binding.viewPager)
        // Keeps up to three pages on each side of the current one alive, so switching tabs does
        // not rebuild them.
        binding.viewPager.offscreenPageLimit = 3
        // The pages are nested fragments, so they use the child manager and share this fragment's
        // lifecycle.
        binding.viewPager.adapter = PicGeneratePagerAdapter(childFragmentManager)
        // Buying coins needs a login; otherwise the user is sent to log in.
        binding.tvCoin.setOnClickListener {
            if (!UserManager.isLogin()) {
                UserManager.toLogin(requireContext())
                return@setOnClickListener
            }
            startActivity(Intent(requireContext(), CoinBuyActivity::class.java))
        }
        // The image history likewise opens only for a logged-in user.
        binding.btnHistory.setOnClickListener {
            if (!UserManager.isLogin()) {
                UserManager.toLogin(requireContext())
                return@setOnClickListener
            }
            startActivity(Intent(requireContext(), MyPicActivity::class.java))
        }
    }
}
