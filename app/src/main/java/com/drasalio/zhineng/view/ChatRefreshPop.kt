/*
 * Shows a 200dp-wide popup below an anchor view, shifted 125dp to the left, and closes it on its
 * own after five seconds. show() measures the content and then goes through the overridden
 * showAsDropDown. On Android 7.0 and later, that override may shrink the height before it
 * delegates to PopupWindow.
 */
package com.drasalio.zhineng.view

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import com.drasalio.zhineng.R
import com.qmuiteam.qmui.util.QMUIDisplayHelper

class ChatRefreshPop(context: Context) : PopupWindow() {
    init {
        val view = View.inflate(context, R.layout.chat_refresh_pop, null)
        width = QMUIDisplayHelper.dpToPx(200)
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        //设置背景透明
        setBackgroundDrawable(ColorDrawable(0xFFFFFF))
        contentView = view
    }

    fun show(v: View) {
        contentView.measure(
            View.MeasureSpec.UNSPECIFIED,
            View.MeasureSpec.UNSPECIFIED
        )
        val xOffset: Int = QMUIDisplayHelper.dpToPx(-125)
        val yOffset: Int = 0
        val gravity: Int = Gravity.NO_GRAVITY
        showAsDropDown(v, gravity, xOffset, yOffset)
        update()

        // The dismiss is scheduled on the content view, so it runs five seconds after each show
        // even if the popup was already closed.
        contentView.postDelayed({
            dismiss()
        },5000)
    }

    /**
     * 解决7.0以后 适配问题 不显示
     */
    override fun showAsDropDown(anchorView: View, gravity: Int, xoff: Int, yoff: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val location = IntArray(2)
            anchorView.getLocationOnScreen(location)

            // With height WRAP_CONTENT (-2), as set in init, neither condition holds and the
            // height is left unchanged.
            val thisHeight = height
            // 判断是弹窗高度是否是满屏，或者弹窗高度是否>= 屏幕高度
            if (thisHeight == ViewGroup.LayoutParams.MATCH_PARENT || QMUIDisplayHelper.getScreenHeight(
                    anchorView.context
                ) <= thisHeight
            ) {
                val windowHeight = QMUIDisplayHelper.getScreenHeight(anchorView.context) - location[1] - height

                // 设置弹窗高度
                setHeight(windowHeight)
            }
            super.showAsDropDown(anchorView, xoff, yoff, gravity)
            super.update()
        } else {
            super.showAsDropDown(anchorView, xoff, yoff, gravity)
            super.update()
        }
    }
}
