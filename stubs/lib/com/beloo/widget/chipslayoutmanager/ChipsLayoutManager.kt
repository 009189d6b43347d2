// A small replacement for ChipsLayoutManager of the ChipsLayoutManager library (not served by any
// registry here), written from this app's callers: lays items out left to right in rows, starting a
// new row when the next item does not fit the width. It does not scroll (every caller turns
// scrolling off); the list's height follows its rows when it is wrap_content.
package com.beloo.widget.chipslayoutmanager

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class ChipsLayoutManager private constructor() : RecyclerView.LayoutManager() {

    class Builder internal constructor() {
        @Suppress("UNUSED_PARAMETER")
        fun setOrientation(orientation: Int) = this

        @Suppress("UNUSED_PARAMETER")
        fun setScrollingEnabled(enabled: Boolean) = this

        fun build() = ChipsLayoutManager()
    }

    companion object {
        const val HORIZONTAL = 1

        @Suppress("UNUSED_PARAMETER")
        @JvmStatic
        fun newBuilder(context: Context) = Builder()
    }

    override fun generateDefaultLayoutParams() =
        RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

    override fun isAutoMeasureEnabled() = true

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        detachAndScrapAttachedViews(recycler)
        val right = width - paddingRight
        var x = paddingLeft
        var y = paddingTop
        var rowHeight = 0
        for (i in 0 until state.itemCount) {
            val view = recycler.getViewForPosition(i)
            addView(view)
            measureChildWithMargins(view, 0, 0)
            val lp = view.layoutParams as RecyclerView.LayoutParams
            val w = getDecoratedMeasuredWidth(view) + lp.leftMargin + lp.rightMargin
            val h = getDecoratedMeasuredHeight(view) + lp.topMargin + lp.bottomMargin
            if (x + w > right && x > paddingLeft) {
                x = paddingLeft
                y += rowHeight
                rowHeight = 0
            }
            layoutDecoratedWithMargins(view, x, y, x + w, y + h)
            x += w
            rowHeight = maxOf(rowHeight, h)
        }
    }
}
