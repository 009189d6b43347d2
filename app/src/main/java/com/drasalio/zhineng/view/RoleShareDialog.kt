/*
 * Builds a shareable card for a role: fields of the RoleItemBean fill the layout, a QR code is
 * drawn into it, and the whole layoutPic area is then captured as one bitmap that all four share
 * actions use. The QR step and the capture wait 100 ms so the views have been measured and laid
 * out first.
 */
package com.drasalio.zhineng.view

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.provider.MediaStore
import android.view.WindowManager
import androidx.core.graphics.drawable.toBitmap
import androidx.core.view.drawToBitmap
import com.bumptech.glide.Glide
import com.drasalio.zhineng.R
import com.drasalio.zhineng.databinding.DialogRoleShareBinding
import com.drasalio.zhineng.entity.RoleItemBean
import com.drasalio.zhineng.utils.CacheUtils
import com.drasalio.zhineng.utils.OtherUtils
import com.drasalio.zhineng.utils.ToastUtil
import com.drasalio.zhineng.utils.UserManager
import com.king.zxing.util.CodeUtils

class RoleShareDialog(context: Context, roleItemBean: RoleItemBean) : Dialog(context) {
    init {
        val binding = DialogRoleShareBinding.inflate(
            layoutInflater
        )
        window?.let { window ->
            window.setBackgroundDrawable(ColorDrawable())
            val windowParams = window.attributes
            window.decorView.setPadding(0, 0, 0, 0)
            window.setDimAmount(0.9f)
            windowParams.width = WindowManager.LayoutParams.MATCH_PARENT
            windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT
            window.attributes = windowParams
        }
        Glide.with(context).load(roleItemBean.img).into(binding.ivAvatar)
        // Null fields show as empty text, except likeNumber, which falls back to 0.
        binding.tvName.text = roleItemBean.roleName ?: ""
        binding.tvUseNum.text = roleItemBean.addPersonNum?.toString() ?: ""
        binding.tvGoodNum.text = roleItemBean.likeNumber?.toString() ?: "0"
        binding.tvClassify.text = roleItemBean.classifyItemBean?.classifyName ?: ""
        binding.tvDesc.text = roleItemBean.detailIntroduce ?: ""
        setContentView(binding.root)
        // Only closeBtn can close the dialog until the share listeners are attached.
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        binding.closeBtn.setOnClickListener {
            dismiss()
        }
        val logo =
            context.resources.getDrawable(R.mipmap.ic_launcher).toBitmap()
        // drawToBitmap throws if the view has not been laid out, and the QR size depends on the
        // measured height, so both run in this delayed task.
        binding.layoutPic.postDelayed({
            if(UserManager.isLogin()) {
                // Logged-in users get their invite link with the invite code appended as the
                // novacode query parameter; the !! relies on isLogin implying a current user. Size
                // is 1.1 times the image view's measured height, so 200 px gives 220.
                binding.ivQrCode.setImageBitmap(CodeUtils.createQRCode(UserManager.getCurrentUser()!!.user.inviteUrl+"?novacode="+ UserManager.getCurrentUser()!!.user.inviteCode, (binding.ivQrCode.measuredHeight*1.1).toInt(), logo))
            }else{
                val codeBitmap = CodeUtils.createQRCode("https://www.company.example", (binding.ivQrCode.measuredHeight*1.1).toInt(), logo)
                binding.ivQrCode.setImageBitmap(codeBitmap)
            }
            // The snapshot is taken after the QR bitmap is set, so it includes the code; every
            // listener below shares this single bitmap.
            val allImgBitmap =binding.layoutPic.drawToBitmap()
            binding.shareFirst.setOnClickListener {
                OtherUtils.sharePic(allImgBitmap, 0)
                dismiss()
            }
            binding.shareSecond.setOnClickListener {
                OtherUtils.sharePic(allImgBitmap, 1)
                dismiss()
            }
            binding.shareThird.setOnClickListener {
                // Saving uses MediaStore.insertImage on all versions, and a null Uri means the
                // save failed.
                val uri = MediaStore.Images.Media.insertImage(
                    context.contentResolver, allImgBitmap, null, null
                )
                ToastUtil.show(context, if (uri != null) "保存成功" else "保存失败")
                dismiss()
            }
            binding.shareFourth.setOnClickListener {
                val share = Intent()
                share.action = Intent.ACTION_SEND
                val imgUri =
                    CacheUtils.getInstance().bitmap2uri(context, allImgBitmap)
                share.type = "image/*"
                share.putExtra(Intent.EXTRA_STREAM, imgUri)
                context.startActivity(Intent.createChooser(share, "分享到"))
                dismiss()
            }
        }, 100)
    }
}
