/*
 * Wraps the text-to-image API calls, with lists feeding LiveData. A task starts with word2Pic,
 * which stores its id in MMKVUtil and posts a sticky PicGenEvent(0). The progress page then polls
 * viewTaskProgress, which clears the id and posts PicGenEvent(1) once status is 1. taskStateData
 * is shared by the progress poll, task detail and picture detail, so observers see only the latest
 * of these.
 */
package com.drasalio.zhineng.viewmodel

import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.drasalio.zhineng.activity.PicGeningActivity
import com.drasalio.zhineng.base.BaseViewModel
import com.drasalio.zhineng.base.IView
import com.drasalio.zhineng.entity.PicDetailBean
import com.drasalio.zhineng.entity.PicGenDescBean
import com.drasalio.zhineng.entity.PicLabelBean
import com.drasalio.zhineng.entity.PicListBean
import com.drasalio.zhineng.entity.PicStyleBean
import com.drasalio.zhineng.entity.PicTaskBean
import com.drasalio.zhineng.entity.event.PicGenEvent
import com.drasalio.zhineng.utils.MMKVUtil
import org.greenrobot.eventbus.EventBus

/** Text to image: styles, prompts, generation tasks and their progress, the square and my pictures. */
class PicGenerateViewModel(view: IView) : BaseViewModel(view) {
    val picStyleListData = MutableLiveData<List<PicStyleBean>>()
    val descListData = MutableLiveData<List<PicGenDescBean>>()
    val labelListData = MutableLiveData<List<PicLabelBean>>()
    val labelPicList = MutableLiveData<PicListBean>()
    /**
     * Kept private behind the LiveData getter below, so outside code can observe it but not set
     * it.
     */
    private val myPicListData = MutableLiveData<PicListBean>()
    val taskStateData = MutableLiveData<PicTaskBean>()
    val samePicListData = MutableLiveData<List<PicDetailBean>>()

    fun getPicStyleListData() {
        launch({ apiService.getPicStyleList() }, picStyleListData, dialogLoading = false)
    }

    fun getPicGenDescListData() {
        launch({ apiService.getPicGenDescList() }, descListData, dialogLoading = false)
    }

    fun getPicLabelList() {
        launch({ apiService.getPicLabelList() }, labelListData, dialogLoading = false)
    }

    fun getLabelPicList(page: Int, labelId: Int) {
        launch({ apiService.getLabelPicList(page, labelId) }, labelPicList, dialogLoading = false)
    }

    fun getMyPicList(): LiveData<PicListBean> = myPicListData

    fun getMyPicList(page: Int) {
        launch({ apiService.getMyPicList(page) }, myPicListData, dialogLoading = false)
    }

    fun delMyPic(id: Int, onSuccess: () -> Unit) {
        launch({ apiService.delMyPic(id) }, { onSuccess() })
    }

    /**
     * Starts a task. Its id is kept (one task at a time) and MainActivity's badge shows it running.
     * With flag 0 the progress page opens from here; with 1 the caller opens it in [onSuccess].
     */
    fun word2Pic(styleId: Int, prompt: String, frameId: Int, flag: Int = 0, onSuccess: (Int) -> Unit) {
        launch({ apiService.word2Pic(styleId, prompt, frameId) }, { taskId ->
            MMKVUtil.savePicTaskId(taskId)
            // Sticky, so a subscriber that registers later still receives the latest task state.
            EventBus.getDefault().postSticky(PicGenEvent(0))
            if (flag == 0) {
                // view must be a Fragment or itself a Context, otherwise this cast fails.
                val context = if (view is Fragment) view.requireContext() else view as Context
                context.startActivity(Intent(context, PicGeningActivity::class.java).apply {
                    putExtra("taskId", taskId)
                    // styleId goes as a String extra while taskId stays an Int, so the receiver
                    // must read each with the matching getter.
                    putExtra("styleId", "$styleId")
                })
            }
            onSuccess(taskId)
        })
    }

    /** Polls the task; once it is done the kept task id is cleared and the badge shows success. */
    fun viewTaskProgress(taskId: Int) {
        launch({ apiService.viewTaskProgress(taskId) }, {
            // The id check stops a poll of an older task from clearing a newer one. With kept id
            // 7, task 5 finishing leaves 7 in place.
            if (it.status == 1 && MMKVUtil.picTaskId == taskId) {
                MMKVUtil.savePicTaskId(-1)
                EventBus.getDefault().postSticky(PicGenEvent(1))
            }
            // Set whatever the status, so observers see every poll result.
            taskStateData.value = it
        }, dialogLoading = false)
    }

    fun getTaskDetail(taskId: Int) {
        launch({ apiService.getTaskDetail(taskId) }, taskStateData)
    }

    fun getPicDetail(id: Int) {
        launch({ apiService.getPicDetail(id) }, taskStateData)
    }

    fun getSamePicList(styleId: String) {
        launch({ apiService.getSamePicList(styleId) }, samePicListData, dialogLoading = false)
    }
}
