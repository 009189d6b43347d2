/*
 * Drives the text-to-image flow through Robolectric activities against the StubServer the tests
 * share, checking the screens against the server's own records (server.users coins, server.pics
 * tasks and myPictures). Each test opens MainActivity's third tab with openPicTab, types a prompt,
 * picks a style row by adapter position and follows the started intents: generating opens
 * PicGeningActivity, whose refreshes open PicGenResultActivity. MMKVUtil.picTaskId links the
 * steps: the task id is stored there while a task runs and is -1 when none does. The last test
 * covers the picture square's label tabs, its paging and its detail page.
 */
package com.drasalio.zhineng

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.drasalio.zhineng.activity.CoinBuyActivity
import com.drasalio.zhineng.activity.MainActivity
import com.drasalio.zhineng.activity.MyPicActivity
import com.drasalio.zhineng.activity.PicGenResultActivity
import com.drasalio.zhineng.activity.PicGeningActivity
import com.drasalio.zhineng.adapter.PicSquarePicListAdapter
import com.drasalio.zhineng.fragment.PicGenerateFragment
import com.drasalio.zhineng.fragment.pic_generate.PicSquareFragment
import com.drasalio.zhineng.fragment.pic_generate.PicSquareListFragment
import com.drasalio.zhineng.service.PicGeningService
import com.drasalio.zhineng.stub.PicRoutes
import com.drasalio.zhineng.utils.MMKVUtil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Text to image, progress, result, my pictures, the square. */
class PicTest : AppTest() {

    /**
     * MMKVUtil.setGuide runs before MainActivity is built. The waits keep an order: four tabs must
     * exist before tab 2 can be selected, and rlv_second must hold 6 children before style(pos)
     * can find a row.
     */
    private fun openPicTab(): MainActivity {
        MMKVUtil.setGuide()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        until { main.binding.tabLayout.tabCount == 4 }
        main.binding.tabLayout.getTabAt(2)!!.select()
        until { (main.findViewById<RecyclerView>(R.id.rlv_second)?.childCount ?: 0) == 6 }
        return main
    }

    /**
     * The `!!` fails the test if the row at that adapter position is not laid out, so call this
     * only after openPicTab's wait for six rows.
     */
    private fun MainActivity.style(pos: Int) =
        findViewById<RecyclerView>(R.id.rlv_second).findViewHolderForAdapterPosition(pos)!!.itemView

    /**
     * Used for toasts that come after a server reply. A toast raised on the click itself is read
     * at once with getTextOfLatestToast.
     */
    private fun toastSoon(text: String) = until { ShadowToast.getTextOfLatestToast() == text }

    @Test
    fun generationPaysCoinsAndEndsWithImageOnResultAndInMyPictures() {
        // The balance is set on the server's record of the user. 25 coins less the 10-coin cost of
        // style 0 leaves the 15 checked after the click.
        val user = server.users.getValue(loginAs().user.id).apply { coin = 25 }
        val main = openPicTab()
        val gen = main.findViewById<TextView>(R.id.btn_gen)
        main.findViewById<EditText>(R.id.et_desc).setText("海边的灯塔")
        main.style(0).performClick()
        assertEquals("立即生成(消耗10金币)", gen.text.toString())
        gen.performClick()
        until { shadowOf(main).peekNextStartedActivity() != null }
        val toProgress = shadowOf(main).nextStartedActivity
        assertEquals(PicGeningActivity::class.java.name, toProgress.component!!.className)
        assertEquals(15, user.coin)
        // The task id handed to the progress page is the one stored in MMKVUtil. It must be back
        // at -1 once the result page has been started.
        assertEquals(toProgress.getIntExtra("taskId", -1), MMKVUtil.picTaskId)

        // Each poll moves the task on, until it ends with its image.
        val progress = Robolectric.buildActivity(PicGeningActivity::class.java, toProgress).setup().get()
        // Each btnRefresh click polls the task once. The loop ends when the progress page starts
        // its next activity.
        until {
            progress.binding.btnRefresh.performClick()
            shadowOf(progress).peekNextStartedActivity() != null
        }
        val toResult = shadowOf(progress).nextStartedActivity
        assertEquals(PicGenResultActivity::class.java.name, toResult.component!!.className)
        assertEquals(-1, MMKVUtil.picTaskId)

        val result = Robolectric.buildActivity(PicGenResultActivity::class.java, toResult).setup().get()
        until { result.binding.ivBg.drawable != null && result.binding.tvStyle.text.isNotEmpty() }
        assertEquals("风格:写实", result.binding.tvStyle.text.toString())
        assertEquals("海边的灯塔", result.binding.tvDesc.text.toString())
        // The image passed to the result page is the user's only picture on the server.
        assertEquals(toResult.getStringExtra("img"), server.pics.myPictures(user.id).single().image)

        val mine = Robolectric.buildActivity(MyPicActivity::class.java).setup().get()
        val list = mine.binding.rlvList
        until { list.childCount == 1 }
        list.getChildAt(0).findViewById<View>(R.id.del_btn).performClick()
        until { list.adapter!!.itemCount == 0 }
        assertEquals(0, server.pics.myPictures(user.id).size)

        // Two quick deletes, the second answered last: each removes its own row.
        val pics = server.pics
        // Tasks 1001–1003 are added straight to the server list with status 1, reusing the first
        // task's image, so that the refresh shows three finished pictures.
        for (id in 1001..1003) pics.tasks.add(PicRoutes.Task(id, user.id, pics.styles[0], "p$id", pics.frames[0], 1, 0)
            .apply { status = 1; image = pics.tasks[0].image })
        mine.binding.refreshLayout.autoRefresh()
        // Each check advances the main looper by 100 ms, letting the refresh finish before the row
        // count is read.
        until { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); list.childCount == 3 }
        // Replies to api/pic/delete are held back. The lambda gives 500 for id 1002 and 0 for
        // every other id.
        answerLate("api/pic/delete") { if (it.int("id") == 1002) 500 else 0 }
        list.getChildAt(0).findViewById<View>(R.id.del_btn).performClick()
        list.getChildAt(1).findViewById<View>(R.id.del_btn).performClick()
        until { pics.myPictures(user.id).size == 1 && list.adapter!!.itemCount == 1 }
        // The rows run 1003, 1002, 1001. The clicks on rows 0 and 1 target 1003 and 1002, so only
        // 1001 may remain in the adapter and on the server.
        assertEquals(listOf(1001), (list.adapter as PicSquarePicListAdapter).data.map { it.id })
    }

    @Test
    fun generationIsRefusedWithoutPromptStyleVipOrCoinsAndWhileOneRuns() {
        // 15 coins is enough for the 10-coin style but not for the 20-coin one.
        val user = server.users.getValue(loginAs().user.id).apply { coin = 15 }
        val main = openPicTab()
        val gen = main.findViewById<TextView>(R.id.btn_gen)
        // Both toasts are read right after the click, so the prompt check and then the style check
        // happen before any server call.
        gen.performClick()
        assertEquals("请输入描述词", ShadowToast.getTextOfLatestToast())
        main.findViewById<EditText>(R.id.et_desc).setText("山间小屋")
        gen.performClick()
        assertEquals("请选择风格", ShadowToast.getTextOfLatestToast())

        main.style(4).performClick() // VIP only
        gen.performClick()
        toastSoon("当前风格需要开通VIP")
        main.style(2).performClick() // 20 coins
        gen.performClick()
        // With too few coins the app opens CoinBuyActivity and the balance stays at 15.
        until { shadowOf(main).peekNextStartedActivity()?.component?.className == CoinBuyActivity::class.java.name }
        assertEquals(15, user.coin)

        main.style(0).performClick() // 10 coins: runs
        gen.performClick()
        until { MMKVUtil.picTaskId != -1 }
        // 15 − 10 = 5.
        assertEquals(5, user.coin)
        // While MMKVUtil.picTaskId is set, a second click is refused on the spot; the toast is
        // read synchronously.
        gen.performClick()
        assertEquals("已有绘画任务在排队或者运行，请等待结束后重试", ShadowToast.getTextOfLatestToast())
        // The server keeps the same rule when the app has lost its task id.
        MMKVUtil.savePicTaskId(-1)
        user.coin = 100
        ShadowToast.reset()
        gen.performClick()
        toastSoon("已有绘画任务在排队或者运行，请等待结束后重试")
        // The balance of 100 is unchanged, so the refused request charged nothing.
        assertEquals(100, user.coin)
    }

    @Test
    fun leavingTheProgressPageHandsTheTaskToTheServiceWhichEndsOnTheBadge() {
        // Exactly 10 coins pays for one generation with style 0.
        val user = server.users.getValue(loginAs().user.id).apply { coin = 10 }
        val main = openPicTab()
        main.findViewById<EditText>(R.id.et_desc).setText("林间小路")
        main.style(0).performClick()
        main.findViewById<TextView>(R.id.btn_gen).performClick()
        until { shadowOf(main).peekNextStartedActivity() != null }
        val progress = Robolectric.buildActivity(PicGeningActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // Backing out of the progress page starts PicGeningService, which is read back as the next
        // started service.
        progress.onBackPressed()
        val started = shadowOf(progress).nextStartedService
        assertEquals(PicGeningService::class.java.name, started.component!!.className)
        // The service is built from the same intent and given one start command (flags 0, startId
        // 1).
        Robolectric.buildService(PicGeningService::class.java, started).create().startCommand(0, 1)
        val looper = shadowOf(Looper.getMainLooper())
        // Each check advances the main looper by one second so the service can poll. The check
        // ends when the task id has been cleared.
        until { looper.idleFor(Duration.ofSeconds(1)); MMKVUtil.picTaskId == -1 }
        assertEquals(1, server.pics.myPictures(user.id).size)
        // MainActivity's pic-gen icon now shows the success drawable.
        assertEquals(R.drawable.ic_pic_gen_success, shadowOf(main.binding.ivPicGen.drawable).createdFromResId)
    }

    @Test
    fun squarePagesByLabelAndBlursThePromptForNonVip() {
        loginAs()
        val main = openPicTab()
        // The fragments are nested: PicGenerateFragment sits in the activity's manager,
        // PicSquareFragment in its child manager, and one PicSquareListFragment per label inside
        // that.
        val picTab = main.supportFragmentManager.fragments.filterIsInstance<PicGenerateFragment>().single()
        val square = picTab.childFragmentManager.fragments.filterIsInstance<PicSquareFragment>().single()
        until { square.binding.tabLayout.tabCount == 4 }
        assertEquals("风景", square.binding.tabLayout.getTabAt(0)!!.text.toString())
        until { square.childFragmentManager.fragments.filterIsInstance<PicSquareListFragment>().size == 4 }
        val lists = square.childFragmentManager.fragments.filterIsInstance<PicSquareListFragment>()
            .sortedBy { it.requireArguments().getInt("labelId") }
        // The first page of each label holds 10 pictures.
        until { lists.all { it.binding.rlvList.adapter!!.itemCount == 10 } }
        fun ids(f: PicSquareListFragment) = (f.binding.rlvList.adapter as PicSquarePicListAdapter).data.map { it.id }
        fun labelIds(label: Int) = server.pics.tasks.filter { it.labelId == label }.map { it.id }
        assertEquals(labelIds(1).take(10), ids(lists[0]))
        assertEquals(labelIds(2).take(10), ids(lists[1]))

        // The next page of the first label: its last 3 pictures.
        lists[0].binding.refreshLayout.autoLoadMore()
        val looper = shadowOf(Looper.getMainLooper())
        // Label 1 has 13 tasks on the server: 10 on the first page and 3 on the second.
        until { looper.idleFor(Duration.ofMillis(100)); lists[0].binding.rlvList.adapter!!.itemCount == 13 }
        assertEquals(labelIds(1), ids(lists[0]))

        // Tapping a square row opens the detail page with isSquare set to true.
        lists[0].binding.rlvList.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val toDetail = shadowOf(main).nextStartedActivity
        assertEquals(true, toDetail.getBooleanExtra("isSquare", false))
        val detail = Robolectric.buildActivity(PicGenResultActivity::class.java, toDetail).setup().get()
        until { looper.idleFor(Duration.ofMillis(100)); detail.binding.tvDesc.text.isNotEmpty() }
        // This user is not VIP. The blur view over the prompt is visible, but the text under it is
        // still the full prompt of the first task.
        assertEquals(View.VISIBLE, detail.binding.descBlurView.visibility)
        assertEquals(server.pics.tasks.first().prompt, detail.binding.tvDesc.text.toString())
    }
}
