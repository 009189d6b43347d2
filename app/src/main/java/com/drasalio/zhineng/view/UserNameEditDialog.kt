/*
 * Shows a dialog for editing a user name, with its own input style. Each show(text) call inflates
 * a fresh layout, fills in the text and rebinds the listeners. It then shows the keyboard with the
 * cursor at the end of the text. OK refuses blank input with a toast. Otherwise it dismisses and
 * passes the entered text to the action set through setOnAgreeAction.
 */
package com.drasalio.zhineng.view

import android.app.AlertDialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.ViewGroup
import android.widget.FrameLayout
import com.drasalio.zhineng.R
import com.drasalio.zhineng.databinding.DialogUsernameEditBinding
import com.drasalio.zhineng.utils.ToastUtil
import com.qmuiteam.qmui.util.QMUIKeyboardHelper

class UserNameEditDialog(context: Context) : AlertDialog(context, R.style.SoftInputDialog) {
    /**
     * Stays null until setOnAgreeAction is called, so a valid OK then only dismisses the dialog.
     */
    private var onAgree: ((String) -> Unit)? = null

    /**
     * Each call builds a fresh layout and prefills it with text. setView only takes effect before
     * the first show, so a later show swaps the new layout into the dialog's custom panel.
     */
    fun show(text: String) {
        val binding = DialogUsernameEditBinding.inflate(layoutInflater)
        super.setView(binding.root)
        findViewById<FrameLayout>(android.R.id.custom)?.apply { removeAllViews(); addView(binding.root) }
        window?.setBackgroundDrawable(ColorDrawable())
        window?.setDimAmount(0.9f)
        window?.decorView?.layoutParams?.apply {
            height = ViewGroup.LayoutParams.WRAP_CONTENT
            width = ViewGroup.LayoutParams.WRAP_CONTENT
        }
        binding.tvContent.setText(text)
        super.setCancelable(false)
        super.setCanceledOnTouchOutside(false)
        binding.btnOk.setOnClickListener {
            // Trimming means input made only of spaces is rejected as well.
            if (binding.tvContent.text.toString().trim().isEmpty()) {
                ToastUtil.show(context, "用户名不可为空")
                return@setOnClickListener
            }
            dismiss()
            // The callback gets the untrimmed text, so a name such as " a " arrives with its
            // spaces.
            onAgree?.invoke(binding.tvContent.text.toString())
        }
        binding.btnCancel.setOnClickListener {
            dismiss()
        }
        // Each show replaces this listener, so it always refers to the binding from the current
        // call.
        setOnShowListener {
            // 500 is passed to the helper as the delay before the keyboard opens.
            QMUIKeyboardHelper.showKeyboard(binding.tvContent, 500)
            binding.tvContent.setSelection(binding.tvContent.text.length)
        }
        super.show()
    }

    fun setOnAgreeAction(onAgree: (String) -> Unit): UserNameEditDialog {
        this.onAgree = onAgree
        return this
    }
}
