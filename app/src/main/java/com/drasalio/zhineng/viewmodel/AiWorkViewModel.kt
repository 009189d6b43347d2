/*
 * Loads the AI writing template lists and a template's form fields into two LiveData fields that
 * screens observe.
 */
package com.drasalio.zhineng.viewmodel

import androidx.lifecycle.MutableLiveData
import com.drasalio.zhineng.base.BaseViewModel
import com.drasalio.zhineng.base.IView
import com.drasalio.zhineng.entity.AiCreateItem
import com.drasalio.zhineng.entity.AiDialogueTable

/** AI writing: the template lists (type 1 create, 2 work) and a template's form fields. */
class AiWorkViewModel(view: IView) : BaseViewModel(view) {
    val data = MutableLiveData<List<AiCreateItem>>()
    val tableData = MutableLiveData<List<AiDialogueTable>>()

    fun getList(type: Int) {
        launch({ apiService.getAiWriteList(type) }, data)
    }

    /**
     * Fields land in tableData, apart from data, so a list and a form can be observed at the same
     * time.
     */
    fun getTable(id: String) {
        launch({ apiService.getAiWriteTable(id) }, tableData)
    }
}
