package com.drasalio.zhineng.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.drasalio.zhineng.entity.event.PicGenEvent
import com.drasalio.zhineng.utils.MMKVUtil
import com.drasalio.zhineng.utils.RetrofitUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus

/**
 * Follows a picture task after its progress page is left ("taskId"): polls it until it is done,
 * then clears MMKVUtil.picTaskId and posts PicGenEvent (1 done, 2 refused by the server).
 */
class PicGeningService : Service() {
    private val scope = MainScope()
    private var job: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val taskId = intent?.getIntExtra("taskId", -1) ?: -1
        if (taskId == -1 || job?.isActive == true) return START_NOT_STICKY
        EventBus.getDefault().postSticky(PicGenEvent(0))
        job = scope.launch {
            while (isActive) {
                // A network error (null) is tried again at the next poll.
                val res = try {
                    withContext(Dispatchers.IO) { RetrofitUtil.apiService.viewTaskProgress(taskId) }
                } catch (e: Exception) {
                    null
                }
                if (res != null && (res.code != 1 || res.data.status == 1)) {
                    MMKVUtil.savePicTaskId(-1)
                    EventBus.getDefault().postSticky(PicGenEvent(if (res.code == 1) 1 else 2))
                    stopSelf()
                    break
                }
                delay(POLL_MS)
            }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        const val POLL_MS = 3000L
    }
}
