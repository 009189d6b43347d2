package com.drasalio.zhineng.utils

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

class CacheUtils private constructor() {
    /** Writes the picture into the cache and gives a content URI other apps may read (FileProvider). */
    fun bitmap2uri(context: Context, bitmap: Bitmap): Uri {
        val dir = File(context.cacheDir, "share").apply { mkdirs() }
        val file = File(dir, "share_${System.currentTimeMillis()}.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
    }

    companion object {
        private val sInstance = CacheUtils()

        @JvmStatic
        fun getInstance() = sInstance
    }
}
