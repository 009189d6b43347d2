// A small replacement for Guide of the GuideView library (com.binioter.guideview; not served by any
// registry here), written from this app's callers. show() lays a mask over the activity's window with
// the target cut out and the components placed around the target; dismiss() removes it. Both tell
// the builder's OnVisibilityChangedListener; dismissing twice does nothing the second time.
package com.binioter.guideview

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat

/**
 * Puts a mask view over the activity's decor view on show() and removes it on dismiss(); the
 * overlay field makes a second show() or dismiss() do nothing until the other is called.
 */
class Guide internal constructor(private val builder: GuideBuilder) {
    private var overlay: View? = null

    fun show(activity: Activity) {
        if (overlay != null) return
        val decor = activity.window.decorView as ViewGroup
        val mask = Mask(activity)
        decor.addView(mask, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        overlay = mask
        builder.listener?.onShown()
    }

    fun dismiss() {
        val mask = overlay ?: return
        overlay = null
        (mask.parent as? ViewGroup)?.removeView(mask)
        builder.listener?.onDismiss()
    }

    private inner class Mask(context: Context) : ViewGroup(context) {
        private val target = RectF()
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val path = Path()
        private val views = ArrayList<Pair<Component, View>>()

        init {
            setWillNotDraw(false)
            paint.color = if (builder.fullingColorId != 0) ContextCompat.getColor(context, builder.fullingColorId) else Color.BLACK
            paint.alpha = builder.alpha
            val inflater = LayoutInflater.from(context)
            builder.components.forEach {
                val view = it.getView(inflater)
                views.add(it to view)
                addView(view)
            }
            if (!builder.outsideTouchable) setOnClickListener { dismiss() }
        }

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val width = MeasureSpec.getSize(widthMeasureSpec)
            val height = MeasureSpec.getSize(heightMeasureSpec)
            setMeasuredDimension(width, height)
            measureChildren(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST)
            )
        }

        override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
            val targetView = builder.targetView
            if (targetView == null) {
                target.set(width / 2f, height / 2f, width / 2f, height / 2f)
            } else {
                val at = IntArray(2)
                val own = IntArray(2)
                targetView.getLocationInWindow(at)
                getLocationInWindow(own)
                val left = (at[0] - own[0]).toFloat()
                val top = (at[1] - own[1]).toFloat()
                target.set(left, top, left + targetView.width, top + targetView.height)
            }
            val density = resources.displayMetrics.density
            views.forEach { (component, view) ->
                val w = view.measuredWidth
                val h = view.measuredHeight
                // getFitPosition() is never read, so every component is centred on the target
                // along the horizontal axis, whereas GuideView also lines a component up with the
                // target's start or end edge for its other fit positions.
                val alongX = target.centerX() - w / 2f
                val (x, y) = when (component.getAnchor()) {
                    Component.ANCHOR_TOP -> alongX to target.top - h
                    Component.ANCHOR_BOTTOM -> alongX to target.bottom
                    else -> alongX to target.centerY() - h / 2f
                }
                val left = (x + component.getXOffset() * density).toInt()
                val top = (y + component.getYOffset() * density).toInt()
                view.layout(left, top, left + w, top + h)
            }
            path.reset()
            path.fillType = Path.FillType.EVEN_ODD
            path.addRect(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CW)
            if (!builder.overlayTarget && builder.targetView != null) {
                val corner = builder.targetCorner.toFloat()
                path.addRoundRect(target, corner, corner, Path.Direction.CW)
            }
        }

        override fun onDraw(canvas: Canvas) {
            canvas.drawPath(path, paint)
        }
    }
}
