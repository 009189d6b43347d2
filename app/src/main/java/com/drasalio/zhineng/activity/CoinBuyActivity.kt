/*
 * Coin top-up screen that shows the user's balance, nickname and avatar, lists coin packages, and
 * lets the user pick a package and a payment method. Tapping buy asks CoinViewModel for an order,
 * and its observer starts WeChat pay or Alipay depending on currentType. An Alipay success calls
 * paySuccess directly. A WeChat result comes back through onNewIntent with payResult 1. paySuccess
 * refreshes the user data, shows the new balance and closes the screen.
 */
package com.drasalio.zhineng.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View

import com.bumptech.glide.Glide
import com.drasalio.zhineng.R
import com.drasalio.zhineng.adapter.CoinBuyListAdapter
import com.drasalio.zhineng.base.BaseActivity
import com.drasalio.zhineng.databinding.ActivityCoinBuyBinding
import com.drasalio.zhineng.utils.OtherUtils
import com.drasalio.zhineng.utils.ToastUtil
import com.drasalio.zhineng.utils.UserManager
import com.drasalio.zhineng.viewmodel.CoinViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

class CoinBuyActivity : BaseActivity<ActivityCoinBuyBinding>() {
    val viewModel: CoinViewModel by viewModel()
    /**
     * Package id passed to coinPay; set to the first package whenever the list loads and replaced
     * on item taps, and still 0 if buy is tapped before the list arrives.
     */
    var currentId = 0
    /**
     * 1 means the WeChat radio button is checked, 2 means any other choice; it is read when the
     * order arrives, not when buy is tapped.
     */
    private var currentType = 1
    @SuppressLint("SetTextI18n")
    override fun initView(savedInstanceState: Bundle?) {
        binding.tvCoin.text = UserManager.currentUser?.user?.coin.toString()
        viewModel.coinListData.observe(this) {
            currentId = it[0].id
            val list = it.toMutableList()
            val adapter = CoinBuyListAdapter(list)
            // The listener indexes the same loaded list, so a tap at position 2 selects the third
            // package's id.
            adapter.setOnItemClickListener { _, _, position ->
                currentId = it[position].id
            }
            binding.rlvList.adapter = adapter
        }
        binding.radioGroup.setOnCheckedChangeListener { _, i ->
            if (i == R.id.rb_wechat) {
                currentType = 1
            } else {
                currentType = 2
            }
        }

        viewModel.getCoinList()
        UserManager.currentUser?.user?.let {
            binding.tvNickname.text = it.name
            Glide.with(this)
                .load(it.avatar)
                .placeholder(R.drawable.ic_avatar)
                .into(binding.ivAvatar)
        }
        binding.btnLog.setOnClickListener {
            startActivity(Intent(this, CoinLogActivity::class.java))
        }
        viewModel.orderBean.observe(this) {
            // WeChat takes the order's pay field and Alipay takes its res field.
            if (currentType == 1) {
                OtherUtils.wxPay(it.pay, true)
            } else {
                OtherUtils.aliPay(this, it.res, { _, _ -> paySuccess() })
            }
        }
        binding.btnBuy.setOnClickListener {
            viewModel.coinPay(currentId, currentType)
        }
        val spannable = SpannableString("点击立即支付即表示同意《金币充值协议》")
        val span = object : ClickableSpan() {
            override fun onClick(widget: View) {
                WebActivity.toThis(
                    this@CoinBuyActivity,
                    "https://vendor.example/paint-recharge-agreement.html",
                    "金币充值协议"
                )
            }

            override fun updateDrawState(ds: TextPaint) {
                // 去掉下划线并设置文字颜色
                ds.isUnderlineText = false
                ds.color = Color.parseColor("#FFA1A1A1")
            }

        }
        // The link covers 《金币充值协议》: start is 11, 》 is at 18, and because setSpan's end is
        // exclusive, end + 1 = 19 includes the closing bracket.
        val start = "点击立即支付即表示同意《金币充值协议》".indexOf("《")

        // 找到》的位置
        val end = "点击立即支付即表示同意《金币充值协议》".indexOfFirst { it == '》' }

        // 将ClickableSpan设置到《》所包含的范围
        spannable.setSpan(span, start, end + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        // 将SpannableString设置到TextView中
        binding.tvTip.text = spannable

        // 激活TextView的链接点击事件
        binding.tvTip.movementMethod = LinkMovementMethod.getInstance()
        // 移除点击时的背景色效果
        binding.tvTip.highlightColor = Color.TRANSPARENT
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // A null intent or a missing extra (default 0) does not count as success.
        if (intent?.getIntExtra("payResult", 0) == 1) {
            paySuccess()
        }
    }

    /**
     * The observer is registered before getUserData so the refreshed coin value is caught, then
     * the balance is shown and the screen closes.
     */
    fun paySuccess() {
        //获取更新信息
        userViewModel.updateUserData.observe(this) {
            binding.tvCoin.text = it.coin.toString()
            ToastUtil.show(this, "充值成功")
            finish()
        }
        userViewModel.getUserData()

    }

    override fun viewInflater(inflater: LayoutInflater): ActivityCoinBuyBinding {
        return ActivityCoinBuyBinding.inflate(inflater)
    }

}
