package com.drasalio.zhineng.view

import android.app.Dialog
import android.os.CountDownTimer
import com.drasalio.zhineng.databinding.DialogBuyBackBinding

/** Counts the buy-back offer down on the dialog (mm:ss) and closes the dialog when it runs out. */
class BuyBackTimer(val binding: DialogBuyBackBinding, val dialog: Dialog) :
    CountDownTimer(10 * 60 * 1000L, 1000L) {

    override fun onTick(millisUntilFinished: Long) {
        val seconds = millisUntilFinished / 1000
        binding.tvTime.text = "%02d:%02d".format(seconds / 60, seconds % 60)
    }

    override fun onFinish() {
        dialog.dismiss()
    }
}
