/*
 * Holds LiveData for the update check and the main tab configuration, and each fetch method passes
 * one API call and its target LiveData to the base class launch.
 */
package com.drasalio.zhineng.viewmodel

import androidx.lifecycle.MutableLiveData
import com.drasalio.zhineng.base.BaseViewModel
import com.drasalio.zhineng.base.IView
import com.drasalio.zhineng.entity.TabConfig
import com.drasalio.zhineng.entity.UpdateBean
import com.drasalio.zhineng.utils.RetrofitUtil

class MainViewModel(view: IView) :
    BaseViewModel(view) {
    /**
     * Receives the result that checkUpdate hands to launch.
     */
    val updateData = MutableLiveData<UpdateBean>()

    // 首页 Tab 配置数据
    val tabConfig = MutableLiveData<TabConfig>()

    fun checkUpdate() {
        launch({
            RetrofitUtil.apiService.checkUpdate()
        }, updateData)
    }

    fun getMainTabConfig() {
        launch({
            RetrofitUtil.apiService.getMainTabConfig()
        }, tabConfig)
    }


}
