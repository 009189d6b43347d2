/*
 * Covers MainActivity's first start and its update path. Fields on server.main set the tabs and
 * the published version before start() builds the activity. The consent dialog is the single shown
 * SplashDialog: agreeing sets MMKVUtil.guide and loads the server's tabs, and a link in its text
 * opens WebActivity. Refusing is caught by a SecurityManager that turns the exit into an
 * exception. The update tests set guide first, then check UpdateDialog's version, its close
 * button, the download progress and the install intent.
 */
package com.drasalio.zhineng

import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import com.drasalio.zhineng.activity.MainActivity
import com.drasalio.zhineng.activity.WebActivity
import com.drasalio.zhineng.base.BaseFragment
import com.drasalio.zhineng.entity.VersionBean
import com.drasalio.zhineng.fragment.MineFragment
import com.drasalio.zhineng.fragment.NewHomeFragment
import com.drasalio.zhineng.utils.MMKVUtil
import com.drasalio.zhineng.view.SplashDialog
import com.drasalio.zhineng.view.UpdateDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** First start (consent, the server's tabs) and update (dialog, download, install intent). */
class MainTest : AppTest() {

    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun tabTitles(a: MainActivity) = (0 until a.binding.tabLayout.tabCount).map {
        a.binding.tabLayout.getTabAt(it)!!.customView!!.findViewById<TextView>(R.id.title)!!.text.toString()
    }

    /**
     * The visible page is the single BaseFragment that is not hidden; single() fails if there are
     * none or several.
     */
    private fun shownPage(a: MainActivity) = a.supportFragmentManager.fragments.single { it is BaseFragment<*> && !it.isHidden }

    private fun updateDialog(a: MainActivity): UpdateDialog {
        // Reading updateDialog can throw before it is set, so a throw counts as not showing.
        until { runCatching { a.updateDialog.isShowing }.getOrDefault(false) }
        return a.updateDialog
    }

    @Test
    fun firstStartAsksConsentThenShowsTheServersTabs() {
        server.main.isShow = false
        // showBottom = 3 must produce three tabs.
        server.main.showBottom = 3
        val activity = start()
        val dialog = ShadowDialog.getShownDialogs().filterIsInstance<SplashDialog>().single()
        assertTrue(dialog.isShowing)
        val content = dialog.findViewById<TextView>(R.id.tv_content)!!
        val links = (content.text as Spanned).getSpans(0, content.text.length, ClickableSpan::class.java)
        // The clickable span that starts last in the text is the privacy policy link.
        links.sortedBy { (content.text as Spanned).getSpanStart(it) }.last().onClick(content)
        val web = shadowOf(activity).nextStartedActivity
        assertEquals(WebActivity::class.java.name, web.component?.className)
        assertEquals("隐私政策", web.getStringExtra("title"))

        dialog.findViewById<View>(R.id.btn_ok)!!.performClick()
        assertFalse(dialog.isShowing)
        assertTrue(MMKVUtil.guide)
        until { activity.binding.tabLayout.tabCount == 3 }
        assertEquals(listOf("AI创作", "数字人", "我的"), tabTitles(activity))
        // With these settings, the page shown first is MineFragment.
        assertTrue(shownPage(activity) is MineFragment)

        activity.binding.tabLayout.getTabAt(MainActivity.DIGITAL_ROLE_PAGER_INDEX)!!.view.performClick()
        assertTrue(shownPage(activity) is NewHomeFragment)
    }

    @Test
    fun refusingConsentEndsTheApp() {
        start()
        val dialog = ShadowDialog.getShownDialogs().filterIsInstance<SplashDialog>().single()
        val old = System.getSecurityManager()
        var exited = false
        @Suppress("DEPRECATION")
        System.setSecurityManager(object : SecurityManager() {
            // Every other permission check passes, so only the exit is blocked.
            override fun checkPermission(perm: java.security.Permission?) {}
            // Throws so that the exit cannot end the test JVM, and records that an exit was
            // attempted.
            override fun checkExit(status: Int) {
                exited = true
                throw SecurityException("exit")
            }
        })
        try {
            dialog.findViewById<View>(R.id.btn_cancel)!!.performClick()
        } catch (e: SecurityException) {
        } finally {
            @Suppress("DEPRECATION")
            System.setSecurityManager(old)
        }
        assertTrue(exited)
        // Refusing leaves the consent flag unset.
        assertFalse(MMKVUtil.guide)
    }

    @Test
    fun newerVersionDownloadsWithProgressAndOpensTheInstaller() {
        MMKVUtil.setGuide()
        // force = true must hide the close button.
        server.main.publish("1.1.0", "修复了若干问题", force = true)
        val activity = start()
        val b = updateDialog(activity).binding!!
        assertEquals("v1.1.0", b.tvVersion.text.toString())
        assertEquals(View.GONE, b.closeBtn.visibility)

        b.btnUpdate.performClick()
        // The download runs in the background. The wait ends, after at most 10 s, when the
        // ACTION_VIEW install intent is queued.
        until(10000) { shadowOf(activity).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        val install = shadowOf(activity).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", install.type)
        // The APK is shared through the app's FileProvider with a read grant, not as a raw file
        // path.
        assertEquals("com.drasalio.zhineng.fileprovider", install.data!!.authority)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals("app-1.1.0.apk", install.data!!.lastPathSegment)
        val file = java.io.File(activity.getExternalFilesDir(null), "app-1.1.0.apk")
        // The saved file must match the server's bytes exactly.
        assertTrue(file.readBytes().contentEquals(server.files["app-1.1.0.apk"]))
        assertEquals("升级中100%", b.progressTv.text.toString())
        assertEquals(100, b.progressBar.progress)
    }

    @Test
    fun anUpdateDialogShownAgainShowsTheNewVersionAndProgress() {
        MMKVUtil.setGuide()
        val dialog = UpdateDialog(start()).setVersionBean(VersionBean(androidVersion = "1.1.0"))
        dialog.show()
        dialog.dismiss()
        // The same dialog is shown again with a forced 1.2.0. Version, close button and progress
        // must reflect the new bean, not the first one.
        dialog.setVersionBean(VersionBean(androidVersion = "1.2.0", forceUpdate = 1)).show()
        dialog.setProgress(42)
        assertEquals("v1.2.0", dialog.findViewById<TextView>(R.id.tv_version).text.toString())
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.close_btn).visibility)
        assertEquals("升级中42%", dialog.findViewById<TextView>(R.id.progress_tv).text.toString())
    }
}
