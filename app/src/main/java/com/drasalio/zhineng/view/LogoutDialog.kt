/*
 * Confirms account deletion with a non-cancelable dialog that reuses the splash layout and
 * overrides its title, body and button texts.
 */
package com.drasalio.zhineng.view

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.WindowManager
import com.drasalio.zhineng.databinding.DialogSplashBinding

class LogoutDialog(context: Context, onOkCallback:()->Unit) : Dialog(context) {
    init {
        val binding = DialogSplashBinding.inflate(
            layoutInflater
        )
        window?.let { window ->
            window.setBackgroundDrawable(ColorDrawable())
            val windowParams = window.attributes
            window.decorView.setPadding(0, 0, 0, 0)
            window.setDimAmount(0.9f)
            windowParams.width = WindowManager.LayoutParams.MATCH_PARENT
            window.attributes = windowParams
        }
        binding.tvTitle.text = "注销账号提示"
        binding.tvContent.text = "注销帐号是不可恢复的操作，操作之前，请确认与帐号相关的内容均已进行妥善处理。\n自成功提交注销申请日起，15天内你可以登录你的帐号即可取消本次注销申请，恢复正常使用。"
        setContentView(binding.root)
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        // Labels are swapped against the button ids: btnOk now means backing out and only closes,
        // while btnCancel is the confirm action.
        binding.btnOk.text="我再想想"
        binding.btnCancel.text="确定"
        binding.btnOk.setOnClickListener {
            dismiss()
        }
        binding.btnCancel.setOnClickListener {
            dismiss()
            // Callback runs after dismiss, so the dialog is already closing when the deletion flow
            // starts.
            onOkCallback()
        }
    }
}
