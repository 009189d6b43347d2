/*
 * Offers four actions on a given bitmap in a full-screen, non-cancelable dialog: two
 * OtherUtils.sharePic targets, saving to the gallery, and a system share sheet. Every action
 * closes the dialog afterwards, and only the close button works from the start.
 */
package com.drasalio.zhineng.view

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.provider.MediaStore
import android.view.WindowManager
import com.drasalio.zhineng.databinding.DialogPicShareBinding
import com.drasalio.zhineng.utils.CacheUtils
import com.drasalio.zhineng.utils.FileUtils
import com.drasalio.zhineng.utils.OtherUtils
import com.drasalio.zhineng.utils.ToastUtil

class PicShareDialog(context: Context, bitmap: Bitmap) : Dialog(context) {
    init {
        val binding = DialogPicShareBinding.inflate(
            layoutInflater
        )
        window?.let { window ->
            window.setBackgroundDrawable(ColorDrawable())
            val windowParams = window.attributes
            window.decorView.setPadding(0, 0, 0, 0)
            window.setDimAmount(0.5f)
            windowParams.width = WindowManager.LayoutParams.MATCH_PARENT
            windowParams.height = WindowManager.LayoutParams.MATCH_PARENT
            window.attributes = windowParams
        }
        setContentView(binding.root)
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        binding.closeBtn.setOnClickListener {
            dismiss()
        }
        // The four action listeners are attached only 100 ms after the constructor posts this, so
        // taps on them before then do nothing.
        binding.closeBtn.postDelayed({
            binding.shareFirst.setOnClickListener {
                OtherUtils.sharePic(bitmap, 0)
                dismiss()
            }
            binding.shareSecond.setOnClickListener {
                OtherUtils.sharePic(bitmap,1)
                dismiss()
            }
            binding.shareThird.setOnClickListener {

                // From Android Q on, saving goes through FileUtils.saveImageInQ, which returns a
                // Boolean; older versions use MediaStore.insertImage, whose null result means
                // failure.
                val saved = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    FileUtils.saveImageInQ(bitmap)
                } else {
                    MediaStore.Images.Media.insertImage(
                        context.contentResolver, bitmap, null, null
                    ) != null
                }

                ToastUtil.show(context,if (saved) "保存成功" else "保存失败")
                dismiss()

            }
            binding.shareFourth.setOnClickListener {
                val share: Intent = Intent()
                share.action = Intent.ACTION_SEND
                // CacheUtils turns the bitmap into a Uri that the receiving app reads through
                // EXTRA_STREAM, and the chooser asks the user to pick that app.
                val imgUri =
                CacheUtils.getInstance().bitmap2uri(context,bitmap)

                share.type = "image/*"
                share.putExtra(Intent.EXTRA_STREAM, imgUri)
                context.startActivity(Intent.createChooser(share, "分享到"))

                dismiss()
            }

        }, 100)
    }
}
