/*
 * Writes a bitmap as a PNG at quality 100 into the shared Pictures collection through MediaStore.
 * It uses the app-wide context from App.instance, so no caller context is needed.
 */
package com.drasalio.zhineng.utils

import android.content.ContentValues
import android.graphics.Bitmap
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.annotation.RequiresApi
import com.drasalio.zhineng.App

object FileUtils {
    /**
     * Saves the picture to the gallery (Pictures/) through MediaStore, as Android Q and newer want;
     * false when the gallery takes no new entry.
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    fun saveImageInQ(bitmap: Bitmap): Boolean {
        val resolver = App.instance.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_${System.currentTimeMillis()}.png")
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
            // IS_PENDING 1 hides the new entry from other apps while the bytes are written.
            // Clearing it after the write makes the picture visible in the gallery.
            put(MediaStore.Images.Media.IS_PENDING, 1)
        }
        // insert gives null when the provider refuses the row. This is the only place that returns
        // false.
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return false
        resolver.openOutputStream(uri)?.use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        values.clear()
        values.put(MediaStore.Images.Media.IS_PENDING, 0)
        resolver.update(uri, values, null, null)
        return true
    }
}
