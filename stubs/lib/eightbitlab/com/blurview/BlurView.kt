// A small replacement for BlurView of the BlurView library (not served by any registry here),
// written from this app's callers. It does not blur (RenderScript is not rebuilt): once set up it
// covers its area with an opaque overlay that hides what lies under it, its children drawn above.
package eightbitlab.com.blurview

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout

class BlurView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    private var setUp = false

    init {
        setWillNotDraw(false)
    }

    @Suppress("UNUSED_PARAMETER")
    fun setupWith(rootView: ViewGroup, algorithm: RenderScriptBlur): BlurView {
        setUp = true
        invalidate()
        return this
    }

    @Suppress("UNUSED_PARAMETER")
    fun setBlurRadius(radius: Float): BlurView = this

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (setUp) canvas.drawColor(OVERLAY)
    }

    private companion object {
        const val OVERLAY = 0xFF303036.toInt()
    }
}
