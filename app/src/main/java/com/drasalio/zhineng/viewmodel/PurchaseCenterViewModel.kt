/*
 * Backs the purchase screen. getGoodsData and pay each pass a server call and the LiveData for its
 * result to BaseViewModel's launch, so observers of goodsData or orderData get the goods list or
 * the order for a payment.
 */
package com.drasalio.zhineng.viewmodel

import androidx.lifecycle.MutableLiveData
import com.drasalio.zhineng.base.BaseViewModel
import com.drasalio.zhineng.base.IView
import com.drasalio.zhineng.entity.Goods
import com.drasalio.zhineng.entity.OrderBean

class PurchaseCenterViewModel(view: IView) : BaseViewModel(view) {
    val goodsData = MutableLiveData<List<Goods>>()
    val orderData = MutableLiveData<OrderBean>()

    fun getGoodsData() {
        launch({ apiService.getGoodsData() }, goodsData)
    }

    /** type 1 WeChat, 2 Alipay. */
    fun pay(type: Int, goodsId: Int) {
        launch({ apiService.pay(type, goodsId) }, orderData)
    }
}
