/*
 * Coin packages, coin purchase orders and paged coin logs from the API, each exposed as its own
 * LiveData.
 */
package com.drasalio.zhineng.viewmodel

import androidx.lifecycle.MutableLiveData
import com.drasalio.zhineng.base.BaseViewModel
import com.drasalio.zhineng.base.IView
import com.drasalio.zhineng.entity.CoinBean
import com.drasalio.zhineng.entity.CoinLogListBean
import com.drasalio.zhineng.entity.OrderBean

class CoinViewModel(view: IView) : BaseViewModel(view) {
    val coinListData = MutableLiveData<List<CoinBean>>()
    val orderBean = MutableLiveData<OrderBean>()
    val coinLogList = MutableLiveData<CoinLogListBean>()

    fun getCoinList() {
        launch({ apiService.getCoinList() }, coinListData)
    }

    /** type 1 WeChat, 2 Alipay. */
    fun coinPay(id: Int, type: Int) {
        launch({ apiService.coinPay(id, type) }, orderBean)
    }

    /** type 2 bought, 1 spent. */
    fun getCoinLogList(page: Int, type: Int) {
        // Each page replaces coinLogList's value, so adding it to the earlier pages is up to the
        // observer.
        launch({ apiService.getCoinLogList(page, type) }, coinLogList, dialogLoading = false)
    }
}
