/*
 * Shows a modal, non-cancelable dialog with three exits: close, open the purchase screen, or load
 * a reward ad. Every button dismisses the dialog after its action.
 */
package com.drasalio.zhineng.view

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.WindowManager
import com.drasalio.zhineng.activity.PurchaseCenterActivity
import com.drasalio.zhineng.databinding.DialogAdBinding
import com.drasalio.zhineng.utils.AdUtils

class AdDialog(context: Activity) : Dialog(context) {
    init {
        val binding = DialogAdBinding.inflate(layoutInflater)

        // A transparent window background and zero decor padding let the layout's own shape show
        // without the default dialog frame, and the width wraps the content.
        window?.let {
            it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            val params = it.attributes
            it.setDimAmount(0.9f)  //设置昏暗度
            it.decorView.setPadding(0, 0, 0, 0)
            //去除dialog默认内边距
            params.width = WindowManager.LayoutParams.WRAP_CONTENT
            it.setAttributes(params)
        }
        setContentView(binding.root)
        setCancelable(false)
        setCanceledOnTouchOutside(false)

        binding.closeBtn.setOnClickListener {
            dismiss()
        }
        binding.btnBuy.setOnClickListener {
            PurchaseCenterActivity.toThis(context)
            dismiss()
        }
        binding.btnAd.setOnClickListener {
            // The empty lambda means nothing here reacts to the ad's result.
            AdUtils.loadRewardAd(context) { }
            dismiss()
        }
    }
}
