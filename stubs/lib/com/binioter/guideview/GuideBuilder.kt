// A small replacement for GuideBuilder of the GuideView library (com.binioter.guideview; not served
// by any registry here), written from this app's callers: collects the target, the mask and the
// components of a Guide.
package com.binioter.guideview

import android.view.View

class GuideBuilder {
    interface OnVisibilityChangedListener {
        fun onShown()

        fun onDismiss()
    }

    internal var targetView: View? = null
    internal var alpha = 255
    internal var outsideTouchable = false
    internal var targetCorner = 0
    internal var fullingColorId = 0
    internal var overlayTarget = false
    internal val components = ArrayList<Component>()
    internal var listener: OnVisibilityChangedListener? = null

    /** The view to highlight; null means none (components are placed around the screen's centre). */
    fun setTargetView(view: View?) = apply { targetView = view }

    /** The mask's alpha, 0 (clear) to 255. */
    fun setAlpha(alpha: Int) = apply { this.alpha = alpha }

    /** True: touches outside the components pass through to what lies under the guide. False: the
     * guide takes every touch and a tap dismisses it. */
    fun setOutsideTouchable(touchable: Boolean) = apply { outsideTouchable = touchable }

    /** Corner radius of the highlighted hole, in px. */
    fun setHighTargetCorner(corner: Int) = apply { targetCorner = corner }

    /** Colour resource of the mask (default black). */
    fun setFullingColorId(id: Int) = apply { fullingColorId = id }

    /** True: the mask covers the target too; false: the target shows through a hole. */
    fun setOverlayTarget(overlay: Boolean) = apply { overlayTarget = overlay }

    fun addComponent(component: Component) = apply { components.add(component) }

    fun setOnVisibilityChangedListener(listener: OnVisibilityChangedListener) = apply { this.listener = listener }

    fun createGuide() = Guide(this)
}
