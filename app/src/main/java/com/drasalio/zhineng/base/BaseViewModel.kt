package com.drasalio.zhineng.base

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.drasalio.zhineng.utils.ApiService
import com.drasalio.zhineng.utils.RetrofitUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The server's envelope: code 1 is success; any other code is a failure the screen handles. */
data class BaseResponse<T>(val code: Int, val msg: String?, val data: T)

/**
 * Runs server calls in the screen's scope. A failure code, or -1 for a network error, goes to
 * [onFail] when given, else to the screen's onRequestFailed.
 */
open class BaseViewModel(val view: IView) : ViewModel() {
    val apiService: ApiService get() = RetrofitUtil.apiService

    fun <T> launch(
        block: suspend () -> BaseResponse<T>,
        liveData: MutableLiveData<T>,
        dialogLoading: Boolean = true
    ) = launch(block, { liveData.value = it }, dialogLoading)

    fun <T> launch(
        block: suspend () -> BaseResponse<T>,
        onSuccess: (T) -> Unit,
        dialogLoading: Boolean = true,
        onFail: ((Int, String) -> Unit)? = null
    ) = view.life.launch {
        if (dialogLoading) view.showLoading()
        val (code, msg, data) = try {
            withContext(Dispatchers.IO) { block() }
        } catch (e: Exception) {
            BaseResponse(-1, "网络错误，请稍后重试", null)
        } finally {
            if (dialogLoading) view.hideLoading()
        }
        if (!view.isActive) return@launch
        @Suppress("UNCHECKED_CAST")
        if (code == 1) onSuccess(data as T)
        else onFail?.invoke(code, msg ?: "") ?: view.onRequestFailed(code, msg)
    }

    /** Builds any view model of this project with the screen as its IView. */
    class BaseViewModelFactor(private val view: IView) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            modelClass.getConstructor(IView::class.java).newInstance(view)
    }
}
