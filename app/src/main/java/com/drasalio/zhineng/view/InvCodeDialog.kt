/*
 * Shows a modal invite-code dialog 220dp tall and prefills the input from the clipboard when the
 * copied text looks like a code. The entered text goes to confirmClickListener only when it is not
 * blank.
 */
package com.drasalio.zhineng.view

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import com.drasalio.zhineng.databinding.DialogInvCodeBinding
import com.drasalio.zhineng.utils.ClipboardUtil
import com.drasalio.zhineng.utils.ToastUtil
import com.qmuiteam.qmui.util.QMUIDisplayHelper
import java.util.Locale

class InvCodeDialog(
    context: Context,
    confirmClickListener: (code: String) -> Unit
) : Dialog(context) {
    init {
        val binding = DialogInvCodeBinding.inflate(layoutInflater)
        window?.let {
            it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            val params = it.attributes

            it.decorView.setPadding(0, 0, 0, 0)
            //去除dialog默认内边距
            it.setDimAmount(0.9f)  //设置昏暗度
            params.height = QMUIDisplayHelper.dpToPx(220)
            it.setAttributes(params)
        }
        setContentView(binding.root)
        setCancelable(false)
        setCanceledOnTouchOutside(false)

        // Prefill rule: the text must be non-empty, start with v in either case, and be exactly 7
        // characters long. For example, "V1A2B3C" is filled in, but "V12345" (6 characters) is
        // not.
        val code = ClipboardUtil.getClipboardText(context)
        if (!code.isNullOrEmpty() && code.lowercase(Locale.getDefault())
                .startsWith("v") && code.length == 7
        ) {
            binding.etCode.setText(code)
        }

        binding.btnCancel.setOnClickListener {
            dismiss()
        }
        binding.btnOk.setOnClickListener {
            // Blank or whitespace-only input shows a toast and keeps the dialog open; otherwise
            // the untrimmed field text is passed on.
            if (binding.etCode.text.trim().isEmpty()) {
                ToastUtil.show(context, "请输入邀请码")
            } else {
                confirmClickListener.invoke(binding.etCode.text.toString())
                dismiss()
            }
        }
    }
}
