/*
 * SMS-code login and phone binding requests. Results reach the caller through callbacks, not
 * LiveData.
 */
package com.drasalio.zhineng.viewmodel

import com.drasalio.zhineng.base.BaseViewModel
import com.drasalio.zhineng.base.IView
import com.drasalio.zhineng.entity.LoginEntity

class BindPhoneViewModel(view: IView) : BaseViewModel(view) {

    fun getLoginCode(phone: String, onSuccess: (Any) -> Unit, onFail: (String) -> Unit) {
        // The failure callback keeps only the message and drops the code passed with it.
        launch({ apiService.getSmsCode(phone) }, onSuccess, onFail = { _, msg -> onFail(msg) })
    }

    fun codeLogin(phone: String, code: String, callback: (LoginEntity?) -> Unit) {
        launch({ apiService.codeLogin(phone, code) }, callback)
    }

    /**
     * The same request as getLoginCode.
     */
    fun getCode(phone: String, onSuccess: (Any) -> Unit, onFail: (String) -> Unit) = getLoginCode(phone, onSuccess, onFail)

    fun bindPhone(phone: String, code: String, onSuccess: (Any) -> Unit) {
        launch({ apiService.bindPhone(phone, code) }, onSuccess)
    }
}
