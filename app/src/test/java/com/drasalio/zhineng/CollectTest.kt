/*
 * Checks CollectActivity against the stub server. Twenty-two favourites are seeded through the
 * real ApiService from a worker thread, and a duplicate is refused. The screen is then checked for
 * its 20-row first page, load-more, and the copy and delete actions of the long-press popup,
 * including two deletes whose replies arrive late and in reverse order. A final test checks the
 * empty page.
 */
package com.drasalio.zhineng

import android.content.ClipboardManager
import android.content.Context
import android.view.View
import com.drasalio.zhineng.activity.CollectActivity
import com.drasalio.zhineng.utils.RetrofitUtil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import kotlin.concurrent.thread

/** Favourites list with paging, copy and delete from the long-press popup. */
class CollectTest : AppTest() {

    /** Runs an ApiService call off the main thread (Retrofit answers on the main looper). */
    private fun <T> api(block: suspend () -> T): T {
        // The worker stores success or failure in result. until keeps the main looper running
        // until it is set, and getOrThrow rethrows any failure on the test thread.
        var result: Result<T>? = null
        thread { result = runCatching { runBlocking { block() } } }
        until { result != null }
        return result!!.getOrThrow()
    }

    private fun longPress(activity: CollectActivity, position: Int) {
        activity.binding.rlvList.findViewHolderForAdapterPosition(position)!!.itemView.performLongClick()
        // A condition that is already true, used only to let pending work such as the popup run
        // once before inWindows looks for it.
        until { true }
    }

    @Test
    fun favouritesPageCopyAndDelete() {
        val me = loginAs()
        api { repeat(22) { RetrofitUtil.apiService.addCollect("收藏$it") } }
        // The same message twice is refused.
        assertEquals(0, api { RetrofitUtil.apiService.addCollect("收藏0") }.code)

        val activity = Robolectric.buildActivity(CollectActivity::class.java).setup().get()
        val list = activity.binding.rlvList
        // The first page holds 20 of the 22, newest first, so index 0 is 收藏21.
        until { list.adapter!!.itemCount == 20 }
        assertEquals("收藏21", activity.dataList[0].message)
        activity.binding.refreshLayout.autoLoadMore()
        until { list.adapter!!.itemCount == 22 }

        longPress(activity, 0)
        inWindows(R.id.menu_copy).performClick()
        val clipboard = RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("收藏21", clipboard.primaryClip!!.getItemAt(0).text.toString())

        longPress(activity, 0)
        inWindows(R.id.menu_del).performClick()
        until { activity.dataList.size == 21 }
        assertEquals(21, server.collects.countOf(me.user.id))
        assertEquals("收藏20", activity.dataList[0].message)

        // Two deletes in a row whose replies come back after both taps: each removes its own row.
        val late = activity.dataList[1].id
        // Deleting row 1 (收藏19) is answered after 500 ms and row 2 (收藏18) after 1500 ms, so both
        // taps happen before either reply. Only 收藏20, then 收藏17, may remain at the top.
        answerLate("api/collect/del") { if (it.int("id") == late) 500 else 1500 }
        longPress(activity, 1)
        inWindows(R.id.menu_del).performClick()
        longPress(activity, 2)
        inWindows(R.id.menu_del).performClick()
        until(4000) { activity.dataList.size == 19 }
        assertEquals(listOf("收藏20", "收藏17"), activity.dataList.take(2).map { it.message })
    }

    @Test
    fun noFavouritesShowsTheEmptyPage() {
        loginAs()
        val activity = Robolectric.buildActivity(CollectActivity::class.java).setup().get()
        until { activity.binding.emptyLayout.visibility == View.VISIBLE }
    }
}
