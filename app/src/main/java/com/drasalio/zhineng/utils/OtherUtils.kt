package com.drasalio.zhineng.utils

import android.content.Intent
import android.graphics.Bitmap
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.alipay.sdk.app.PayTask
import com.drasalio.zhineng.App
import com.drasalio.zhineng.R
import com.drasalio.zhineng.entity.WxPayBean
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object OtherUtils {
    // ---- WeChat service and sharing ----
    /** The app's id on the WeChat open platform (WXPayEntryActivity uses the same). */
    const val WX_APP_ID = "WECHAT_APP_ID"
    private const val WX_CORP_ID = "WECHAT_CORP_ID"
    private const val WX_SERVICE_URL = "https://work.weixin.qq.com/kfid/WECHAT_SERVICE_ID"

    /** The WeChat SDK's handle, registered under [WX_APP_ID]. */
    val wxApi: IWXAPI by lazy {
        WXAPIFactory.createWXAPI(App.instance, WX_APP_ID, true).apply { registerApp(WX_APP_ID) }
    }

    /** The SDK works only through the WeChat app: without it the user is told so and this is false. */
    private fun wxInstalled(): Boolean {
        if (wxApi.isWXAppInstalled) return true
        ToastUtil.show(App.instance, "未安装微信")
        return false
    }

    /** Opens the customer service chat in WeChat. */
    fun wxCustomerService() {
        if (!wxInstalled()) return
        wxApi.sendReq(WXOpenCustomerServiceChat.Req().apply {
            corpId = WX_CORP_ID
            url = WX_SERVICE_URL
        })
    }

    /** Shares the link to a WeChat chat; without WeChat, through the system share sheet. */
    fun shareUrl(url: String) {
        val title = App.instance.getString(R.string.app_name)
        if (!wxInstalled()) {
            val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "$title $url")
            App.instance.startActivity(Intent.createChooser(send, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            return
        }
        val message = WXMediaMessage(WXWebpageObject(url))
        message.title = title
        sendToWx("webpage", message, SendMessageToWX.Req.WXSceneSession)
    }

    /** Shares a picture to WeChat: scene 0 a chat, 1 the moments timeline. */
    fun sharePic(bitmap: Bitmap, scene: Int) {
        if (!wxInstalled()) return
        val message = WXMediaMessage(WXImageObject(bitmap))
        message.setThumbImage(Bitmap.createScaledBitmap(bitmap, 120, (120 * bitmap.height / bitmap.width).coerceAtLeast(1), true))
        sendToWx("img", message, scene)
    }

    private fun sendToWx(type: String, message: WXMediaMessage, scene: Int) {
        wxApi.sendReq(SendMessageToWX.Req().apply {
            transaction = type + System.currentTimeMillis()
            this.message = message
            this.scene = scene
        })
    }

    // ---- payment ----
    /** Whether the WeChat payment under way buys coins (WXPayEntryActivity returns to CoinBuyActivity). */
    private var payIsCoin = false

    fun isCoin() = payIsCoin

    /**
     * Hands the server's order to WeChat. The result comes back through WXPayEntryActivity; without
     * the WeChat app nothing is sent and the user is told the order stays unpaid.
     */
    fun wxPay(pay: WxPayBean?, isCoin: Boolean = false) {
        payIsCoin = isCoin
        if (pay == null || !wxApi.isWXAppInstalled) {
            ToastUtil.show(App.instance, "未安装微信，订单未支付")
            return
        }
        val req = PayReq().apply {
            appId = pay.appid
            partnerId = pay.partnerid
            prepayId = pay.prepayid
            packageValue = pay.packageValue
            nonceStr = pay.noncestr
            timeStamp = pay.timestamp
            sign = pay.sign
        }
        if (!wxApi.sendReq(req)) ToastUtil.show(App.instance, "微信支付未能打开，订单未支付")
    }

    /**
     * Pays the order string through the Alipay SDK off the main thread. [callback] (resultStatus,
     * result) runs only on a paid result ("9000"); any other result is shown as unpaid.
     */
    fun aliPay(activity: AppCompatActivity, orderString: String?, callback: (String, String) -> Unit) {
        activity.lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                try {
                    PayTask(activity).payV2(orderString, true)
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            }
            val status = result?.get("resultStatus") ?: ""
            if (status == "9000") callback(status, result?.get("result") ?: "")
            else ToastUtil.show(activity, if (status == "6001") "已取消支付，订单未支付" else "支付宝支付未完成，订单未支付")
        }
    }
}
