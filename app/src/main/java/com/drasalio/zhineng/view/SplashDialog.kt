/*
 * Shows a consent dialog that cannot be cancelled, with two tappable spans in its body text that
 * open web pages in WebActivity. Everything is set up in init: the window, then the content view,
 * then the spans and the button listeners. Accepting stores a flag through MMKVUtil.setGuide,
 * dismisses the dialog and runs onOkCallback. Declining dismisses the dialog and ends the process.
 */
package com.drasalio.zhineng.view

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import com.drasalio.zhineng.activity.WebActivity
import com.drasalio.zhineng.databinding.DialogSplashBinding
import com.drasalio.zhineng.utils.MMKVUtil
import kotlin.system.exitProcess

class SplashDialog(context: Context, onOkCallback: () -> Unit) : Dialog(context) {

    /**
     * Inflated while the object is built, so init can use it straight away.
     */
    private val binding = DialogSplashBinding.inflate(layoutInflater)

    init {
        window?.let { window ->
            window.setBackgroundDrawable(ColorDrawable())
            // The block edits the window's LayoutParams and then assigns them back, which is what
            // makes the new width take effect.
            window.attributes.run {
                window.decorView.setPadding(0, 0, 0, 0)
                window.setDimAmount(0.9f)
                width = ViewGroup.LayoutParams.MATCH_PARENT
                window.attributes = this
            }
        }
        super.setContentView(binding.root)
        // With both cancel paths turned off, the two buttons are the only way to close the dialog.
        super.setCancelable(false)
        super.setCanceledOnTouchOutside(false)

        val content = "欢迎使用创作秀，为了更好地保护您的隐私和个人信息安全，我们根据国家法律法规拟定了《用户协议》和《隐私政策》，请您在使用前仔细阅读并同意。"
        val spannable = SpannableString(content)
        // The first 《…》 pair links to the user agreement, the last one to the privacy policy.
        val userAgreementSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                WebActivity.toThis(context, "https://docs.example/user.html", "用户协议")
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.isUnderlineText = false
                ds.color = Color.parseColor("#FF5B7AFD")
            }
        }
        // The end index is exclusive, so the +1 keeps the closing 》 inside the span. A pair at
        // i..j covers characters i through j.
        spannable.setSpan(
            userAgreementSpan, content.indexOf("《"),
            content.indexOf("》") + 1,
            SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        val privacySpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                WebActivity.toThis(context, "https://docs.example/privacy.html", "隐私政策")
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.isUnderlineText = false
                ds.color = Color.parseColor("#FF5B7AFD")
            }
        }
        spannable.setSpan(
            privacySpan,
            content.lastIndexOf("《"),
            content.lastIndexOf("》") + 1,
            SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        binding.tvContent.text = spannable
        // ClickableSpan.onClick only fires when the TextView has LinkMovementMethod.
        binding.tvContent.movementMethod = LinkMovementMethod.getInstance()
        // Stops a coloured highlight box appearing over a span while it is pressed.
        binding.tvContent.highlightColor = Color.TRANSPARENT

        binding.btnOk.setOnClickListener {
            // The flag is saved before the callback runs, so it is already stored when
            // onOkCallback acts on it.
            MMKVUtil.setGuide()
            dismiss()
            onOkCallback()
        }
        binding.btnCancel.setOnClickListener {
            dismiss()
            // Ends the whole process with status 0, so nothing runs after this call.
            exitProcess(0)
        }
    }
}
