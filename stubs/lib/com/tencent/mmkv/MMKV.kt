// A small replacement for MMKV (com.tencent.mmkv) written from this app's callers: the served AAR's
// native library cannot load on the JVM, so values are kept per key in the app's SharedPreferences
// ("mmkv.default"). initialize must run first (App.onCreate does it).
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences
import java.io.File

class MMKV private constructor(private val prefs: SharedPreferences) {

    fun encode(key: String, value: String?) = put { putString(key, value) }

    fun encode(key: String, value: Int) = put { putInt(key, value) }

    fun encode(key: String, value: Boolean) = put { putBoolean(key, value) }

    fun decodeString(key: String): String? = decodeString(key, null)

    fun decodeString(key: String, defaultValue: String?): String? = read(defaultValue) { prefs.getString(key, defaultValue) }

    @JvmOverloads
    fun decodeInt(key: String, defaultValue: Int = 0) = read(defaultValue) { prefs.getInt(key, defaultValue) }

    @JvmOverloads
    fun decodeBool(key: String, defaultValue: Boolean = false) = read(defaultValue) { prefs.getBoolean(key, defaultValue) }

    fun remove(key: String): MMKV {
        prefs.edit().remove(key).apply()
        return this
    }

    private fun put(edit: SharedPreferences.Editor.() -> Unit): Boolean {
        prefs.edit().apply(edit).apply()
        return true
    }

    // A key stored with another type reads as the default, as a missing key does.
    private fun <T> read(defaultValue: T, get: () -> T): T = try {
        get()
    } catch (e: ClassCastException) {
        defaultValue
    }

    companion object {
        private var appContext: Context? = null

        @JvmStatic
        fun initialize(context: Context): String {
            appContext = context.applicationContext ?: context
            return File(context.filesDir, "mmkv").absolutePath
        }

        @JvmStatic
        fun defaultMMKV(): MMKV {
            val context = appContext ?: throw IllegalStateException("MMKV.initialize(context) was not called")
            return MMKV(context.getSharedPreferences("mmkv.default", Context.MODE_PRIVATE))
        }
    }
}
