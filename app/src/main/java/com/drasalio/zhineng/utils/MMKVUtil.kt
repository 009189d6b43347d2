package com.drasalio.zhineng.utils

import com.tencent.mmkv.MMKV

/** Flags and ids kept on the device. */
object MMKVUtil {
    private val kv get() = MMKV.defaultMMKV()

    /** Set once the first-start consent is agreed to. */
    val guide: Boolean get() = kv.decodeBool("guide", false)

    fun setGuide() {
        kv.encode("guide", true)
    }

    /** Set once the home guide overlay has been shown. */
    var homeGuide: Boolean
        get() = kv.decodeBool("home_guide", false)
        set(value) {
            kv.encode("home_guide", value)
        }

    /** The picture task still running, or -1. */
    val picTaskId: Int get() = kv.decodeInt("pic_task_id", -1)

    fun savePicTaskId(id: Int) {
        kv.encode("pic_task_id", id)
    }
}
