// A small replacement for StateView (com.github.nukc.stateview; not served by any registry here),
// written from this app's callers. Place it over the content (e.g. match_parent, after the list in
// a FrameLayout): it is hidden for content and covers the content while loading, empty or failed.
// A tap in the failed state shows loading again and calls the retry listener.
package com.github.nukc.stateview

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView

class StateView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    interface OnRetryClickListener {
        fun onRetryClick()
    }

    private val progress = ProgressBar(context)
    private val message = TextView(context)
    private var retryListener: OnRetryClickListener? = null
    private var retrying = false

    init {
        visibility = GONE
        message.setTextColor(0xFF999999.toInt())
        message.textSize = 14f
        message.gravity = Gravity.CENTER
        addView(progress, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        addView(message, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        // Clickable, so a shown state keeps touches from the content beneath.
        setOnClickListener {
            if (retrying) {
                showLoading()
                retryListener?.onRetryClick()
            }
        }
    }

    fun setOnRetryClickListener(listener: OnRetryClickListener) {
        retryListener = listener
    }

    fun showLoading() = show(null)

    fun showEmpty() = show("暂无数据")

    fun showRetry() {
        show("加载失败，点击重试")
        retrying = true
    }

    fun showContent() {
        retrying = false
        visibility = GONE
    }

    private fun show(text: String?) {
        retrying = false
        progress.visibility = if (text == null) View.VISIBLE else View.GONE
        message.visibility = if (text == null) View.GONE else View.VISIBLE
        message.text = text
        visibility = VISIBLE
    }
}
