/*
 * Shows a QR code for the given string in a dialog whose window is 350 dp high, drawn at 250 dp
 * with the launcher icon as its logo.
 */
package com.drasalio.zhineng.view

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import androidx.core.graphics.drawable.toBitmap
import com.drasalio.zhineng.R
import com.drasalio.zhineng.databinding.DialogQrCodeBinding
import com.king.zxing.util.CodeUtils
import com.qmuiteam.qmui.util.QMUIDisplayHelper

class QRCodeDialog(context: Context, code: String) : Dialog(context) {
    init {
        val binding=DialogQrCodeBinding.inflate(layoutInflater)
        // There is no setCancelable(false) here, so the back key can still close this dialog as
        // well as closeBtn.
        window?.let { window ->
            window.setBackgroundDrawable(ColorDrawable())
            val windowParams = window.attributes
            window.decorView.setPadding(0, 0, 0, 0)
            window.setDimAmount(0.9f)
            windowParams.height = QMUIDisplayHelper.dpToPx(350)
            window.attributes = windowParams
        }
        setContentView(binding.root)
        binding.closeBtn.setOnClickListener {
            dismiss()
        }
        // The launcher icon is converted to a bitmap because createQRCode takes the logo as a
        // Bitmap.
        val logo =
            context.resources.getDrawable(R.mipmap.ic_launcher).toBitmap()
        val codeBitmap = CodeUtils.createQRCode(code, QMUIDisplayHelper.dpToPx(250), logo)
        binding.ivQrCode.setImageBitmap(codeBitmap)
    }
}
