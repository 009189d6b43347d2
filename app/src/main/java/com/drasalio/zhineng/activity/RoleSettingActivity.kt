/*
 * Shows one role's avatar, name and use count, and lets the user change two chat settings with
 * sliders, clear the role's chat record after a confirm dialog, or open a share dialog. The
 * MyRoleBean read from the launching intent is the only state the screen shares. Both slider
 * listeners write their value into that bean when the finger lifts, then hand the whole bean to
 * the view model's updateMyRoleSetting. So each drag saves once, on release, not on every step.
 */
package com.drasalio.zhineng.activity

import android.os.Bundle
import android.view.LayoutInflater
import com.bumptech.glide.Glide
import com.drasalio.zhineng.base.BaseActivity
import com.drasalio.zhineng.databinding.ActivityRoleSettingBinding
import com.drasalio.zhineng.entity.MyRoleBean
import com.drasalio.zhineng.view.RoleShareDialog
import com.drasalio.zhineng.view.TipDialog
import com.drasalio.zhineng.viewmodel.RoleViewModel
import com.google.android.material.slider.Slider
import org.koin.androidx.viewmodel.ext.android.viewModel

class RoleSettingActivity : BaseActivity<ActivityRoleSettingBinding>() {

    private val viewModel by viewModel<RoleViewModel>()

    /**
     * The screen needs a MyRoleBean under the "role" extra; without one, the first access throws
     * here, during initView.
     */
    private val myRoleBean by lazy { intent.getParcelableExtra<MyRoleBean>("role")!! }

    override fun viewInflater(inflater: LayoutInflater): ActivityRoleSettingBinding {
        return ActivityRoleSettingBinding.inflate(inflater)
    }

    override fun initView(savedInstanceState: Bundle?) {
        Glide.with(this).load(myRoleBean.getOpenaiRole?.img).into(binding.ivAvatar)
        binding.tvName.text = myRoleBean.getOpenaiRole?.roleName
        binding.tvUseNum.text = myRoleBean.getOpenaiRole?.addPersonNum?.toString() ?: ""
        // A stored talkNumber below 1 still puts the slider at 1, so a bean with 0 shows the
        // slider at 1.
        binding.slideMsgCount.value = if (myRoleBean.talkNumber < 1) 1F else myRoleBean.talkNumber.toFloat()
        binding.slideAssociate.value = myRoleBean.associateAbility
        binding.tvMsgCount.text = "连续对话个数：" + myRoleBean.talkNumber + "个"

        binding.clearBtn.setOnClickListener {
            TipDialog(this) {
                viewModel.clearRoleChatRecord(myRoleBean)
            }.show()
        }
        binding.shareBtn.setOnClickListener {
            // Sharing requires getOpenaiRole to be non-null; a null role throws on this tap.
            RoleShareDialog(this@RoleSettingActivity, myRoleBean.getOpenaiRole!!).show()
        }

        binding.slideAssociate.addOnSliderTouchListener(object : Slider.OnSliderTouchListener{
            override fun onStartTrackingTouch(slider: Slider) {
            }

            // Saving happens only when the drag ends, so one drag sends one update with the final
            // value.
            override fun onStopTrackingTouch(slider: Slider) {
                myRoleBean.associateAbility = slider.value
                viewModel.updateMyRoleSetting(myRoleBean)
            }

        })
        binding.slideMsgCount.addOnSliderTouchListener(object : Slider.OnSliderTouchListener{
            override fun onStartTrackingTouch(slider: Slider) {
            }

            override fun onStopTrackingTouch(slider: Slider) {
                binding.tvMsgCount.text = "连续对话个数：" + slider.value.toInt() + "个"
                // toInt drops any fraction, so a slider value of 3.7 is stored and shown as 3.
                myRoleBean.talkNumber = slider.value.toInt()
                viewModel.updateMyRoleSetting(myRoleBean)
            }
        })
    }
}
