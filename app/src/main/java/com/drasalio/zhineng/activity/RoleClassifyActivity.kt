/*
 * Shows roles grouped by classification in tabs. Classification data from the view model becomes a
 * pager with one page per entry and an extra "全部" page first, and the tab bar follows the pager.
 * The search button opens RoleSearchActivity, and a MainViewPagerEvent closes the screen.
 */
package com.drasalio.zhineng.activity

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import com.drasalio.zhineng.adapter.RoleClassPagerAdapter
import com.drasalio.zhineng.base.BaseActivity
import com.drasalio.zhineng.databinding.ActivityRoleClassifyBinding
import com.drasalio.zhineng.entity.RoleClassifyItemBean
import com.drasalio.zhineng.entity.event.MainViewPagerEvent
import com.drasalio.zhineng.viewmodel.RoleViewModel
import com.qmuiteam.qmui.util.QMUIStatusBarHelper
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class RoleClassifyActivity : BaseActivity<ActivityRoleClassifyBinding>() {
    private val viewModel: RoleViewModel by viewModel()

    override fun viewInflater(inflater: LayoutInflater): ActivityRoleClassifyBinding {
        QMUIStatusBarHelper.translucent(this);

        return ActivityRoleClassifyBinding.inflate(inflater)
    }

    override fun initView(savedInstanceState: Bundle?) {
        // 将TabLayout与ViewPager关联起来
        binding.tabLayout.setupWithViewPager(binding.viewPager)
        binding.searchBtn.setOnClickListener {
            startActivity(Intent(this, RoleSearchActivity::class.java))
        }
        viewModel.roleClassifyData.observe(this){
            classifyList.clear()
            classifyList.addAll(it)
            // "全部" goes in at index 0 after the loaded entries are copied in, with id -1 so it
            // stands apart from the loaded classification ids.
            classifyList.add(0, RoleClassifyItemBean("全部", id = -1))
            // Each emission builds a new adapter; because setupWithViewPager ran earlier, the
            // TabLayout picks up the adapter change and rebuilds its tabs.
            binding.viewPager.adapter = RoleClassPagerAdapter(supportFragmentManager,classifyList)
        }
        viewModel.getClassify()
    }
    private val classifyList by lazy {
        ArrayList<RoleClassifyItemBean>()
    }

    // "打开" on an owned role in a list goes back to MainActivity, which selects the role's tab.
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMainViewPagerEvent(event: MainViewPagerEvent) = finish()
}
