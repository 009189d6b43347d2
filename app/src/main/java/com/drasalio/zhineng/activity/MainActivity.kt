/*
 * Hosts the bottom-tab shell. Startup shows a splash dialog when MMKVUtil.guide is false and
 * collapses the tab bar while the keyboard is up. It also checks for an update, restarts a pending
 * picture-generation service and builds tabs from MainViewModel's tab config. Tab clicks go
 * through onTabSelect, which adds each fragment once and afterwards only hides and shows it,
 * recording the visible one in currentPos. An accepted update is downloaded off the main thread
 * and handed to the package installer. Two sticky EventBus subscribers show picture-generation
 * status and switch tabs for other screens.
 */
package com.drasalio.zhineng.activity

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.lifecycleScope
import com.drasalio.zhineng.R
import com.drasalio.zhineng.base.BaseActivity
import com.drasalio.zhineng.databinding.ActivityMainBinding
import com.drasalio.zhineng.entity.TabConfig
import com.drasalio.zhineng.entity.event.MainViewPagerEvent
import com.drasalio.zhineng.entity.event.PicGenEvent
import com.drasalio.zhineng.fragment.AiCreateFragment
import com.drasalio.zhineng.fragment.MineFragment
import com.drasalio.zhineng.fragment.NewHomeFragment
import com.drasalio.zhineng.fragment.PicGenerateFragment
import com.drasalio.zhineng.service.PicGeningService
import com.drasalio.zhineng.utils.DownloadHelper
import com.drasalio.zhineng.utils.DownloadHelper.OnDownloadListener
import com.drasalio.zhineng.utils.MMKVUtil
import com.drasalio.zhineng.utils.OneKeyLoginHelper
import com.drasalio.zhineng.view.SplashDialog
import com.drasalio.zhineng.view.UpdateDialog
import com.drasalio.zhineng.viewmodel.MainViewModel
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayout.OnTabSelectedListener
import com.google.android.material.tabs.TabLayout.Tab
import com.qmuiteam.qmui.util.QMUIKeyboardHelper
import com.qmuiteam.qmui.util.QMUIStatusBarHelper
import java.io.File
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.koin.androidx.viewmodel.ext.android.viewModel
import kotlin.concurrent.thread

class MainActivity : BaseActivity<ActivityMainBinding>() {
    companion object {
        /** The tab of the digital-role page (NewHomeFragment). */
        const val DIGITAL_ROLE_PAGER_INDEX = 1
    }

    /**
     * Assigned only when the update observer finds a newer version; startDownload's progress
     * callback reads it, so it must be set before a download starts.
     */
    lateinit var updateDialog: UpdateDialog
    /**
     * -1 means no fragment has been shown yet, so onTabSelect has nothing to hide.
     */
    private var currentPos = -1
    private var isFirst = true
    override fun viewInflater(inflater: LayoutInflater): ActivityMainBinding {
        return ActivityMainBinding.inflate(inflater)
    }

    val viewModel: MainViewModel by viewModel()
    private lateinit var fragments: Array<Fragment>

    override fun initView(savedInstanceState: Bundle?) {
        QMUIStatusBarHelper.translucent(this)
        if (!MMKVUtil.guide) {
            SplashDialog(this) { OneKeyLoginHelper.INSTANCE.accelerateLoginPage() }.show()
        }
        // 监听键盘显示/隐藏事件
        QMUIKeyboardHelper.setVisibilityEventListener(this) { isVisible, keyboardHeight -> // 可见时隐藏底部导航栏
            if (isVisible) {
                // The height is saved before zeroing so the else branch can restore it when the
                // keyboard goes away.
                tabLayoutHeight = binding.tabLayout.height
                binding.tabLayout.layoutParams.height = 0
            } else {
                binding.tabLayout.layoutParams.height = tabLayoutHeight
            }
            false
        }
        viewModel.updateData.observe(this) {
            if (it.version != null && it.updateVersion != null) {
                // A dialog appears only when the installed id is lower, e.g. 5 < 6; equal ids or a
                // missing bean show nothing.
                if (it.version.id < it.updateVersion.id) {
                    updateDialog = UpdateDialog(this)
                    updateDialog.setVersionBean(it.updateVersion)
                    updateDialog.setOnAgreeAction { startDownload(it.updateVersion.downloadUrl) }
                        .show()
                }
            }
        }
        viewModel.checkUpdate()
        // -1 means no task is pending; otherwise the saved task id is passed to the service.
        if (MMKVUtil.picTaskId != -1) {
            val intent = Intent(this, PicGeningService::class.java)
            intent.putExtra("taskId", MMKVUtil.picTaskId)
            startService(intent)
        }
        viewModel.tabConfig.observe(this) {
            initTab(it)
        }
        // Its result reaches initTab through the tabConfig observer above.
        viewModel.getMainTabConfig()
        OneKeyLoginHelper.INSTANCE.accelerateLoginPage()

    }

    /**
     * Stays 0 until the keyboard has been shown once.
     */
    private var tabLayoutHeight = 0
    private fun initTab(tabConfig: TabConfig) {
        var titles = resources.getStringArray(R.array.main_bottom_tab_titles)
        var images = resources.obtainTypedArray(R.array.main_bottom_tab_icons)
        fragments = arrayOf(
            AiCreateFragment.instance,
            PicGenerateFragment.newInstance(),
            MineFragment.instance
        )
        // Four fragments use the default titles and icons, while three use the _b arrays. The
        // titles and icons must match the fragments in count and order, because a tab's position
        // indexes fragments.
        if (tabConfig.isShow) {
            fragments = arrayOf(
                AiCreateFragment.newInstance(),
                NewHomeFragment.newInstance(),
                PicGenerateFragment.newInstance(),
                MineFragment.newInstance()
            )
        } else {
            fragments = arrayOf(
                AiCreateFragment.newInstance(),
                NewHomeFragment.newInstance(),
                MineFragment.newInstance()
            )
            titles = resources.getStringArray(R.array.main_bottom_tab_titles_b)
            // The first TypedArray is recycled before it is replaced, so only one is held at a
            // time.
            images.recycle()
            images = resources.obtainTypedArray(R.array.main_bottom_tab_icons_b)

        }
        var index = 0
        // index walks the icon array in step with the titles; a missing icon entry yields resource
        // id 0.
        for (title in titles) {
            val tab: TabLayout.Tab = binding.tabLayout.newTab()
            val view = View.inflate(this, R.layout.item_main_tab, null)
            view.findViewById<TextView>(R.id.title).text = title
            view.findViewById<ImageView>(R.id.icon)
                .setImageResource(images.getResourceId(index++, 0))
            tab.customView = view
            binding.tabLayout.addTab(tab)
        }
        binding.tabLayout.addOnTabSelectedListener(object : OnTabSelectedListener {
            override fun onTabSelected(tab: Tab) {
                onTabSelect(tab.position)
                if (fragments[tab.position] is MineFragment) {
                    (fragments[tab.position] as MineFragment).updateUserInfo()
                }
            }

            override fun onTabUnselected(tab: Tab) {}
            override fun onTabReselected(tab: Tab) {}
        })
        // Recycled only after every icon id has been read in the loop above.
        images.recycle()
        // showBottom is 1-based: with four fragments, 3 selects tab index 2. Values of 1 or less,
        // or above fragments.size, fall back to index 0. That case calls onTabSelect directly,
        // because TabLayout selects the first added tab before the listener exists, so select() on
        // it would not fire onTabSelected.
        if (tabConfig.showBottom > fragments.size || tabConfig.showBottom <= 1) {
            onTabSelect(0)
        } else {
            binding.tabLayout.getTabAt(tabConfig.showBottom - 1)?.select()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The whole process is terminated each time this activity is destroyed.
        System.exit(0)
    }

    //下载apk文件
    fun startDownload(downloadPath: String) {
        // The download runs on a plain thread; each callback that touches views or starts the
        // installer is posted back with runOnUiThread.
        thread {
            DownloadHelper.startDownload(
                this@MainActivity,
                downloadPath,
                object : OnDownloadListener {
                    override fun onDownloadSuccess(file: File) {
                        runOnUiThread { installApk(file) }
                    }

                    override fun onDownloading(progress: Int) {
                        runOnUiThread {
                            // Progress is shown only while the dialog is still on screen.
                            if (updateDialog.isShowing) {
                                updateDialog.setProgress(progress)
                            }
                        }
                    }

                    override fun onDownloadFailed(e: Exception) {

                    }
                })
        }
    }

    //安装下载下来的apk文件
    fun installApk(file: File) {
        val intent = Intent(Intent.ACTION_VIEW)
        // NEW_TASK lets the installer screen start as its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val uri: Uri
        //在Android7.0之上,需要通过FileProvider授权
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //参数二:authority，注意是包名+.fileprovider，
            //需与AndroidManifest.xml里provider的authorities一致
            uri = FileProvider.getUriForFile(this, this.packageName + ".fileprovider", file)
            //Granting Temporary Permissions to a URI；授予uri临时权限
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.setDataAndType(uri, "application/vnd.android.package-archive")
        } else {
            intent.setDataAndType(
                Uri.fromFile(file),
                "application/vnd.android.package-archive"
            )
        }
        //执行意图进行安装
        this.startActivity(intent)
    }


    /**
     * Sticky delivery lets a status posted while this activity is unregistered arrive once it
     * registers. Removing the event stops the same status being replayed on the next registration.
     * State 1 means success, 0 means in progress, and any other value means failure.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun handlePicGenEvent(picGenEvent: PicGenEvent) {
        binding.ivPicGen.visibility = View.VISIBLE
        EventBus.getDefault().removeStickyEvent(picGenEvent)
        binding.ivPicGen.setImageResource(
            if (picGenEvent.state == 1) R.drawable.ic_pic_gen_success
            else if (picGenEvent.state == 0) R.drawable.ic_pic_gen_ing
            else R.drawable.ic_pic_gen_failed
        )
        if (picGenEvent.state != 0) {
            // Only final states auto-hide after 1000 ms. Running in lifecycleScope cancels the
            // hide if the activity is destroyed first.
            lifecycleScope.async {
                delay(1000)
                binding.ivPicGen.visibility = View.GONE
            }
        }
    }

    // Sticky: the poster's screen sits on top of this one, which is then stopped and unregistered.
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun handleMainViewPagerEvent(event: MainViewPagerEvent) {
        EventBus.getDefault().removeStickyEvent(event)
        // getTabAt returns null for an index outside the tab count, so such events change nothing.
        // Selecting the already-selected tab does not fire onTabSelected.
        binding.tabLayout.getTabAt(event.index)?.select()
    }

    /**
     * Shows fragments[position] and hides the previously shown one. A fragment is added to the
     * container only on its first selection and is shown again afterwards, so its state survives
     * tab switches.
     */
    private fun onTabSelect(position: Int) {
        val fragment: Fragment = fragments[position]
        val transaction: FragmentTransaction = supportFragmentManager.beginTransaction()
        if (fragment.isAdded) {
            if (currentPos != -1) transaction.hide(fragments[currentPos])
            transaction.show(fragment)
        } else {
            if (currentPos > -1) transaction.hide(fragments[currentPos])
            transaction.add(binding.container.id, fragment)
        }
        // commitNow applies the transaction at once, so isAdded and currentPos are accurate for
        // the next call.
        transaction.commitNow()
        currentPos = position
    }
}
