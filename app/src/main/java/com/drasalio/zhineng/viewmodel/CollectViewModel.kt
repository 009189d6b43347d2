/*
 * Loads the paged favourites list into collectData and deletes a favourite by id, reporting
 * success through a callback.
 */
package com.drasalio.zhineng.viewmodel

import androidx.lifecycle.MutableLiveData
import com.drasalio.zhineng.base.BaseViewModel
import com.drasalio.zhineng.base.IView
import com.drasalio.zhineng.entity.CollectListBean

class CollectViewModel(view: IView) : BaseViewModel(view) {
    val collectData = MutableLiveData<CollectListBean>()

    fun getCollectList(page: Int) {
        // Each page replaces collectData's value.
        launch({ apiService.getCollectList(page) }, collectData, dialogLoading = false)
    }

    fun delCollect(id: Int, onSuccess: (Any) -> Unit) {
        launch({ apiService.delCollect(id) }, onSuccess)
    }
}
