/*
 * Builds one PicSquareListFragment per label from the label id, titled by the label name; the page
 * count is the size of labels.
 */
package com.drasalio.zhineng.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.drasalio.zhineng.entity.PicLabelBean
import com.drasalio.zhineng.fragment.pic_generate.PicSquareListFragment

/** One picture list per square label. */
class PicSquarePagerAdapter(fm: FragmentManager, private val labels: List<PicLabelBean>) :
    FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    override fun getCount() = labels.size

    override fun getItem(position: Int): Fragment = PicSquareListFragment.newInstance(labels[position].id)

    override fun getPageTitle(position: Int) = labels[position].name
}
