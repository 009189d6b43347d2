/*
 * Shows a confirmation dialog that cannot be cancelled and reuses the splash layout, replacing its
 * title, body and button texts. The body defaults to a warning about clearing conversations. OK
 * runs onOkCallback and then dismisses; Cancel only dismisses.
 */
package com.drasalio.zhineng.view

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.ViewGroup
import com.drasalio.zhineng.databinding.DialogSplashBinding

class TipDialog(
    context: Context,
    text: String = "将清空所有对话中的内容，请谨慎操作无法恢复。",
    onOkCallback: () -> Unit
) : Dialog(context) {

    private val binding = DialogSplashBinding.inflate(layoutInflater)

    init {
        window?.let { window ->
            window.setBackgroundDrawable(ColorDrawable())
            // The changed width only applies because the attributes are assigned back to the
            // window.
            window.attributes.run {
                window.decorView.setPadding(0, 0, 0, 0)
                window.setDimAmount(0.9f)
                width = ViewGroup.LayoutParams.MATCH_PARENT
                window.attributes = this
            }
        }
        super.setContentView(binding.root)
        super.setCancelable(false)
        super.setCanceledOnTouchOutside(false)

        // These labels replace the splash layout's texts, and the body is set without any
        // clickable spans.
        binding.tvTitle.text = "提示"
        binding.tvContent.text = text
        binding.btnOk.text = "确定"
        binding.btnCancel.text = "取消"

        binding.btnOk.setOnClickListener {
            onOkCallback()
            dismiss()
        }
        binding.btnCancel.setOnClickListener {
            dismiss()
        }
    }
}
