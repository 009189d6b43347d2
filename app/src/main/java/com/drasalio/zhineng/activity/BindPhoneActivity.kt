/*
 * Binds a phone number to the account using an SMS verification code. The code button checks the
 * number, asks BindPhoneViewModel to send a code, and on success starts a 60-second countdown that
 * keeps the button disabled. Commit checks the number and that a code was typed, then calls
 * bindPhone and closes the screen on success. The countdown timer is shared by the click handler
 * and onDestroy, which cancels it.
 */
package com.drasalio.zhineng.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater

import com.drasalio.zhineng.base.BaseActivity
import com.drasalio.zhineng.databinding.ActivityBindPhoneBinding
import com.drasalio.zhineng.utils.ToastUtil
import com.drasalio.zhineng.viewmodel.BindPhoneViewModel
import com.szcck.loveknow.utils.ExtendUtils
import org.koin.androidx.viewmodel.ext.android.viewModel

class BindPhoneActivity : BaseActivity<ActivityBindPhoneBinding>() {

    val viewModel: BindPhoneViewModel by viewModel()


    /**
     * Runs for 60000 ms and ticks every 1000 ms; integer division shows whole seconds, so 59400 ms
     * left shows 59.
     */
    private val countDownTimer = object : CountDownTimer(60000, 1000) {
        @SuppressLint("SetTextI18n")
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
        binding.btnGetCode.setOnClickListener {
            // Disabled before the request so repeated taps cannot send several codes; an invalid
            // number, the failure callback or the countdown's finish enables it again.
            binding.btnGetCode.isEnabled = false
            getCode()
        }
        binding.btnCommit.setOnClickListener {
            // The code is only checked for being non-empty here, while the number must pass
            // ExtendUtils.isPhone.
            if (ExtendUtils.isPhone(binding.etPhone.text.toString()) && !binding.etCode.text.isNullOrEmpty()) {
                viewModel.bindPhone(
                    binding.etPhone.text.toString(),
                    binding.etCode.text.toString(),
                    { finish() }
                )
            } else {
                ToastUtil.show(this, "请输入正确的手机号或验证码")
            }
        }
    }


    private fun getCode() {
        if (!ExtendUtils.isPhone(binding.etPhone.text.toString())) {
            ToastUtil.show(this, "请输入正确的手机号")
            binding.btnGetCode.isEnabled = true
            return
        }
        // On success the button stays disabled because the countdown now owns it; on failure the
        // message comes from the view model's callback.
        viewModel.getCode(binding.etPhone.text.toString(), { _ ->
            ToastUtil.show(this, "验证码发送成功")
            countDownTimer.start()
        }, { s ->
            ToastUtil.show(this, s)
            binding.btnGetCode.isEnabled = true
        })
    }

    override fun onDestroy() {
        // Cancelled before super so a pending tick or finish does not write to the views of a
        // destroyed activity.
        countDownTimer.cancel()
        super.onDestroy()
    }
}
