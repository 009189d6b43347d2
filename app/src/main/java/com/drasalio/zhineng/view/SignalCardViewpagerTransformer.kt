package com.drasalio.zhineng.view

import android.view.View
import androidx.viewpager2.widget.ViewPager2
import kotlin.math.abs
import kotlin.math.min

/** Cards of a padded ViewPager2: the centred card full size, its neighbours smaller and dimmer. */
class SignalCardViewpagerTransformer(viewPager: ViewPager2) : ViewPager2.PageTransformer {
    private val horizontal = viewPager.orientation == ViewPager2.ORIENTATION_HORIZONTAL

    override fun transformPage(page: View, position: Float) {
        val offset = min(abs(position), 1f)
        val scale = 1f - 0.15f * offset
        // Neighbours shrink toward the centre card, so the gap between the cards stays small.
        if (horizontal) page.pivotX = if (position < 0) page.width.toFloat() else 0f
        else page.pivotY = if (position < 0) page.height.toFloat() else 0f
        page.scaleX = scale
        page.scaleY = scale
        page.alpha = 1f - 0.4f * offset
    }
}
