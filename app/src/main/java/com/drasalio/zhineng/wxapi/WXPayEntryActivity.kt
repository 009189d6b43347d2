/*
 * Receives WeChat SDK callbacks for share and payment results: onCreate and onNewIntent pass the
 * incoming intent to IWXAPI.handleIntent, which calls back into onResp. A share response shows a
 * toast and closes the screen. A payment response opens either CoinBuyActivity or
 * PurchaseCenterActivity, chosen by OtherUtils.isCoin(), and then closes this activity without a
 * transition animation.
 */
package com.drasalio.zhineng.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Window

import com.drasalio.zhineng.activity.CoinBuyActivity
import com.drasalio.zhineng.activity.PurchaseCenterActivity
import com.drasalio.zhineng.utils.OtherUtils
import com.drasalio.zhineng.utils.ToastUtil
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class WXPayEntryActivity : Activity(), IWXAPIEventHandler {

    var api: IWXAPI? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must run before super.onCreate and before any content is set, because window features
        // cannot be requested afterwards.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        api = WXAPIFactory.createWXAPI(this, "WECHAT_APP_ID", false)
        // A malformed intent is only logged, so the activity does not crash.
        try {
            val intent = intent
            api?.handleIntent(intent, this)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replacing the stored intent keeps getIntent() consistent with the response being handled
        // when the activity is reused.
        setIntent(intent)
        api?.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq) {}

    override fun onResp(resp: BaseResp) {
        if (resp.type == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {//分享回调
            ToastUtil.show(this, "分享成功")
            finish()
            overridePendingTransition(0, 0)
            return
        }
        //微信支付
        val intent = Intent(this, if (OtherUtils.isCoin()) CoinBuyActivity::class.java else PurchaseCenterActivity::class.java)
        // Stays empty only on success, so the toast below appears only for failures.
        val result: String
        if (resp.errCode == 0) {
            // Only success adds payResult=1; on failure the same activity opens with no extra.
            intent.putExtra("payResult", 1)
            overridePendingTransition(0, 0)
            startActivity(intent)
            result = ""
        } else {
            // For example, errCode -3 matches no branch and yields the unknown-error text ending
            // in ":-3", while -2 gets the cancel text with no code appended.
            result = when (resp.errCode) {
                -2 -> "取消支付"
                -4 -> "支付失败，请联系客服:" + resp.errCode
                -5 -> "支付失败，请联系客服:" + resp.errCode
                else -> "未知错误，请稍后重试:" + resp.errCode
            }
            overridePendingTransition(0, 0)
            startActivity(intent)
        }

        if (result.isNotEmpty()) {
            ToastUtil.show(this, result)
        }
        finish()
        overridePendingTransition(0, 0)
    }
}
