/*
 * Builds a full-width invitation sheet that shows the reward rules and renders a QR code for
 * inviteLink with the app icon inside. It then snapshots the poster area as a bitmap. That same
 * bitmap feeds four actions: two OtherUtils.sharePic variants, saving to the gallery, and a system
 * share chooser. Each action dismisses the dialog.
 */
package com.drasalio.zhineng.view

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.provider.MediaStore
import android.text.Html
import android.view.WindowManager
import androidx.core.graphics.drawable.toBitmap
import androidx.core.view.drawToBitmap
import com.drasalio.zhineng.R
import com.drasalio.zhineng.databinding.DialogInvShareBinding
import com.drasalio.zhineng.utils.CacheUtils
import com.drasalio.zhineng.utils.OtherUtils
import com.drasalio.zhineng.utils.ToastUtil
import com.king.zxing.util.CodeUtils

class InvShareDialog(
    context: Context,
    inviteLink:String
) : Dialog(context) {
    init {
        val binding = DialogInvShareBinding.inflate(layoutInflater)
        window?.let {
            it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            val params = it.attributes

            it.decorView.setPadding(0, 0, 0, 0)
            //去除dialog默认内边距
            it.setDimAmount(0.9f)  //设置昏暗度
            params.width = WindowManager.LayoutParams.MATCH_PARENT
            params.height = WindowManager.LayoutParams.WRAP_CONTENT
            it.setAttributes(params)
        }
        setContentView(binding.root)
        setCancelable(false)
        setCanceledOnTouchOutside(false)

        binding.closeBtn.setOnClickListener {
            dismiss()
        }
        // Html.fromHtml turns the font tags into colored spans, so only the numbers are
        // highlighted.
        binding.tvFirst.text = Html.fromHtml("每邀请<font color='#AF52DE'>1</font>人，双方各得<font color='#AF52DE'>1</font>天会员")
        binding.tvSecond.text = Html.fromHtml("每邀请<font color='#AF52DE'>7</font>人，邀请者额外得<font color='#AF52DE'>7</font>天会员")
        binding.tvThird.text = Html.fromHtml("每邀请<font color='#AF52DE'>10</font>人，邀请者额外得<font color='#AF52DE'>10</font>天会员")

        val logo = context.resources.getDrawable(R.mipmap.ic_launcher).toBitmap()
        // The 100 ms delay lets the layout pass run first, so ivQrCode has a measured height and
        // layoutPic can be drawn. Until it fires, the share buttons have no listeners.
        binding.layoutPic.postDelayed({
            // The QR side is 1.1 times the image view's measured height; for example, 200 px gives
            // 220.
            val qrBitmap = CodeUtils.createQRCode(inviteLink, (binding.ivQrCode.measuredHeight * 1.1).toInt(), logo)
            binding.ivQrCode.setImageBitmap(qrBitmap)

            // The snapshot is taken after the QR image is set, so it includes the code.
            val bitmap = binding.layoutPic.drawToBitmap()
            binding.shareFirst.setOnClickListener {
                OtherUtils.sharePic(bitmap,0)
                dismiss()
            }
            binding.shareSecond.setOnClickListener {
                OtherUtils.sharePic(bitmap,1)
                dismiss()
            }
            binding.shareThird.setOnClickListener {
                // insertImage returns null on failure, which selects the failure toast.
                val uri = MediaStore.Images.Media.insertImage(context.contentResolver,bitmap,null,null)
                ToastUtil.show(context,if (uri != null) "保存成功" else "保存失败")
                dismiss()
            }
            binding.shareFourth.setOnClickListener {
                val intent= Intent()
                intent.action=Intent.ACTION_SEND
                // CacheUtils converts the bitmap into a URI, which is attached as EXTRA_STREAM
                // with a generic image type.
                val bitmapUri = CacheUtils.getInstance().bitmap2uri(context, bitmap)
                intent.type="image/*"
                intent.putExtra(Intent.EXTRA_STREAM,bitmapUri)
                context.startActivity(Intent.createChooser(intent,"分享到"))
                dismiss()
            }

        }, 100)

    }
}
