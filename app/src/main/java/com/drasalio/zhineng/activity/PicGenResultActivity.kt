/*
 * Shows a finished generated image and lets the user download it, share it or generate another
 * image in the same style. The "img", "taskId" and "isSquare" extras choose the detail request:
 * getPicDetail when isSquare is set, otherwise getTaskDetail. The taskStateData observer then
 * fills in the style, prompt and button label. It also wires the regenerate button, which calls
 * word2Pic and passes the new task id to PicGeningActivity. For non-VIP users on square entries,
 * the prompt is hidden behind a blur; onResume removes the blur once the user is VIP.
 */
package com.drasalio.zhineng.activity

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.drasalio.zhineng.base.BaseActivity
import com.drasalio.zhineng.databinding.ActivityPicGenResultBinding
import com.drasalio.zhineng.utils.FileUtils
import com.drasalio.zhineng.utils.ToastUtil
import com.drasalio.zhineng.utils.UserManager
import com.drasalio.zhineng.viewmodel.PicGenerateViewModel
import com.gyf.immersionbar.ImmersionBar
import com.qmuiteam.qmui.util.QMUIStatusBarHelper
import eightbitlab.com.blurview.RenderScriptBlur
import org.koin.androidx.viewmodel.ext.android.viewModel

class PicGenResultActivity : BaseActivity<ActivityPicGenResultBinding>() {

    private val viewModel: PicGenerateViewModel by viewModel()


    override fun viewInflater(inflater: LayoutInflater): ActivityPicGenResultBinding {
        QMUIStatusBarHelper.translucent(this)
        return ActivityPicGenResultBinding.inflate(inflater)
    }

    override fun initView(savedInstanceState: Bundle?) {
        QMUIStatusBarHelper.translucent(this)
        val lp = binding.titleLayout.layoutParams as RelativeLayout.LayoutParams
        // The translucent status bar lets content draw underneath it, so the title is pushed down
        // by the status bar height.
        lp.setMargins(0, ImmersionBar.getStatusBarHeight(this), 0, 0)

        binding.tvDesc.movementMethod = ScrollingMovementMethod.getInstance()
        val img = intent.getStringExtra("img")
        // If the extra is missing, 0 is used and sent to the detail request.
        val taskId = intent.getIntExtra("taskId", 0)
        val isSquare = intent.getBooleanExtra("isSquare", false)
        // Each emission rebuilds the UI and replaces both click listeners, so they always use the
        // latest task data. Type 2 hides the regenerate button, style and prompt.
        viewModel.taskStateData.observe(this) {
            binding.tvStyle.text = "风格:${it.styleBean.cckText}"
            binding.btnGen.text = "生成同款(${it.styleBean.cckPrice}金币)"
            binding.btnGen.visibility = if (it.type == 2) View.GONE else View.VISIBLE
            binding.tvStyle.visibility = if (it.type == 2) View.GONE else View.VISIBLE
            binding.tvDesc.visibility = if (it.type == 2) View.GONE else View.VISIBLE
            if (!UserManager.isVip() && isSquare && it.type != 2) {
                // The prompt text and the blur setup run 200 ms later, after this observer
                // returns. The text is only assigned here, under the blur.
                binding.tvDesc.postDelayed({
                    binding.descBlurView.visibility = View.VISIBLE
                    binding.tvDesc.text = it.prompt
                    binding.descBlurView.setupWith(binding.root, RenderScriptBlur(this))
                        .setBlurRadius(10f)
                }, 200)
                // Tapping the blurred prompt sends the user to the purchase page.
                binding.descBlurView.setOnClickListener {
                    PurchaseCenterActivity.toThis(this)
                }
            } else {
                binding.tvDesc.text = it.prompt
            }

            binding.btnGen.setOnClickListener { _ ->
                if (it.styleBean.isVip == 1 && !UserManager.isVip()) {
                    ToastUtil.show(this, "当前风格需要开通VIP")
                    PurchaseCenterActivity.toThis(this)
                    return@setOnClickListener
                }
                // Reuses this task's style id, prompt and ratio. The callback receives the id of
                // the newly created task.
                viewModel.word2Pic(
                    it.styleBean.id, it.prompt, it.ratio,
                    1, { newTaskId ->
                        // open the progress page for the newly created task
                        val genIntent = Intent(this, PicGeningActivity::class.java)
                        genIntent.putExtra("taskId", newTaskId)
                        genIntent.putExtra("styleId", "${it.styleBean.id}")
                        startActivity(genIntent)
                        // Finishing here means pressing back on the progress page does not return
                        // to the old result.
                        finish()
                    }
                )
            }
        }
        if (isSquare) {
            viewModel.getPicDetail(taskId)
        } else {
            viewModel.getTaskDetail(taskId)
        }

        Glide.with(this).load(img).into(binding.ivBg)
        // The same image fills both the foreground view and the background that blurView blurs.
        Glide.with(this).load(img).into(binding.ivWindowBg)
        binding.blurView.setupWith(binding.root, RenderScriptBlur(this))
            .setBlurRadius(10f)


        binding.btnDown.setOnClickListener {
            // If the "img" extra is missing, the non-null assertion throws when the button is
            // tapped.
            downloadIMG(img!!)
        }

        binding.shareBtn.setOnClickListener {
            Glide.with(this).asBitmap().load(img)
                .into(object : SimpleTarget<Bitmap>() {
                    override fun onResourceReady(
                        resource: Bitmap,
                        transition: Transition<in Bitmap>?
                    ) {
                        // Every share writes the bitmap into MediaStore and shares the returned
                        // content URI. A null return aborts the share silently.
                        val path = MediaStore.Images.Media.insertImage(contentResolver, resource, null, null)
                            ?: return
                        val shareIntent = Intent(Intent.ACTION_SEND)
                        shareIntent.type = "image/*"
                        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(path))
                        startActivity(Intent.createChooser(shareIntent, "分享"))
                    }
                })
        }
    }


    private fun downloadIMG(imgUrl: String) {
        Glide.with(this).asBitmap()
            .load(imgUrl)
            .into(object : SimpleTarget<Bitmap>() {
                override fun onResourceReady(
                    resource: Bitmap,
                    transition: Transition<in Bitmap>?
                ) {
                    // On Android Q and later, FileUtils.saveImageInQ reports success as a Boolean.
                    // On older versions, success means insertImage returned a non-null URI.
                    val saved = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        FileUtils.saveImageInQ(resource)
                    } else
                        MediaStore.Images.Media.insertImage(contentResolver, resource, null, null) != null
                    ToastUtil.show(this@PicGenResultActivity, if (saved) "保存成功" else "保存失败")
                }
            })

    }

    override fun getUserInfo(): Boolean {
        return false
    }

    override fun onResume() {
        super.onResume()
        // When the user comes back VIP, for example from the purchase page, the blur is removed
        // and the prompt already set underneath becomes visible.
        if (UserManager.isVip()) {
            binding.descBlurView.visibility = View.GONE
        }
    }

    override fun onRequestFailed(code: Int, msg: String?) {
        super.onRequestFailed(code, msg)
        // Any other failure code gets only the base handling.
        if (code == 16) {//金币不足
            startActivity(Intent(this, CoinBuyActivity::class.java))
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

}
