/*
 * Builds a 300dp-wide modal dialog that starts a BuyBackTimer on creation and reports the user's
 * choice through onClickAction: true for the buy button, false for close. The timer is cancelled
 * whenever the dialog is dismissed, whichever path leads there.
 */
package com.drasalio.zhineng.view

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.CountDownTimer
import com.drasalio.zhineng.databinding.DialogBuyBackBinding
import com.qmuiteam.qmui.util.QMUIDisplayHelper

class BuyBackDialog(
    context: Context,
    val onClickAction: (isAdd: Boolean) -> Unit
) : Dialog(context) {

    /**
     * This is assigned in init before the dismiss listener is registered, so the lateinit is
     * always set when that listener reads it.
     */
    lateinit var downTimer: CountDownTimer

    init {
        val binding = DialogBuyBackBinding.inflate(layoutInflater)
        window?.let {
            it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            val params = it.attributes
            it.setDimAmount(0.9f)  //设置昏暗度
            it.decorView.setPadding(0, 0, 0, 0)
            //去除dialog默认内边距
            params.width = QMUIDisplayHelper.dpToPx(300)
            it.setAttributes(params)
        }
        downTimer = BuyBackTimer(binding, this)
        downTimer.start()
        setContentView(binding.root)

        setCancelable(false)
        setCanceledOnTouchOutside(false)

        setOnDismissListener {
            downTimer.cancel()
        }
        binding.btnBuy.setOnClickListener {
            onClickAction.invoke(true)
            dismiss()
        }
        binding.tvClose.setOnClickListener {
            onClickAction.invoke(false)
            dismiss()
        }
    }
}
