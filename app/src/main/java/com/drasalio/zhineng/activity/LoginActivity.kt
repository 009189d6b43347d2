/*
 * Logs in with a phone number and SMS code, reusing the bind-phone layout and view model. getCode
 * checks the number, requests a code and starts a 60-second countdown on success, or re-enables
 * the button on failure. The commit button checks both fields, then requires the agreement
 * checkbox, showing a policy dialog that ticks it on accept. login() sends the code login, stores
 * a non-null result through UserManager and closes the screen. The countdown is cancelled in
 * onDestroy so it cannot touch the views afterwards.
 */
package com.drasalio.zhineng.activity

import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import com.drasalio.zhineng.base.BaseActivity
import com.drasalio.zhineng.databinding.ActivityBindPhoneBinding
import com.drasalio.zhineng.utils.Global
import com.drasalio.zhineng.utils.ToastUtil
import com.drasalio.zhineng.utils.UserManager
import com.drasalio.zhineng.view.LoginPolicyDialog
import com.drasalio.zhineng.viewmodel.BindPhoneViewModel
import com.szcck.loveknow.utils.ExtendUtils
import org.koin.androidx.viewmodel.ext.android.viewModel

class LoginActivity: BaseActivity<ActivityBindPhoneBinding>() {

    val viewModel: BindPhoneViewModel by viewModel()

    /**
     * Runs for 60 s in 1 s ticks. Each tick shows the whole seconds left, for example 59999 ms
     * gives 59. onFinish restores the label and enables the button again.
     */
    private val countDownTimer = object: CountDownTimer(60000, 1000) {
        override fun onTick(millisUntilFinished: Long) {
            binding.btnGetCode.isEnabled = false
            binding.btnGetCode.text = String.format("重新获取(%d)", millisUntilFinished / 1000)
        }

        override fun onFinish() {
            binding.btnGetCode.text = "获取验证码"
            binding.btnGetCode.isEnabled = true
        }
    }

    override fun viewInflater(inflater: LayoutInflater): ActivityBindPhoneBinding {
        return ActivityBindPhoneBinding.inflate(inflater)
    }

    override fun initView(savedInstanceState: Bundle?) {
        // The shared layout is adapted here: the agreement checkbox is shown and the titles and
        // button text are changed for login.
        binding.checkbox.visibility = View.VISIBLE
        binding.tvTitle.text = "手机号码登录"
        binding.tvTitle2.text = "手机号码登录"
        binding.btnCommit.text = "登录"

        val s = "我已阅读并同意《用户协议》和《隐私政策》"
        val sp = SpannableString(s)
        val clickUserAgreement = object : ClickableSpan() {
            override fun onClick(widget: View) {
                WebActivity.toThis(this@LoginActivity, "https://agreement.example/user.html", "用户协议")
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.isUnderlineText = false
                ds.color = Color.parseColor("#FF5B7AFD")
            }
        }
        // The span runs from the first opening bracket to just past the first closing bracket,
        // because the end index is exclusive, so it covers the first bracketed title.
        sp.setSpan(clickUserAgreement, s.indexOf("《"), s.indexOf("》") + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        val clickPrivacyPolicy = object : ClickableSpan() {
            override fun onClick(widget: View) {
                WebActivity.toThis(this@LoginActivity, Global.PRIVACY_POLICY_URL, "隐私政策")
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.isUnderlineText = false
                ds.color = Color.parseColor("#FF5B7AFD")
            }
        }
        // The last-bracket indexes select the second bracketed title, so the two spans do not
        // overlap.
        sp.setSpan(clickPrivacyPolicy, s.indexOfLast{ it == '《'}, s.indexOfLast{ it=='》'} + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        binding.checkbox.text = sp
        // The ClickableSpans only receive taps with LinkMovementMethod; a transparent highlight
        // hides the press tint.
        binding.checkbox.movementMethod = LinkMovementMethod.getInstance()
        binding.checkbox.highlightColor = Color.TRANSPARENT

        binding.btnGetCode.setOnClickListener {
            // The button is disabled at once to block repeated requests. getCode re-enables it on
            // an invalid number or a failed request; otherwise the countdown does.
            binding.btnGetCode.isEnabled = false
            getCode()
        }
        binding.btnCommit.setOnClickListener {
            // Inputs are validated before the agreement is checked, so the policy dialog only
            // appears for otherwise complete input.
            if (!ExtendUtils.isPhone(binding.etPhone.text.toString()) || binding.etCode.text.isNullOrEmpty()) {
                ToastUtil.show(this, "请输入正确的手机号或验证码")
                return@setOnClickListener
            }
            if (binding.checkbox.isChecked) {
                login()
            } else {
                LoginPolicyDialog(this) {
                    binding.checkbox.isChecked = true
                    login()
                }.show()
            }
        }
    }

    internal fun login() {
        viewModel.codeLogin(binding.etPhone.text.toString(), binding.etCode.text.toString()) {
            // A null result is ignored, so the screen stays open and nothing is stored.
            it?.let { loginEntity ->
                ToastUtil.show(this, "登录成功")
                UserManager.login(loginEntity)
                finish()
            }
        }
    }

    private fun getCode() {
        if (!ExtendUtils.isPhone(binding.etPhone.text.toString())) {
            ToastUtil.show(this, "请输入正确的手机号")
            binding.btnGetCode.isEnabled = true
            return
        }
        viewModel.getLoginCode(binding.etPhone.text.toString(), {
            ToastUtil.show(this, "验证码发送成功")
            countDownTimer.start()
        }, {
            ToastUtil.show(this, it)
            binding.btnGetCode.isEnabled = true
        })
    }

    /**
     * The timer is cancelled first so that no tick or finish runs against the binding of a
     * destroyed activity.
     */
    override fun onDestroy() {
        countDownTimer.cancel()
        super.onDestroy()
    }
}
