package com.drasalio.zhineng

import android.app.Application
import com.drasalio.zhineng.utils.UserManager
import com.tencent.mmkv.MMKV

/** The Application: device storage and the stored user are ready before the first screen. */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        instance = this
        MMKV.initialize(this)
        UserManager.restore()
    }

    companion object {
        lateinit var instance: App
            private set
    }
}
