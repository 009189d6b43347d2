package com.drasalio.zhineng.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import com.drasalio.zhineng.R
import com.google.zxing.Result
import com.king.zxing.CaptureActivity
import com.king.zxing.DecodeConfig
import com.king.zxing.DecodeFormatManager
import com.king.zxing.analyze.MultiFormatAnalyzer
import com.qmuiteam.qmui.util.QMUIStatusBarHelper

class QRCodeActivity : CaptureActivity() {
    override fun getFlashlightId(): Int {
        return 0
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        //设置全屏模式
        QMUIStatusBarHelper.translucent(this)
        super.onCreate(savedInstanceState)
        findViewById<ImageView>(R.id.back_btn).setOnClickListener {
            finish()
        }
    }

    override fun onScanResultFailure() {
        super.onScanResultFailure()

    }

    override fun initCameraScan() {
        super.initCameraScan()
        //开启自动缩放
        cameraScan.setNeedAutoZoom(true)
        // 设置播放音频
        cameraScan.setPlayBeep(true)
        //设置识别
        val config =
            DecodeConfig()
        // Only the QR code format is decoded.
        config.hints = DecodeFormatManager.QR_CODE_HINTS
        cameraScan.setAnalyzer(MultiFormatAnalyzer(config))
    }
    /**
     * 扫描结果回调
     *
     * @param result 扫描结果
     */
    override fun onScanResultCallback(result: Result?): Boolean {
        // The result stays cancelled unless the text carries a "novacode" query parameter. A parse
        // exception also leaves it cancelled.
        this.setResult(RESULT_CANCELED);
        if(result!=null){
            val url = result.text
            if(url!=null){
                try{
                    if(url.contains("novacode")){
                        val uri = Uri.parse(url)
                        // This is null when "novacode" appears in the text but not as a query key;
                        // the result then stays cancelled.
                        val novacode = uri.getQueryParameter("novacode")
                        if(novacode!=null){
                            val intent = Intent()
                            intent.putExtra("novacode", novacode)
                            setResult(RESULT_OK, intent)
                        }
                    }
                }catch (e:Exception){
                }
            }
        }
        // The screen closes after any scan, successful or not, so each launch handles one code.
        finish()
        return true
    }
    override fun getLayoutId(): Int {
        return R.layout.activity_qr_code
    }
}
