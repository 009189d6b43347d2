// A small replacement for Component of the GuideView library (com.binioter.guideview; not served by
// any registry here), written from this app's callers. A component is a view shown by a Guide next
// to its target: getAnchor() says whether above, below or OVER it, centred (the app's components
// fit at FIT_CENTER), and getXOffset()/getYOffset() move it further, in dp.
package com.binioter.guideview

import android.view.LayoutInflater
import android.view.View

interface Component {
    fun getView(inflater: LayoutInflater): View

    fun getAnchor(): Int

    fun getFitPosition(): Int

    fun getXOffset(): Int

    fun getYOffset(): Int

    companion object {
        const val FIT_CENTER = 16
        const val ANCHOR_TOP = 2
        const val ANCHOR_BOTTOM = 4
        const val ANCHOR_OVER = 5
    }
}
