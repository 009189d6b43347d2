/*
 * Builds one RoleListFragment for each classify from its id, with the classify name as the tab
 * title.
 */
package com.drasalio.zhineng.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.drasalio.zhineng.entity.RoleClassifyItemBean
import com.drasalio.zhineng.fragment.RoleListFragment

/** One RoleListFragment per classify, titled by its name ("全部", id -1, lists all roles). */
class RoleClassPagerAdapter(fm: FragmentManager, private val classifyList: List<RoleClassifyItemBean>) :
    FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    /**
     * The page count follows classifyList, so an empty list gives no pages.
     */
    override fun getCount() = classifyList.size

    override fun getItem(position: Int): Fragment = RoleListFragment.newInstance(classifyList[position].id)

    override fun getPageTitle(position: Int): CharSequence? = classifyList[position].classifyName
}
