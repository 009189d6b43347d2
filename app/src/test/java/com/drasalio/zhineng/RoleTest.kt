/*
 * Drives the digital-role screens (classify, search, detail, settings and MainActivity's my-roles
 * list) with Robolectric against the shared StubServer. Each test checks the screens against the
 * server's records (server.roles myRoles, likes, searches) and against the app's local database,
 * which it reads through db. Several RoleListFragment instances can exist at once, so listFragment
 * picks the resumed one each time it is asked. Two tests stop the server and start a new
 * StubServer to reach the failure and retry paths.
 */
package com.drasalio.zhineng

import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.drasalio.zhineng.activity.MainActivity
import com.drasalio.zhineng.activity.RoleChatActivity
import com.drasalio.zhineng.activity.RoleClassifyActivity
import com.drasalio.zhineng.activity.RoleDetailActivity
import com.drasalio.zhineng.activity.RoleSearchActivity
import com.drasalio.zhineng.activity.RoleSettingActivity
import com.drasalio.zhineng.adapter.RoleListAdapter
import com.drasalio.zhineng.entity.MyRoleBean
import com.drasalio.zhineng.entity.RoleItemBean
import com.drasalio.zhineng.entity.event.ClearChatEvent
import com.drasalio.zhineng.fragment.NewHomeFragment
import com.drasalio.zhineng.fragment.RoleListFragment
import com.drasalio.zhineng.stub.StubServer
import com.drasalio.zhineng.utils.AppDatabaseUtil
import com.drasalio.zhineng.utils.MMKVUtil
import com.yanzhenjie.recyclerview.SwipeMenuView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Digital roles: browse, search, add, my roles (pin, delete), detail, settings. */
class RoleTest : AppTest() {

    /**
     * Runs the block against AppDatabaseUtil.getInstance() on Dispatchers.IO and blocks the test
     * thread until the result comes back.
     */
    private fun <T> db(block: AppDatabaseUtil.() -> T): T = runBlocking(Dispatchers.IO) { AppDatabaseUtil.getInstance().block() }

    /**
     * Reads tv_name in child order, so only rows that are laid out are counted.
     */
    private fun names(list: RecyclerView) = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tv_name).text.toString() }

    /**
     * The `!!` fails the test when the row at that adapter position has no view holder yet.
     */
    private fun row(list: RecyclerView, position: Int) = list.findViewHolderForAdapterPosition(position)!!.itemView

    /**
     * The pager can keep one list fragment per tab. The first resumed one is taken as the page on
     * screen.
     */
    private fun listFragment(activity: androidx.fragment.app.FragmentActivity) =
        activity.supportFragmentManager.fragments.filterIsInstance<RoleListFragment>().first { it.isResumed }

    @Test
    fun browseAClassifyTabAndPageItsList() {
        loginAs()
        val activity = Robolectric.buildActivity(RoleClassifyActivity::class.java).setup().get()
        until { activity.binding.tabLayout.tabCount == 5 }
        assertEquals("全部", activity.binding.tabLayout.getTabAt(0)!!.text)
        val all = listFragment(activity)
        until { all.binding.rlvList.adapter!!.itemCount == 10 }
        // After an add, a failed load-more is still taken back: the next one asks for page 2 again.
        row(all.binding.rlvList, 0).findViewById<TextView>(R.id.btn_add).performClick()
        // The wait needs both the server's record of the role and the button's label turning to
        // "打开".
        until { server.roles.myRoles.isNotEmpty() && row(all.binding.rlvList, 0).findViewById<TextView>(R.id.btn_add).text.toString() == "打开" }
        ShadowToast.reset()
        // With the server stopped the load-more fails, and a toast marks the failure.
        server.stop()
        all.binding.refreshLayout.autoLoadMore()
        until { ShadowToast.getTextOfLatestToast() != null }
        // A new StubServer replaces the stopped one in server.
        server = StubServer().start()
        val looper = shadowOf(Looper.getMainLooper())
        // Load-more is asked for again on each 100 ms step until 12 items show: the 10 from page 1
        // plus 2 from page 2.
        until { looper.idleFor(Duration.ofMillis(100)); all.binding.refreshLayout.autoLoadMore(); all.binding.rlvList.adapter!!.itemCount == 12 }

        // Without a smooth scroll, as when it has ended: the pager drops the view of "全部".
        activity.binding.viewPager.setCurrentItem(2, false)
        // Both conditions are needed: the fragment for "全部" has lost its view, and the fragment
        // now resumed lists 3 roles.
        until { all.view == null && listFragment(activity).binding.rlvList.childCount == 3 }
        assertEquals(listOf("英语老师", "数学辅导", "历史讲解员"), names(listFragment(activity).binding.rlvList))
        // Back on "全部": its new view lists page 1 once.
        activity.binding.viewPager.setCurrentItem(0, false)
        // The same fragment instance comes back. Its 10 distinct ids show that page 1 is not added
        // a second time.
        until { listFragment(activity) === all && all.binding.rlvList.adapter!!.itemCount == 10 }
        assertEquals(10, (all.binding.rlvList.adapter as RoleListAdapter).data.map { it.id }.distinct().size)
    }

    @Test
    fun searchRecordsHistoryAndListsResults() {
        val activity = Robolectric.buildActivity(RoleSearchActivity::class.java).setup().get()
        // Before any search the hot list holds 4 entries and the recommend list has rows.
        until { activity.binding.rlvHot.adapter?.itemCount == 4 && activity.binding.rlvRecommend.childCount > 0 }
        activity.binding.etSearch.setText("英语")
        // An editor action with IME_ACTION_SEARCH runs the search as the keyboard's search key
        // would.
        activity.binding.etSearch.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        until { activity.binding.searchResultLayout.visibility == View.VISIBLE && listFragment(activity).binding.rlvList.childCount == 1 }
        assertEquals(listOf("英语老师"), names(listFragment(activity).binding.rlvList))
        assertEquals(View.VISIBLE, activity.binding.historyLayout.visibility)
        // The server has counted one search for the keyword.
        assertEquals(1, server.roles.searches["英语"])

        // The history is kept on the device: a new search screen shows it; clearing hides it.
        val again = Robolectric.buildActivity(RoleSearchActivity::class.java).setup().get()
        // A new activity instance shows the earlier keyword, so the history is read from the
        // device rather than from the activity.
        until { again.binding.rlvHistory.childCount == 1 }
        assertEquals("英语", (again.binding.rlvHistory.getChildAt(0).findViewById<TextView>(R.id.tv_keyword)).text.toString())
        again.binding.btnClear.performClick()
        assertEquals(View.GONE, again.binding.historyLayout.visibility)
        val cleared = Robolectric.buildActivity(RoleSearchActivity::class.java).setup().get()
        until { cleared.binding.rlvHot.adapter?.itemCount == 5 }
        assertEquals(View.GONE, cleared.binding.historyLayout.visibility)
    }

    @Test
    fun addedRolesShowInMyRolesWherePinSortsFirstAndDeleteRemoves() {
        val user = loginAs()
        MMKVUtil.setGuide()
        val mainController = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = mainController.get()
        until { main.binding.tabLayout.tabCount > 1 }
        // MainActivity is paused and stopped while the classify screen runs in front. It is
        // brought back later with restart().resume() on the same controller.
        mainController.pause().stop()
        val classify = Robolectric.buildActivity(RoleClassifyActivity::class.java).setup().get()
        until { classify.binding.tabLayout.tabCount == 5 && listFragment(classify).binding.rlvList.childCount > 1 }
        val list = listFragment(classify).binding.rlvList
        // Each of the first two rows starts as "获取" and turns to "打开" once its role is added.
        for (i in 0..1) {
            val button = row(list, i).findViewById<TextView>(R.id.btn_add)
            assertEquals("获取", button.text.toString())
            button.performClick()
            until { row(list, i).findViewById<TextView>(R.id.btn_add).text.toString() == "打开" }
        }
        assertEquals(2, server.roles.myRoles.count { it.userId == user.user.id })

        // "打开" leaves the classify screen for MainActivity's digital-role tab.
        row(list, 0).findViewById<TextView>(R.id.btn_add).performClick()
        until { classify.isFinishing }
        mainController.restart().resume()
        // Coming back, MainActivity has switched to the digital-role tab.
        assertEquals(MainActivity.DIGITAL_ROLE_PAGER_INDEX, main.binding.tabLayout.selectedTabPosition)
        val home = main.supportFragmentManager.fragments.filterIsInstance<NewHomeFragment>().first()
        until { home.isResumed && home.binding.chatList.childCount == 2 }
        // The second row's name is kept before pinning so the test can check where it moves.
        val second = names(home.binding.chatList)[1]
        // Item 0 of row 1's swipe menu pins that row. The row moves to the top, only it shows
        // tv_top, and exactly one database row has isTop set for that role name.
        menu(home.binding.chatList, 1).getChildAt(0).performClick()
        until { names(home.binding.chatList)[0] == second }
        assertEquals(View.VISIBLE, row(home.binding.chatList, 0).findViewById<View>(R.id.tv_top).visibility)
        assertEquals(View.GONE, row(home.binding.chatList, 1).findViewById<View>(R.id.tv_top).visibility)
        until { db { myRoleDao().getAllMyRoleDao(user.user.id) }.singleOrNull { it.isTop }?.getOpenaiRole?.roleName == second }

        // Item 1 of row 0's swipe menu deletes the pinned role. It leaves the list, the server and
        // the local database, leaving one role in each.
        menu(home.binding.chatList, 0).getChildAt(1).performClick()
        until { home.binding.chatList.childCount == 1 }
        assertTrue(second !in names(home.binding.chatList))
        assertEquals(1, server.roles.myRoles.count { it.userId == user.user.id })
        assertEquals(1, db { myRoleDao().getAllMyRoleDao(user.user.id) }.size)
    }

    /**
     * Searches the row's views depth-first for the first SwipeMenuView that has children, skipping
     * empty menu views. The `!!` fails the test when the row has no filled menu.
     */
    private fun menu(list: RecyclerView, position: Int): ViewGroup {
        fun find(v: View): SwipeMenuView? = if (v is SwipeMenuView && v.childCount > 0) v
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(row(list, position))!!
    }

    @Test
    fun detailLikesAndAddsThenSettingsPersistAndClearingEmptiesTheChat() {
        val user = loginAs()
        // Only id 4 is passed in the intent. The name "英语老师" in the share dialog is what the
        // screen loaded for that id.
        val detail = Robolectric.buildActivity(RoleDetailActivity::class.java,
            Intent().putExtra("role", RoleItemBean(id = 4))).setup().get()
        detail.binding.goodBtn.performClick()
        until { detail.binding.goodBtn.isSelected }
        assertEquals(setOf(user.user.id), server.roles.likes[4])
        detail.binding.shareBtn.performClick()
        val share = ShadowDialog.getLatestDialog()
        // Advancing the looper by 200 ms lets the dialog fill its views before tv_name is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals("英语老师", share.findViewById<TextView>(R.id.tv_name).text.toString())
        share.dismiss()
        detail.binding.btnAdd.performClick()
        // The first btnAdd click adds the role: a my-role row appears in the database, and then
        // messages stored under its id as key. The second click opens RoleChatActivity with that
        // same MyRoleBean.
        until { db { myRoleDao().getMyRoleByRoleId(user.user.id, 4) } != null }
        val mine = db { myRoleDao().getMyRoleByRoleId(user.user.id, 4) }!!
        until { db { messageDao().getAllMessageByKey(mine.id.toString()) }.isNotEmpty() }
        detail.binding.btnAdd.performClick()
        until { shadowOf(detail).peekNextStartedActivity() != null }
        val chat = shadowOf(detail).nextStartedActivity
        assertEquals(RoleChatActivity::class.java.name, chat.component!!.className)
        assertEquals(mine, chat.getParcelableExtra<MyRoleBean>("role"))

        val setting = Robolectric.buildActivity(RoleSettingActivity::class.java,
            Intent().putExtra("role", mine)).setup().get()
        // Waiting for a width makes sure the slider is laid out, since the touch position is
        // computed from its size.
        until { setting.binding.slideMsgCount.width > 0 }
        val slider = setting.binding.slideMsgCount
        // The touch lands one pixel inside the right padding, at the right end of the track. It
        // sets the count the label then shows as 10.
        val x = slider.width - slider.paddingRight.toFloat() - 1
        // DOWN at time 0 and UP at 20 ms at the same point, vertically centred, make a tap.
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, slider.height / 2f, 0))
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x, slider.height / 2f, 0))
        assertEquals("连续对话个数：10个", setting.binding.tvMsgCount.text.toString())
        // The new count of 10 must reach both the server's record and the local database.
        until { server.roles.myRoles.single { it.id == mine.id }.talkNumber == 10 }
        until { db { myRoleDao().getMyRole(mine.id!!) }!!.talkNumber == 10 }

        setting.binding.clearBtn.performClick()
        // Confirming the dialog posts a sticky ClearChatEvent keyed by the my-role id and empties
        // that key's stored messages.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_ok).performClick()
        until { EventBus.getDefault().getStickyEvent(ClearChatEvent::class.java)?.key == mine.id.toString() }
        assertTrue(db { messageDao().getAllMessageByKey(mine.id.toString()) }.isEmpty())
    }

    @Test
    fun aFailedListShowsRetryWhichReloads() {
        // The server is stopped before the activity is built, so the first search fails.
        server.stop()
        val activity = Robolectric.buildActivity(RoleSearchActivity::class.java).setup().get()
        activity.binding.etSearch.setText("诗")
        activity.search()
        // The state view is looked up anew on each call because the resumed list fragment can
        // change.
        val state = { listFragment(activity).binding.stateView }
        until { state().visibility == View.VISIBLE && state().findViewByText("加载失败，点击重试") }
        server = StubServer().start()
        // Tapping the state view reloads against the new server; one result shows and the state
        // view is hidden.
        state().performClick()
        until { listFragment(activity).binding.rlvList.childCount == 1 }
        assertEquals(View.GONE, state().visibility)
    }

    /**
     * Returns true only for a visible TextView whose text matches exactly. The visibility of the
     * parent groups is not checked, so a visible TextView inside a hidden group still matches.
     */
    private fun View.findViewByText(text: String): Boolean = when (this) {
        is TextView -> visibility == View.VISIBLE && this.text.toString() == text
        is ViewGroup -> (0 until childCount).any { getChildAt(it).findViewByText(text) }
        else -> false
    }
}
