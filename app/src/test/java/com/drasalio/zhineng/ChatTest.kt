/*
 * Drives RoleChatActivity under Robolectric against the stub server. open() logs in and grants
 * role 1 once per test, then starts a chat screen and records its controller in opened, so close()
 * can destroy it and clear RoleViewModel.messageMap afterwards. ask() types into the input and
 * clicks send. The other helpers read rendered text back from the message list, where adapter
 * position 0 is the newest row. Every wait goes through wait(), which advances the main looper's
 * clock in 20 ms steps inside until, and stored() reads the persisted messages for key "1" on the
 * IO dispatcher.
 */
package com.drasalio.zhineng

import android.content.Intent
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.drasalio.zhineng.activity.RoleChatActivity
import com.drasalio.zhineng.adapter.MyTipViewHolder
import com.drasalio.zhineng.adapter.MyVipTipViewHolder
import com.drasalio.zhineng.entity.MyRoleBean
import com.drasalio.zhineng.entity.MyTipMessage
import com.drasalio.zhineng.entity.RoleItemBean
import com.drasalio.zhineng.stub.PicRoutes
import com.drasalio.zhineng.stub.RoleRoutes
import com.drasalio.zhineng.stub.StubServer
import com.drasalio.zhineng.utils.AppDatabaseUtil
import com.drasalio.zhineng.viewmodel.RoleViewModel
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** A role's chat — streamed replies, stop, new topic, suggestions, trial quota, favourites. */
class ChatTest : AppTest() {
    /**
     * Zero until open() first logs in. JUnit makes a new instance for each test, so the login and
     * role setup run once per test and later open() calls reuse userId and role.
     */
    private var userId = 0
    private lateinit var role: MyRoleBean

    /** until, letting the main looper's clock run too (the chat posts delayed work). */
    private fun wait(done: () -> Boolean) =
        until(8000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); done() }

    /** Logs in, gives the user role 1 ("面试官") on the server and opens its chat. */
    private fun open(): ActivityController<RoleChatActivity> {
        if (userId == 0) {
            userId = loginAs().user.id
            server.roles.myRoles.add(RoleRoutes.MyRole(1, userId, 1))
            // The server's own JSON for role 1 is parsed back with Gson into a RoleItemBean, so
            // the bean handed to the activity matches what the server describes.
            val json = server.gson.toJson(server.roles.roleJson(server.roles.role(1), null))
            role = MyRoleBean().apply { id = 1; roleId = 1; getOpenaiRole = Gson().fromJson(json, RoleItemBean::class.java) }
        }
        // Every open() passes the same bean as the "role" extra, so a second screen shows the same
        // chat and its history.
        val intent = Intent(RuntimeEnvironment.getApplication(), RoleChatActivity::class.java).putExtra("role", role)
        // setup() takes the activity through create, start and resume. The controller is kept so
        // close() can tear it down.
        return Robolectric.buildActivity(RoleChatActivity::class.java, intent).setup().also { opened.add(it) }
    }

    private val opened = ArrayList<ActivityController<RoleChatActivity>>()

    /** Closes the screens, so none is left on EventBus or streaming for the next test. */
    @After
    fun close() {
        // A test that destroys a controller itself first removes it from opened, so it is not
        // destroyed a second time here.
        opened.forEach { it.pause().stop().destroy() }
        // messageMap is reached through the class, not an activity, so it outlives every screen.
        // It is emptied here so an entry from this test cannot reach the next one.
        RoleViewModel.messageMap.clear()
    }

    /**
     * Collects text depth-first from visible views only. A hidden ViewGroup drops its whole
     * subtree, and leaves that are not TextViews add nothing. For example, a bubble with a visible
     * TextView inside a GONE layout yields no text for that layout.
     */
    private fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** The texts of every message, newest first, each scrolled into view. */
    private fun rows(a: RoleChatActivity): List<String> = (0 until a.binding.msgList.adapter!!.itemCount).flatMap { i ->
        a.binding.msgList.scrollToPosition(i)
        // Rows are bound lazily after scrollToPosition. The wait gives layout a chance to run, and
        // the !! on the next line depends on it.
        wait { a.binding.msgList.findViewHolderForAdapterPosition(i) != null }
        texts(a.binding.msgList.findViewHolderForAdapterPosition(i)!!.itemView)
    }

    /**
     * Null when row 0 is not laid out.
     */
    private fun newest(a: RoleChatActivity) = a.binding.msgList.findViewHolderForAdapterPosition(0)?.itemView

    /**
     * Yields an empty string when there is no newest row or it has no receive_text view, so
     * callers can test for emptiness instead of null.
     */
    private fun reply(a: RoleChatActivity) = newest(a)?.findViewById<TextView>(R.id.receive_text)?.text?.toString() ?: ""

    /** Sends [question] and waits for its reply to end. */
    private fun ask(a: RoleChatActivity, question: String, finish: Boolean = true): String {
        a.binding.chatInput.inputView.setText(question)
        a.binding.chatInput.getmInputSendBtn().performClick()
        // The input stays disabled while a reply streams. A reply counts as finished only once the
        // input is enabled again and the newest bubble has text. With finish = false, the current
        // reply, possibly empty, is returned at once.
        if (finish) wait { a.binding.chatInput.inputView.isEnabled && reply(a).isNotEmpty() }
        return reply(a)
    }

    private fun stored() = runBlocking(Dispatchers.IO) { AppDatabaseUtil.getInstance().messageDao().getAllMessageByKey("1") }

    @Test
    fun aQuestionStreamsIntoItsBubbleAndStaysInHistory() {
        val a = open().get()
        val answer = ask(a, "怎样准备面试？")
        assertTrue(answer, answer.startsWith("关于「怎样准备面试」，作为面试官"))
        // After one question, usedNumber must be TRIAL_REPLIES - 1, so a single reply costs
        // exactly one trial use.
        assertEquals(StubServer.TRIAL_REPLIES - 1, server.users[userId]!!.usedNumber)
        // Storage may lag the screen, so the stored question and answer are polled instead of read
        // once.
        wait { stored().map { it.text } == listOf("怎样准备面试？", answer) }

        // A fresh screen for the same role must load both messages from history.
        val again = open().get()
        wait { again.binding.msgList.adapter!!.itemCount == 2 }
        assertTrue(rows(again).containsAll(listOf("怎样准备面试？", answer)))
    }

    @Test
    fun stopKeepsThePartialReply() {
        // With 300 ms between streamed pieces, stop can be pressed while the reply is still
        // partial.
        server.chats.pieceDelayMs = 300
        val a = open().get()
        ask(a, "如何回答离职原因", finish = false)
        wait { a.binding.btnStop.visibility == View.VISIBLE && reply(a).isNotEmpty() }
        a.binding.btnStop.performClick()
        val partial = reply(a)
        // A real sleep of more than two piece delays. Any piece arriving after stop would show
        // before the comparison.
        Thread.sleep(700)
        wait { a.binding.chatInput.inputView.isEnabled }
        assertEquals(partial, reply(a))
        wait { stored().lastOrNull()?.text == partial }
    }

    @Test
    fun aReplyStillStreamingWhenTheChatClosesGoesOnInTheReopenedChat() {
        val first = open()
        ask(first.get(), "怎样写项目经历")
        // The first question streams at normal speed. Only the second is slowed, so it is still
        // running when the screen is destroyed.
        server.chats.pieceDelayMs = 150
        ask(first.get(), "讲讲面试技巧", finish = false)
        wait { reply(first.get()).isNotEmpty() }
        first.pause().stop().destroy()
        // Removed so close() does not destroy this controller again.
        opened.remove(first)
        val again = open().get()
        // The wait counts the role's key "1" leaving messageMap, together with an enabled input,
        // as the end of the carried-over reply.
        wait { again.binding.chatInput.inputView.isEnabled && !RoleViewModel.messageMap.containsKey("1") }
        val answer = reply(again)
        assertTrue(answer, answer.startsWith("关于「讲讲面试技巧」") && answer.endsWith("。"))
        // drop(2) skips the first question and its answer from earlier in this test.
        wait { stored().map { it.text }.drop(2) == listOf("讲讲面试技巧", answer) }
        // Its suggestions follow the question that was asked.
        wait { again.receiveMessage?.sameQuestion != null }
        assertTrue(again.receiveMessage!!.sameQuestion!!.contains("关于「讲讲面试技巧」，面试官还有什么建议？"))
    }

    @Test
    fun aNewTopicAddsTheSeparatorAndGreetingAndResetsTheServersTopic() {
        val a = open().get()
        ask(a, "简历写多长合适")
        // The server keeps a topic list per pair of user and "1"; one question adds one entry.
        assertEquals(1, server.chats.topics[userId to "1"]!!.size)
        a.binding.btnRefresh.performClick()
        wait { texts(a.binding.msgList).containsAll(listOf("—— 新话题 ——", role.getOpenaiRole!!.message)) }
        // After the refresh, the server holds no topic for this pair.
        wait { server.chats.topics[userId to "1"] == null }
    }

    @Test
    fun suggestionsShowUnderTheFinishedReplyAndATapSendsOne() {
        val a = open().get()
        ask(a, "怎样写项目经历")
        val list = { newest(a)?.findViewById<RecyclerView>(R.id.rlv_same_question) }
        // The suggestion layout must be visible and its list must have at least one laid-out child
        // before the first suggestion is read and tapped.
        wait { newest(a)!!.findViewById<View>(R.id.same_question_layout)!!.visibility == View.VISIBLE && (list()?.childCount ?: 0) > 0 }
        val first = list()!!.findViewHolderForAdapterPosition(0)!!.itemView
        val question = texts(first).single()
        assertEquals("关于「怎样写项目经历」，面试官还有什么建议？", question)
        first.performClick()
        // A tapped suggestion is sent like a typed question: the server topic grows to two
        // entries, and the input is enabled again when its reply ends.
        wait { server.chats.topics[userId to "1"]!!.size == 2 && a.binding.chatInput.inputView.isEnabled }
        assertTrue(rows(a).contains(question))
    }

    @Test
    fun aTrialUserWithNoRepliesLeftGetsTheVipTip() {
        val a = open().get()
        // Setting usedNumber to 0 leaves this user no trial replies.
        server.users[userId]!!.usedNumber = 0
        ask(a, "帮我模拟一次产品经理面试", finish = false)
        // Instead of a reply bubble, row 0 becomes a MyVipTipViewHolder.
        wait { a.binding.msgList.findViewHolderForAdapterPosition(0) is MyVipTipViewHolder }
        assertTrue(texts(a.binding.msgList).contains("试用次数已用完，开通会员即可无限畅聊"))
        assertTrue(a.binding.chatInput.inputView.isEnabled)
        // The refused question leaves the count at 0.
        assertEquals(0, server.users[userId]!!.usedNumber)
    }

    @Test
    fun aRecycledTipHolderShowsNoIconOfAnEarlierTip() {
        val a = open().get()
        // Holders are built directly instead of through the adapter, so onBind can be called on
        // one holder several times in a row.
        fun holder() = MyTipViewHolder(LayoutInflater.from(a).inflate(R.layout.item_tip_text, a.binding.msgList, false), false)
        // compoundDrawables[0] is the left drawable of title_tv, where the tip's icon is shown.
        fun icon(h: MyTipViewHolder) = h.itemView.findViewById<TextView>(R.id.title_tv).compoundDrawables[0]
        // Two 18×18 PNGs are put on the stub server. Each putFile result is passed to MyTipMessage
        // as the icon.
        val (red, blue) = listOf(0xFF0000, 0x0000FF).map { server.putFile("tip_$it.png", PicRoutes.png(18, 18, it)) }
        val tip = holder()
        tip.onBind(MyTipMessage("简历", "简历写多长合适", red))
        // The first icon must be showing before the rebinds, so that clearing it can be observed.
        wait { icon(tip) != null }
        // Bound again while the next icon loads, then to a tip with no icon.
        tip.onBind(MyTipMessage("面试", "怎样准备面试？", blue))
        tip.onBind(MyTipMessage("薪资", "如何谈薪资"))
        // A second holder loading the same blue icon marks a point where that load has finished.
        // By then, the first holder's late load must not have set an icon.
        val other = holder().apply { onBind(MyTipMessage("面试", "怎样准备面试？", blue)) }
        wait { icon(other) != null }
        assertNull(icon(tip))
    }

    @Test
    fun collectFromABubbleReachesTheFavourites() {
        val a = open().get()
        val answer = ask(a, "如何回答离职原因")
        // A long press on the reply text opens the popup that holds menu_collect.
        newest(a)!!.findViewById<View>(R.id.receive_text)!!.performLongClick()
        // inWindows throws until the popup's view exists, so its success is the wait condition.
        wait { runCatching { inWindows(R.id.menu_collect) }.isSuccess }
        inWindows(R.id.menu_collect).performClick()
        wait { server.collects.collects.any { it.userId == userId && it.message == answer } }
        assertEquals("收藏成功", ShadowToast.getTextOfLatestToast())
    }
}
