/*
 * Gives the picture tab two pages with fixed titles: position 0 gets a new Word2PicFragment, and
 * any other position a PicSquareFragment.
 */
package com.drasalio.zhineng.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.drasalio.zhineng.fragment.pic_generate.PicSquareFragment
import com.drasalio.zhineng.fragment.pic_generate.Word2PicFragment

/** The picture tab's pages: text to image, and the square. */
class PicGeneratePagerAdapter(fm: FragmentManager) :
    FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    private val titles = arrayOf("文字绘画", "绘画广场")

    override fun getCount() = titles.size

    /**
     * FragmentPagerAdapter calls getItem only when it holds no fragment for that page yet, so each
     * call builds a fresh one.
     */
    override fun getItem(position: Int): Fragment =
        if (position == 0) Word2PicFragment.newInstance() else PicSquareFragment.newInstance()

    override fun getPageTitle(position: Int) = titles[position]
}
