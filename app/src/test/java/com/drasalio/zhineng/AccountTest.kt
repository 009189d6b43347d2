/*
 * Drives the account screens under Robolectric against the stub server that AppTest starts fresh
 * for each test. Each test logs in through loginAs or the SMS flow and clicks real views. Because
 * server replies arrive off the main thread, each test polls with until before checking both the
 * screen and the server's own user record. Toast texts are compared exactly as the app shows them.
 */
package com.drasalio.zhineng

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import com.drasalio.zhineng.activity.BindPhoneActivity
import com.drasalio.zhineng.activity.LoginActivity
import com.drasalio.zhineng.activity.MainActivity
import com.drasalio.zhineng.activity.PurchaseCenterActivity
import com.drasalio.zhineng.activity.UserInfoActivity
import com.drasalio.zhineng.fragment.MineFragment
import com.drasalio.zhineng.stub.CollectRoutes
import com.drasalio.zhineng.stub.PicRoutes
import com.drasalio.zhineng.stub.StubServer
import com.drasalio.zhineng.utils.MMKVUtil
import com.drasalio.zhineng.utils.UserManager
import com.drasalio.zhineng.view.UserNameEditDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Login by SMS code, bind phone, the Mine page and the user info page. */
class AccountTest : AppTest() {
    /**
     * Eleven digits starting with 13. The login test shows this number is accepted where the
     * seven-digit 1380000 is refused.
     */
    private val phone = "13800000009"

    @Test
    fun loginWithTheCodeTheServerSent() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val b = activity.binding
        // A seven-digit number is refused on the client: the toast shows, the button stays enabled
        // and the server has recorded no code.
        b.etPhone.setText("1380000")
        b.btnGetCode.performClick()
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast())
        assertTrue(b.btnGetCode.isEnabled)
        assertTrue(server.smsCodes.isEmpty())

        b.etPhone.setText(phone)
        b.btnGetCode.performClick()
        // The success toast only appears once the server replies, so the test polls for it. After
        // that, the button must be disabled.
        until { ShadowToast.getTextOfLatestToast() == "验证码发送成功" }
        assertFalse(b.btnGetCode.isEnabled)
        b.checkbox.isChecked = true
        // Picks a code that is sure to differ from the one sent: if the server sent 111111 it
        // types 222222, otherwise 111111.
        b.etCode.setText(if (server.smsCodes[phone] == "111111") "222222" else "111111")
        b.btnCommit.performClick()
        until { ShadowToast.getTextOfLatestToast() == "验证码错误" }
        assertFalse(UserManager.isLogin())

        // The code the stub server recorded for this phone must log in, store a user with this
        // mobile and finish the screen.
        b.etCode.setText(server.smsCodes[phone])
        b.btnCommit.performClick()
        until { UserManager.isLogin() }
        assertEquals(phone, UserManager.getCurrentUser()!!.user.mobile)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun bindPhoneAfterAnInvalidNumber() {
        // Logs in as a different number first, so binding changes that user's phone. user is the
        // server's own record, which is read again at the end.
        val user = server.users[loginAs("13800000001").user.id]!!
        val activity = Robolectric.buildActivity(BindPhoneActivity::class.java).setup().get()
        val b = activity.binding
        // Ten digits starting with 2 fail the format check, so the button stays enabled.
        b.etPhone.setText("2380000000")
        b.btnGetCode.performClick()
        assertTrue(b.btnGetCode.isEnabled)

        b.etPhone.setText(phone)
        b.btnGetCode.performClick()
        until { server.smsCodes[phone] != null }
        b.etCode.setText(server.smsCodes[phone])
        b.btnCommit.performClick()
        until { activity.isFinishing }
        assertEquals(phone, user.phone)
        // Back on the purchase screen, the user fetched again has the new mobile.
        Robolectric.buildActivity(PurchaseCenterActivity::class.java).setup()
        until { UserManager.getCurrentUser()!!.user.mobile == phone }
    }

    /** MainActivity on its last tab, the Mine page. */
    private fun openMine(): Pair<ActivityController<MainActivity>, MineFragment> {
        MMKVUtil.setGuide()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val tabs = controller.get().binding.tabLayout
        // The tabs are added asynchronously, so the helper waits before selecting the last one.
        until { tabs.tabCount > 0 }
        tabs.getTabAt(tabs.tabCount - 1)!!.select()
        // Also returns the controller, so tests can pause and resume MainActivity around other
        // screens.
        return controller to controller.get().supportFragmentManager.fragments.first { it is MineFragment } as MineFragment
    }

    @Test
    fun minePageShowsTheUserAndTheServersCounts() {
        val me = loginAs(phone)
        val user = server.users[me.user.id]!!
        user.name = "小明"
        // Seeds the server with one collect and one picture task with status 1. The page must then
        // show 1 for each, and 0 shares because none were added.
        server.collects.collects.add(CollectRoutes.Collect(1, user.id, "一句话", StubServer.now()))
        server.pics.tasks.add(PicRoutes.Task(900, user.id, server.pics.styles[0], "海", server.pics.frames[0], 1, 0).apply { status = 1 })
        val (_, mine) = openMine()
        // The counts load from the server, so the test waits on the collect count before reading
        // the other fields.
        until { mine.binding.tvCollectCount.text == "1" }
        assertEquals("小明", mine.binding.tvNickname.text.toString())
        assertEquals("剩余试用次数${StubServer.TRIAL_REPLIES}", mine.binding.tvVipStatus.text.toString())
        assertEquals("1", mine.binding.tvPicCount.text.toString())
        assertEquals("0", mine.binding.tvShareCount.text.toString())

        mine.binding.layoutOnlineService.performClick()
        // Robolectric has no WeChat installed, so the online-service entry only shows its toast.
        assertEquals("未安装微信", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun nicknameChangeReachesServerAndHeaderThenLogout() {
        val me = loginAs(phone)
        val (controller, mine) = openMine()
        mine.binding.layoutUser.performClick()
        // The click starts UserInfoActivity by intent, and the test builds that activity itself
        // from the same intent.
        val intent = shadowOf(controller.get()).nextStartedActivity
        assertEquals(UserInfoActivity::class.java.name, intent.component!!.className)
        // Pausing MainActivity now and resuming it later stands for returning to the Mine page,
        // which must then show the fresh user.
        controller.pause()

        val info = Robolectric.buildActivity(UserInfoActivity::class.java, intent).setup().get()
        fun rename(name: String) {
            info.binding.layoutNickname.performClick()
            val dialog = ShadowDialog.getLatestDialog()
            dialog.findViewById<EditText>(R.id.tv_content).setText(name)
            dialog.findViewById<View>(R.id.btn_ok).performClick()
        }
        // A name made only of spaces is refused with a toast.
        rename("  ")
        assertEquals("用户名不可为空", ShadowToast.getTextOfLatestToast())
        rename("新名字")
        until { info.binding.tvNickname.text == "新名字" }
        assertEquals("新名字", server.users[me.user.id]!!.name)
        controller.resume()
        until { mine.binding.tvNickname.text == "新名字" }

        controller.pause()
        // Logout happens while MainActivity is paused. After resume, the Mine page shows the
        // logged-out text and a dash for its counts.
        info.binding.btnLogout.performClick()
        assertTrue(info.isFinishing)
        controller.resume()
        assertEquals("暂未登陆", mine.binding.tvNickname.text.toString())
        assertEquals("-", mine.binding.tvPicCount.text.toString())
    }

    @Test
    fun theNameDialogShownAgainShowsAndReturnsTheNewName() {
        loginAs(phone)
        val info = Robolectric.buildActivity(UserInfoActivity::class.java).setup().get()
        var agreed = ""
        // The same dialog shown twice must show and return the second name, not text left over
        // from the first show.
        val dialog = UserNameEditDialog(info).setOnAgreeAction { agreed = it }
        dialog.show("旧名字")
        dialog.dismiss()
        dialog.show("新名字")
        assertEquals("新名字", dialog.findViewById<EditText>(R.id.tv_content).text.toString())
        dialog.findViewById<View>(R.id.btn_ok).performClick()
        assertEquals("新名字", agreed)
    }

    @Test
    fun avatarUploadAndAccountDeletion() {
        val me = loginAs(phone)
        val info = Robolectric.buildActivity(UserInfoActivity::class.java).setup().get()
        info.binding.layoutAvatar.performClick()
        val pick = shadowOf(info).nextStartedActivityForResult
        val image = File.createTempFile("avatar", ".png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // Answers the image picker with a three-byte file. The upload must then set the same
        // avatar URL on both the server and the client.
        shadowOf(info).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        until { UserManager.getCurrentUser()!!.user.avatar.isNotEmpty() }
        val avatar = server.users[me.user.id]!!.avatar
        assertEquals(avatar, UserManager.getCurrentUser()!!.user.avatar)
        // The server keeps the file under the last path segment of the avatar URL, and it must
        // hold exactly the bytes written.
        assertTrue(server.files[avatar.substringAfterLast("/")]!!.contentEquals(byteArrayOf(1, 2, 3)))

        info.binding.btnDelete.performClick()
        // Clicking btn_cancel in the dialog leads to the deletion that the next checks expect.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_cancel).performClick()
        until { !UserManager.isLogin() }
        // After deletion, the token no longer maps to a user and the stored phone is cleared,
        // while the user record itself remains.
        assertNull(server.userByToken(me.token))
        assertNull(server.users[me.user.id]!!.phone)
    }
}
