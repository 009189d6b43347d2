/*
 * Shows a non-cancelable agreement prompt whose text carries two tappable spans that open web
 * pages through WebActivity. Its OK button runs the caller's callback before closing. All setup
 * happens in the constructor: it inflates the binding, restyles the window, then builds the spans
 * and attaches them to tvContent.
 */
package com.drasalio.zhineng.view

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.view.WindowManager
import com.drasalio.zhineng.activity.WebActivity
import com.drasalio.zhineng.databinding.DialogSplashBinding

class LoginPolicyDialog(context: Context, onOkCallback:()->Unit) : Dialog(context) {
    init {
        val binding = DialogSplashBinding.inflate(
            layoutInflater
        )
        // A default ColorDrawable is transparent and replaces the dialog frame; zero decor padding
        // plus MATCH_PARENT width lets the content span the screen, and reassigning attributes
        // applies the change.
        window?.let { window ->
            window.setBackgroundDrawable(ColorDrawable())
            val windowParams = window.attributes
            window.decorView.setPadding(0, 0, 0, 0)
            window.setDimAmount(0.9f)
            windowParams.width = WindowManager.LayoutParams.MATCH_PARENT
            window.attributes = windowParams
        }
        setContentView(binding.root)
        // Back key and outside touches are both ignored, so only the two buttons close the dialog.
        setCancelable(false)
        setCanceledOnTouchOutside(false)

        val clickText = "我已阅读并同意《用户协议》和《隐私政策》"
        val spannableString = SpannableString(clickText)

        val userSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                WebActivity.toThis(context, "https://docs.example/user.html","用户协议")
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.isUnderlineText = false // 去除下划线
                ds.color = Color.parseColor("#FF5B7AFD") // 设置链接颜色
            }
        }
        // Span range comes from the first 《 and the first 》: in this 20-character text that is 7
        // to 13, covering 《用户协议》; if either bracket were removed, an index of -1 would reach
        // setSpan and it would throw.
        spannableString.setSpan( userSpan, clickText.indexOf("《"), clickText.indexOfFirst{it=='》'} + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        val policySpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                WebActivity.toThis(context, "https://docs.example/privacy.html","隐私政策")
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.isUnderlineText = false // 去除下划线
                ds.color = Color.parseColor("#FF5B7AFD") // 设置链接颜色
            }
        }
        // Searching for the last brackets gives 14 to 20, the second title up to the end of the
        // text.
        spannableString.setSpan( policySpan, clickText.indexOfLast { it == '《' }, clickText.indexOfLast { it == '》' } + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        binding.tvContent.text=spannableString
        // Without LinkMovementMethod the spans never receive clicks; the transparent highlight
        // hides the tint shown on press.
        binding.tvContent.movementMethod= LinkMovementMethod.getInstance()
        binding.tvContent.highlightColor = Color.TRANSPARENT

        binding.btnOk.setOnClickListener {
            onOkCallback()
            dismiss()
        }
        binding.btnCancel.setOnClickListener {
            dismiss()
        }
    }
}
