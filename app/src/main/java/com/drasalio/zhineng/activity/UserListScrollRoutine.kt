package com.drasalio.zhineng.activity

import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.delay

/**
 * Starts the buyers line of PurchaseCenterActivity scrolling again a moment after the user let go
 * of it, unless the screen is closing or the line is being moved again.
 */
suspend fun initUserListScrollRoutine(activity: PurchaseCenterActivity) {
    delay(1500)
    val list = activity.binding.listUsers
    if (activity.isFinishing || list.scrollState != RecyclerView.SCROLL_STATE_IDLE) return
    list.postDelayed(PurchaseCenterActivity.AutoScrollRunnable(list), 1)
}
