/*
 * Base for fragments: the subclass inflates its binding in viewInflater, onCreateView stores it,
 * and initView runs once the view exists. Each fragment is also the IView its view models report
 * to. Loading calls go to the host activity when that activity is an IView, and failures are
 * logged and toasted, with code 2 first clearing the user and opening login. The EventBus
 * registration is kept between onStart and onStop.
 */
package com.drasalio.zhineng.base

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.viewbinding.ViewBinding
import com.drasalio.zhineng.utils.ToastUtil
import com.drasalio.zhineng.utils.UserManager
import kotlinx.coroutines.CoroutineScope
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/** The fragment side of BaseActivity: binding, initView, the IView members and EventBus. */
abstract class BaseFragment<T : ViewBinding> : Fragment(), IView {

    protected val TAG: String = this::class.java.name
    lateinit var binding: T
        protected set

    // Same member extension as BaseActivity: every `by viewModel()` gets this screen as IView.
    inline fun <reified VM : BaseViewModel> BaseFragment<T>.viewModel(
        view: BaseFragment<T> = this,
        factory: ViewModelProvider.Factory? = null
    ): Lazy<VM> = lazy {
        // The factory hands this fragment to the view model, and the provider is scoped to the
        // fragment, so the model lives as long as the fragment does.
        ViewModelProvider(view, factory ?: BaseViewModel.BaseViewModelFactor(view)).get(VM::class.java)
    }

    abstract fun viewInflater(inflater: LayoutInflater): T

    abstract fun initView(savedInstanceState: Bundle?)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = viewInflater(inflater)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView(savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        // isRegistered guards against a second register, which EventBus rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this)
    }

    /** EventBus will not register a class with no subscriber method. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun eventBusDefault(string: String) {
    }

    override fun getLife(): CoroutineScope = lifecycleScope

    /**
     * Gives false once the fragment is detached or its activity is finishing.
     */
    override fun isActive(): Boolean = isAdded && activity?.isFinishing == false

    override fun showLoading(msg: String) {
        (activity as? IView)?.showLoading(msg)
    }

    override fun showLoading() {
        (activity as? IView)?.showLoading()
    }

    override fun hideLoading() {
        (activity as? IView)?.hideLoading()
    }

    override fun onRequestFailed(code: Int, msg: String?) {
        Log.e(TAG, "onRequestFailed: code:\t$code \nmsg:\t$msg")
        if (code == 2) {
            UserManager.logout()
            UserManager.toLogin(requireContext())
        }
        // A null msg skips the toast; code 2 still logs out.
        msg?.let { ToastUtil.show(context, it) }
    }
}
