/*
 * Base screen for activities backed by a ViewBinding. onCreate locks portrait, hides both action
 * bars, lets the subclass inflate its binding and wires an optional back_btn. It then merges user
 * updates from UserViewModel into UserManager, sets the content view and finally calls initView.
 * It also implements IView, with one non-cancelable loading dialog at a time and failure handling
 * that logs, toasts and logs out on code 2. EventBus stays registered from onStart to onStop.
 */
package com.drasalio.zhineng.base

import android.content.pm.ActivityInfo
import android.content.res.Resources
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.viewbinding.ViewBinding
import com.drasalio.zhineng.R
import com.drasalio.zhineng.utils.MMKVUtil
import com.drasalio.zhineng.utils.OneKeyLoginHelper
import com.drasalio.zhineng.utils.ToastUtil
import com.drasalio.zhineng.utils.UserManager
import com.drasalio.zhineng.viewmodel.UserViewModel
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog
import kotlinx.coroutines.CoroutineScope
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

abstract class BaseActivity<T : ViewBinding> : AppCompatActivity(), IView {

    private var loadingDialog: QMUITipDialog? = null
    protected val TAG: String = this::class.java.name
    lateinit var binding: T
        protected set

    /**
     * Created on first access, which happens in onCreate when the updateUserData observer is
     * attached.
     */
    val userViewModel: UserViewModel by lazy {
        ViewModelProvider(
            this,
            BaseViewModel.BaseViewModelFactor(this)
        )[UserViewModel::class.java]
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        // Orientation is requested before super.onCreate; if setting it throws, the trace is
        // printed and creation continues.
        try {
            // 设置屏幕选项
            // 设置竖屏
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } catch (e: Exception) {
            e.printStackTrace()
        }

        super.onCreate(savedInstanceState)

        // 隐藏 ActionBar
        actionBar?.hide()
        supportActionBar?.hide()

        binding = viewInflater(layoutInflater)

        try {
            // Layouts without back_btn make this call throw, which is caught here, so those
            // screens simply get no back handler.
            binding.root.findViewById<ImageView>(R.id.back_btn).setOnClickListener { onBackPressed() }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        userViewModel.updateUserData.observe(this) {
            // With nobody logged in the update is dropped and handleUserInfoUpdate never runs;
            // otherwise the new user replaces the one in the stored login entity, which is saved
            // again.
            UserManager.getCurrentUser()?.also { loginEntity ->
                loginEntity.user = it
                UserManager.login(loginEntity)
                handleUserInfoUpdate()
            }
        }

        setContentView(binding.root)

        if (MMKVUtil.guide) {
            OneKeyLoginHelper.INSTANCE.accelerateLoginPage()
        }

        initView(savedInstanceState)
    }

    // 增加扩展函数（放在Activity中）
    inline fun <reified VM : BaseViewModel> BaseActivity<T>.viewModel(
        view: BaseActivity<T> = this,
        factory: ViewModelProvider.Factory? = null
    ): Lazy<VM> = lazy {
        // Without a factory this falls back to BaseViewModelFactor for the given activity; the
        // provider is built only when the lazy is first read.
        ViewModelProvider(
            view,
            factory ?: BaseViewModel.BaseViewModelFactor(view)
        ).get(VM::class.java)
    }

    /**
     * 在 onCreate 中调用 setContentView 之前创建 binding，例如
     * ActivityMainBinding.inflate(inflater)
     */
    abstract fun viewInflater(inflater: LayoutInflater): T

    abstract fun initView(savedInstanceState: Bundle?)

    override fun getLife(): CoroutineScope {
        return lifecycleScope
    }

    override fun isActive(): Boolean {
        return !isFinishing
    }

    override fun showLoading(msg: String) {
        var t = msg
        // An empty message gets the default text, so showLoading("") shows the same dialog as
        // showLoading().
        if (t.isEmpty()) t = "正在加载..."
        loadingDialog?.dismiss()
        loadingDialog = QMUITipDialog.Builder(this)
            .setTipWord(t)
            .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
            .create()
            .apply {
                // Back presses and outside taps cannot close it, so only hideLoading or a later
                // showLoading removes it.
                setCancelable(false)
                setCanceledOnTouchOutside(false)
                show()
            }
    }

    override fun showLoading() {
        showLoading("正在加载...")
    }

    override fun hideLoading() {
        loadingDialog?.dismiss()
    }

    override fun onResume() {
        if (UserManager.isLogin()) {
            // Subclasses return false from getUserInfo to skip this fetch; the result comes back
            // through the observer set up in onCreate.
            if (getUserInfo()) {
                userViewModel.getUserData()
            }
        }
        super.onResume()
    }

    override fun onStart() {
        super.onStart()
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun eventBusDefault(string: String) {

    }

    override fun getResources(): Resources {
        return super.getResources()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onRequestFailed(code: Int, msg: String?) {
        Log.e(TAG, "onRequestFailed: code:\t$code \nmsg:\t$msg")
        // Code 2 logs out and opens login; any non-null message is toasted as well, so code 2 with
        // msg "x" does both.
        if (code == 2) {
            //重新登录
            UserManager.logout()
            UserManager.toLogin(this)
        }
        msg?.let { ToastUtil.show(this, it) }
    }

    open fun getUserInfo() = true

    open fun getPageTitle(): String? {
        return null
    }

    open fun handleUserInfoUpdate() {

    }
}
