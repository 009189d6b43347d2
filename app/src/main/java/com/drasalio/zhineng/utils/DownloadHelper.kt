/*
 * Fetches a URL with the shared OkHttp client, so the token header is added. It blocks the caller,
 * so it must run off the main thread. The body is streamed into the app's external files
 * directory, or internal storage when that is unavailable. The listener gets onDownloading as the
 * whole percent changes, then onDownloadSuccess. If anything fails, the partial file is deleted
 * first and then onDownloadFailed is called.
 */
package com.drasalio.zhineng.utils

import android.content.Context
import okhttp3.Request
import java.io.File
import java.io.IOException

/** Downloads a file on the calling thread, reporting progress in percent. */
object DownloadHelper {

    interface OnDownloadListener {
        fun onDownloadSuccess(file: File)
        fun onDownloading(progress: Int)
        fun onDownloadFailed(e: Exception)
    }

    fun startDownload(context: Context, url: String, listener: OnDownloadListener) {
        val dir = context.getExternalFilesDir(null) ?: context.filesDir
        // The name is the last path segment without its query: ".../app.apk?x=1" gives "app.apk".
        // A URL ending in "/" falls back to "update.apk". A file of the same name is overwritten.
        val file = File(dir, url.substringAfterLast('/').substringBefore('?').ifEmpty { "update.apk" })
        try {
            RetrofitUtil.client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                val body = response.body
                if (!response.isSuccessful || body == null) throw IOException("下载失败：${response.code}")
                val total = body.contentLength()
                var done = 0L
                var last = -1
                body.byteStream().use { input ->
                    file.outputStream().use { output ->
                        val buffer = ByteArray(8192)
                        while (true) {
                            val n = input.read(buffer)
                            if (n < 0) break
                            output.write(buffer, 0, n)
                            done += n
                            // contentLength is -1 when the server sends no length, so progress
                            // then stays 0 until the end. With 3 MB of 12 MB written, 3*100/12
                            // gives 25.
                            val progress = if (total > 0) (done * 100 / total).toInt() else 0
                            // Reporting only changes sends one callback per percent instead of one
                            // per 8 KB chunk.
                            if (progress != last) {
                                last = progress
                                listener.onDownloading(progress)
                            }
                        }
                    }
                }
            }
            listener.onDownloadSuccess(file)
        } catch (e: Exception) {
            file.delete()
            listener.onDownloadFailed(e)
        }
    }
}
