/*
 * Puts two tabbed pages in a view pager: position 0 builds a CoinLogFragment for bought entries
 * (true), position 1 one for spent entries (false), and the tab layout takes its labels from
 * titles through getPageTitle.
 */
package com.drasalio.zhineng.activity

import android.os.Bundle
import android.view.LayoutInflater
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import com.drasalio.zhineng.base.BaseActivity
import com.drasalio.zhineng.databinding.ActivityCoinLogBinding
import com.drasalio.zhineng.fragment.CoinLogFragment

/** The coin log: the bought and the spent entries, one CoinLogFragment page each. */
class CoinLogActivity : BaseActivity<ActivityCoinLogBinding>() {
    private val titles = arrayOf("购买记录", "消费记录")

    override fun viewInflater(inflater: LayoutInflater): ActivityCoinLogBinding =
        ActivityCoinLogBinding.inflate(inflater)

    override fun initView(savedInstanceState: Bundle?) {
        binding.viewPager.adapter = object :
            FragmentPagerAdapter(supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getCount() = titles.size

            override fun getItem(position: Int): Fragment = CoinLogFragment.newInstance(position == 0)

            override fun getPageTitle(position: Int) = titles[position]
        }
        binding.tabLayout.setupWithViewPager(binding.viewPager)
    }
}
