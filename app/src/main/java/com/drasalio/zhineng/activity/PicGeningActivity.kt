/*
 * Progress screen for a running generation task. It shows sample images for the "styleId" extra in
 * a carousel that scrolls in both directions, with a blurred background that follows the selected
 * card. A 20-second animator shows progress from 1 to 99 and polls viewTaskProgress at certain
 * values; the refresh button polls on demand. The requestIng flag allows only one poll at a time
 * and is cleared by the status observer or onRequestFailed. Status 1 opens PicGenResultActivity;
 * status 0 or 2 replays the animation from the current value.
 */
package com.drasalio.zhineng.activity

import android.animation.ValueAnimator
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import com.drasalio.zhineng.adapter.PicGeningViewPagerAdapter
import com.drasalio.zhineng.base.BaseActivity
import com.drasalio.zhineng.databinding.ActivityPicGeningBinding
import com.drasalio.zhineng.service.PicGeningService
import com.drasalio.zhineng.utils.MMKVUtil
import com.drasalio.zhineng.view.SignalCardViewpagerTransformer
import com.drasalio.zhineng.viewmodel.PicGenerateViewModel
import com.qmuiteam.qmui.util.QMUIDisplayHelper
import com.qmuiteam.qmui.util.QMUIStatusBarHelper
import eightbitlab.com.blurview.RenderScriptBlur
import me.jessyan.autosize.internal.CustomAdapt
import org.koin.androidx.viewmodel.ext.android.viewModel

class PicGeningActivity : BaseActivity<ActivityPicGeningBinding>(),CustomAdapt {

    private val viewModel: PicGenerateViewModel by viewModel()

    private var taskId = 0

    override fun viewInflater(inflater: LayoutInflater): ActivityPicGeningBinding {
        QMUIStatusBarHelper.translucent(this)
        return ActivityPicGeningBinding.inflate(inflater)
    }

    /**
     * True while a progress poll is in flight, so the animator and the button never overlap
     * requests.
     */
    private var requestIng = false
    /**
     * The last percentage that triggered a poll. The update listener fires on many frames with the
     * same integer, and this stops repeat requests for one value.
     */
    private var requestProgress = 0
    override fun initView(savedInstanceState: Bundle?) {

        val styleId = intent.getStringExtra("styleId")
        viewModel.samePicListData.observe(this) { sample ->
            val lp = binding.titleLayout.layoutParams as RelativeLayout.LayoutParams
            lp.setMargins(0, QMUIStatusBarHelper.getStatusbarHeight(this), 0, 0)
            binding.viewPager.adapter = PicGeningViewPagerAdapter(sample.toMutableList())
            binding.viewPager.registerOnPageChangeCallback(object :
                ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    // Pages are indexed from the middle of the Int range, so positions are folded
                    // back into the list with modulo.
                    val bean = sample[position % sample.size]
                    Glide.with(this@PicGeningActivity)
                        .load(if (bean.cckImgPath.isNullOrEmpty()) bean.imagePath else bean.cckImgPath)
                        .into(binding.ivWindowBg)
                }
            })
            // Starting in the middle allows swiping both ways. With 4 samples, 1073741823 % 4 = 3,
            // so the first background comes from sample[3].
            binding.viewPager.setCurrentItem(Int.MAX_VALUE / 2,false)
            binding.viewPager.offscreenPageLimit = 3
        }
        if (styleId != null) {
            viewModel.getSamePicList(styleId)
        }

        binding.blurView.setupWith(binding.root, RenderScriptBlur(this))
            .setBlurRadius(10f)
        // ViewPager2 renders its pages through an inner RecyclerView. Adding 95dp padding with
        // clipToPadding off lets the neighbouring cards show at the sides.
        val recyclerView = binding.viewPager.getChildAt(0) as RecyclerView
        recyclerView.overScrollMode = View.OVER_SCROLL_NEVER
        recyclerView.clipToPadding = false
        val pagePadding: Int = QMUIDisplayHelper.dp2px(this, 95)
        recyclerView.setPadding(pagePadding, 0, pagePadding, 0)
        binding.viewPager.setPageTransformer(SignalCardViewpagerTransformer(binding.viewPager))
        taskId = intent.getIntExtra("taskId", 0)

        viewModel.taskStateData.observe(this) {
            if (it.status == 1) {//生成成功
                // No "isSquare" extra is sent, so the result page loads its data with
                // getTaskDetail.
                val intent = Intent(this, PicGenResultActivity::class.java)
                intent.putExtra("img", it.imagePath)
                intent.putExtra("taskId", taskId)
                startActivity(intent)
                finish()
            } else if (it.status == 0 || it.status == 2) {
                // Seeks the decelerating 20-second curve back to its start, now from the current
                // value to 99. For example, a poll at 60 restarts the count at 60 instead of 1.
                valueAnimator.pause()
                valueAnimator.setIntValues(currentProgress, 99)
                valueAnimator.setCurrentPlayTime(5L)
                valueAnimator.resume()
            }
            // Cleared for every status so the next threshold or tap can poll again.
            requestIng = false
        }

        valueAnimator.start()

        binding.btnRefresh.setOnClickListener {
            if (requestIng) return@setOnClickListener
            requestIng = true
            viewModel.viewTaskProgress(taskId)
        }
    }


    /**
     * Created lazily on first access, when start() is called after the observers are registered.
     */
    private val valueAnimator by lazy {
        ValueAnimator.ofInt(1, 99).apply {
            interpolator = DecelerateInterpolator(1f)
            duration = 20000
            addUpdateListener {
                currentProgress = it.animatedValue as Int
                binding.tvProgress.text = "${currentProgress}%"
                // Polls at 30, 60 and 90, and at each new value from 95 on, but only if no request
                // is outstanding.
                if ((currentProgress % 30 == 0 || currentProgress >= 95) && !requestIng && requestProgress != currentProgress) {
                    requestIng = true
                    requestProgress = currentProgress
                    viewModel.viewTaskProgress(taskId)
                }
            }
        }
    }
    private var currentProgress = 1

    override fun getUserInfo(): Boolean {
        return true
    }

    override fun onRequestFailed(code: Int, msg: String?) {
        // Clearing the flag lets the next threshold or refresh tap retry after a failed poll.
        requestIng = false
        super.onRequestFailed(code, msg)
    }


    override fun onDestroy() {
        // Cancelling stops update callbacks, and the polls they trigger, after the screen is gone.
        valueAnimator.cancel()
        super.onDestroy()
    }

    override fun onBackPressed() {
        // Before leaving, stores the task id through MMKVUtil and passes it to PicGeningService.
        MMKVUtil.savePicTaskId(taskId)
        startService(Intent(this, PicGeningService::class.java).apply {
            putExtra("taskId", taskId)
        })
        super.onBackPressed()
    }

    /**
     * AutoSize scales this screen to an 840dp design height, because isBaseOnWidth returns false.
     */
    override fun getSizeInDp(): Float {
        return 840f
    }

    override fun isBaseOnWidth(): Boolean {
        return false
    }
}
