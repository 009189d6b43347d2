/*
 * Stand-in: the reward-ad SDK the app used is a service that is not rebuilt here, so no ad is
 * loaded or shown and no reward is ever given; the user is told that no ad is available.
 */
package com.drasalio.zhineng.utils

import android.app.Activity

object AdUtils {
    /** Would show a reward ad and call [onReward] once it was watched; here there is none. */
    fun loadRewardAd(activity: Activity, onReward: () -> Unit) {
        ToastUtil.show(activity, "暂无可观看的广告")
    }
}
