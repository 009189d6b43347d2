/*
 * Builds MainActivity after setGuide, waits for its tab layout to fill, and checks the tab titles
 * against the main_bottom_tab_titles array. It then walks the visible view tree for its texts and
 * renders the decor view to a PNG.
 */
package com.drasalio.zhineng

import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.drawToBitmap
import com.drasalio.zhineng.activity.MainActivity
import com.drasalio.zhineng.utils.MMKVUtil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import java.io.File

/**
 * The start (README): MainActivity comes up through the manifest and Application against the stub
 * server; the texts on screen are printed and a screenshot is saved in target/screens/.
 */
class AppStartTest : AppTest() {

    @Test
    fun mainActivityShowsTheServersTabs() {
        MMKVUtil.setGuide()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        until { activity.binding.tabLayout.tabCount > 0 }
        val titles = activity.resources.getStringArray(R.array.main_bottom_tab_titles).toList()
        assertEquals(titles, (0 until activity.binding.tabLayout.tabCount).map {
            activity.binding.tabLayout.getTabAt(it)!!.customView!!.findViewById<TextView>(R.id.title).text.toString()
        })

        val root = activity.window.decorView
        println("MainActivity shows: " + texts(root).joinToString(" | "))
        val file = File("target/screens/main.png").apply { parentFile!!.mkdirs() }
        // AppTest's NATIVE graphics mode lets drawToBitmap render real pixels. The quality value
        // of 100 is ignored for PNG.
        file.outputStream().use { root.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: " + file.absolutePath)
    }

    private fun texts(view: View): List<String> = when {
        // A view that is not visible prunes its whole subtree. Only non-blank TextView texts are
        // kept, in child order.
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
