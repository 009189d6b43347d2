/*
 * Checks invite codes end to end. It covers the code dialog of MyInviteActivity, the VIP rewards
 * the stub server grants, the paged invite list, and a QR scan started from MineFragment that
 * comes back through QRCodeActivity's result. applyCode() lets extra users redeem a code by
 * posting straight to the server with OkHttp under their own token, bypassing the UI, while
 * enter() drives the dialog. Reward checks compare the time left to VIP expiry with multiples of
 * day, with under a minute of slack.
 */
package com.drasalio.zhineng

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.EditText
import com.drasalio.zhineng.activity.MainActivity
import com.drasalio.zhineng.activity.MyInviteActivity
import com.drasalio.zhineng.activity.QRCodeActivity
import com.drasalio.zhineng.adapter.MyInviteListAdapter
import com.drasalio.zhineng.databinding.ActivityMyInviteBinding
import com.drasalio.zhineng.fragment.MineFragment
import com.drasalio.zhineng.stub.StubServer
import com.drasalio.zhineng.stub.User
import com.drasalio.zhineng.utils.ClipboardUtil
import com.drasalio.zhineng.utils.MMKVUtil
import com.drasalio.zhineng.utils.UserManager
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import kotlin.math.abs

/** Invite codes and their rewards, the invite list, and a scanned invite QR from Mine. */
class InviteTest : AppTest() {
    /**
     * One day in milliseconds.
     */
    private val day = 86_400_000L

    /** Milliseconds from now to the user's VIP end. */
    private fun vipLeft(u: User) =
        StubServer.millis(u.expireAt) - System.currentTimeMillis()

    private fun applyCode(invitee: User, code: String) {
        val token = server.login(invitee)["token"] as String
        val request = Request.Builder().url(server.baseUrl + "api/invite/code").header("token", token)
            .post(FormBody.Builder().add("code", code).build()).build()
        // The response is closed unread. Tests check the outcome in server.users.
        OkHttpClient().newCall(request).execute().close()
    }

    /** Opens the code dialog, types [code] (or keeps what it was filled with) and confirms. */
    private fun enter(b: ActivityMyInviteBinding, code: String?) {
        // Tapping the code row opens the dialog; its field and buttons are found through the
        // latest dialog.
        b.layoutInvCode.performClick()
        val field = ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.et_code)
        // A null code leaves the field as the dialog filled it, for example from the clipboard.
        code?.let { field.setText(it) }
        field.rootView.findViewById<View>(R.id.btn_ok).performClick()
    }

    @Test
    fun anotherUsersCodeRewardsBothButOwnCodeIsRefused() {
        val inviter = server.newUser("13800000002")
        val me = loginAs("13800000001")
        val activity = Robolectric.buildActivity(MyInviteActivity::class.java).setup().get()
        val b = activity.binding
        assertEquals(me.user.inviteCode, b.tvCode.text.toString())
        assertEquals(View.VISIBLE, b.layoutInvCode.visibility)
        // A single space counts as empty, and the toast is checked at once, with no wait.
        enter(b, " ")
        assertEquals("请输入邀请码", ShadowToast.getTextOfLatestToast())
        // Cancel closes the dialog left open by the refused blank code.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_cancel).performClick()

        enter(b, me.user.inviteCode)
        until { ShadowToast.getTextOfLatestToast() == "不能填写自己的邀请码" }
        // The refused own code records no inviter.
        assertNull(server.users.getValue(me.user.id).invitedBy)
        assertEquals(View.VISIBLE, b.layoutInvCode.visibility)

        // A code copied from the clipboard fills the dialog.
        ClipboardUtil.copyToClipboard(activity, inviter.inviteCode)
        enter(b, null)
        until { ShadowToast.getTextOfLatestToast() == "填写成功" }
        assertEquals(View.GONE, b.layoutInvCode.visibility)
        // Both get one day of VIP; the app's stored user is refreshed.
        assertTrue(abs(vipLeft(inviter) - day) < 60_000)
        assertTrue(abs(vipLeft(server.users.getValue(me.user.id)) - day) < 60_000)
        // The app's stored user changes asynchronously, so it is polled.
        until { UserManager.currentUser!!.user.roleType == 2 && UserManager.currentUser!!.user.invited == 0 }
    }

    @Test
    fun inviteListPagesAndShowsTheRewardTotals() {
        val me = loginAs()
        // Users 13900000000 to 13900000031 each redeem my code. With 4 seventh invites and 3 tenth
        // invites, the reward is 32 + 4×7 + 3×10 = 90 days.
        repeat(32) { applyCode(server.newUser("1390000%04d".format(it)), me.user.inviteCode) }
        // 32 base days, 7 more for each 7th invite and 10 more for each 10th.
        assertTrue(abs(vipLeft(server.users.getValue(me.user.id)) - 90 * day) < 60_000)

        val activity = Robolectric.buildActivity(MyInviteActivity::class.java).setup().get()
        val b = activity.binding
        // The first page shows 15 invites.
        until { b.rlvList.adapter!!.itemCount == 15 }
        // The third total, 58, equals the 4×7 + 3×10 bonus days.
        assertEquals(listOf("32", "32", "58"), listOf(b.firstTab, b.secondTab, b.thirdTab).map { it.text.toString() })
        assertEquals(View.GONE, b.emptyLayout.visibility)
        b.refreshLayout.autoLoadMore()
        until { b.rlvList.adapter!!.itemCount == 30 }
        // Runs a second of main-looper time before the dialogs open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Refused codes leave the list's paging alone.
        repeat(2) {
            // A code that no user holds is refused by the server.
            enter(b, "V000000")
            until { ShadowToast.getTextOfLatestToast() == "邀请码不存在" }
            // Reset so the next round's until waits for a new toast, not this one.
            ShadowToast.reset()
        }
        b.refreshLayout.autoLoadMore()
        // The third page adds the last 2 rows.
        until { b.rlvList.adapter!!.itemCount == 32 }
        // 32 distinct names show that no page was fetched twice or skipped after the refused
        // codes.
        assertEquals(32, (b.rlvList.adapter as MyInviteListAdapter).data.map { it.name }.toSet().size)
    }

    @Test
    fun scannedInviteQrFromMineAppliesTheCode() {
        val inviter = server.newUser("13800000002")
        val me = loginAs()
        MMKVUtil.setGuide()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val tabs = main.binding.tabLayout
        until { tabs.tabCount > 0 }
        // Selecting the last tab shows the Mine page.
        tabs.getTabAt(tabs.tabCount - 1)!!.select()
        var mine: MineFragment? = null
        // Waits for a MineFragment whose view exists, since the fragment is added asynchronously.
        until { mine = main.supportFragmentManager.fragments.filterIsInstance<MineFragment>().firstOrNull { it.view != null }; mine != null }

        fun scan(text: String) {
            mine!!.binding.btnScan.performClick()
            // The scan button starts QRCodeActivity for a result.
            val started = shadowOf(main).nextStartedActivityForResult
            assertEquals(QRCodeActivity::class.java.name, started.intent.component?.className)
            val qr = Robolectric.buildActivity(QRCodeActivity::class.java, started.intent).setup().get()
            // The scan result is passed to the callback directly, and the scanner must then
            // finish.
            qr.onScanResultCallback(Result(text, null, null, BarcodeFormat.QR_CODE))
            assertTrue(qr.isFinishing)
            // The scanner's result code and intent are handed back to MainActivity.
            shadowOf(main).receiveResult(started.intent, shadowOf(qr).resultCode, shadowOf(qr).resultIntent)
        }
        // Text that is not an invite link is rejected.
        scan("just some text")
        until { ShadowToast.getTextOfLatestToast() == "邀请二维码无效" }

        // A link to the server's invite path with novacode carrying the inviter's code.
        scan(server.baseUrl + "invite?novacode=" + inviter.inviteCode)
        until { server.users.getValue(me.user.id).invitedBy == inviter.id }
        until { ShadowToast.getTextOfLatestToast() == "填写成功" }
    }
}
