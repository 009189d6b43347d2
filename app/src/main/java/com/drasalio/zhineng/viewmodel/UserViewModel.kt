/*
 * Wraps the user-account endpoints of apiService so screens can trigger them: each method builds
 * its request arguments and hands a suspend call to the inherited launch. Results reach callers
 * either through the two LiveData fields, which observers read, or through per-call callbacks.
 */
package com.drasalio.zhineng.viewmodel

import androidx.lifecycle.MutableLiveData

import com.drasalio.zhineng.base.BaseViewModel
import com.drasalio.zhineng.base.IView
import com.drasalio.zhineng.entity.InviteListBean
import com.drasalio.zhineng.entity.MinePersonBean
import com.drasalio.zhineng.entity.UserX
import com.google.gson.JsonObject

import java.io.File

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

class UserViewModel(view: IView) : BaseViewModel(view) {
    /**
     * Target for getUserData's result; observers of this field see each new fetch.
     */
    val updateUserData = MutableLiveData<UserX>()
    /**
     * Target for getInviteList; LiveData keeps only the latest value, so successive pages are not
     * merged here.
     */
    val inviteList = MutableLiveData<InviteListBean>()

    /**
     * onFail is optional and passed last to launch; this is the only call in this class that
     * passes dialogLoading = true.
     */
    fun inviteCode(code: String, onFail: ((Int, String) -> Unit)? = null, onSuccess: (Any) -> Unit) {
        launch({ apiService.inviteCode(code) }, onSuccess, dialogLoading = true, onFail)
    }

    fun getInviteList(page: Int) {
        launch({ apiService.getInviteList(page) }, inviteList)
    }

    fun getUserData() {
        launch({ apiService.getUserData() }, updateUserData, dialogLoading = false)
    }

    fun uploadFile(filePath: String, onSuccess: (JsonObject) -> Unit) {
        // The whole file becomes the body; the form field is named "file" and the upload always
        // carries the fixed filename "name.jpg", whatever the real path.
        val requestFile = File(filePath).asRequestBody("multipart/form-data".toMediaType())
        val part = MultipartBody.Part.createFormData("file", "name.jpg", requestFile)
        launch({ apiService.uploadFile(part) }, onSuccess)
    }

    fun updateUserInfo(key: String, value: String, onSuccess: (Any) -> Unit) {
        // Sends exactly one field per call, for example key "k" and value "v" become the map
        // {k=v}.
        val params = mapOf(key to value)
        launch({ apiService.updateUserInfo(params) }, onSuccess)
    }

    fun getPersonData(onSuccess: (MinePersonBean) -> Unit) {
        launch({ apiService.getPersonData() }, { onSuccess(it) }, dialogLoading = false)

    }

    fun deleteAccount(onSuccess: (Any) -> Unit) {
        launch({ apiService.deleteAccount() }, onSuccess)
    }

}
