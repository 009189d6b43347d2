/*
 * Tests VIP plans and coin packages in PurchaseCenterActivity and CoinBuyActivity against the stub
 * server, where no WeChat or Alipay app exists, so orders are created but stay unpaid. markPaid()
 * settles an order directly on the server. wechatPaid() replays a success response through
 * WXPayEntryActivity and returns the intent it starts. That intent is handed to the buying screen
 * with newIntent, after which the test waits for the screen to finish. The coin log is read from
 * CoinLogActivity's pager, through whichever CoinLogFragment is resumed.
 */
package com.drasalio.zhineng

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.drasalio.zhineng.activity.CoinBuyActivity
import com.drasalio.zhineng.activity.CoinLogActivity
import com.drasalio.zhineng.activity.PurchaseCenterActivity
import com.drasalio.zhineng.fragment.CoinLogFragment
import com.drasalio.zhineng.utils.UserManager
import com.drasalio.zhineng.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.modelpay.PayResp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** VIP plans and coin packages, orders that stay unpaid here, the coin log. */
class PayTest : AppTest() {

    /**
     * Reads one TextView from each attached child, so only laid-out rows are included.
     */
    private fun texts(list: RecyclerView, id: Int) =
        (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(id).text.toString() }

    /** WeChat's answer for a paid order, as its SDK hands it to WXPayEntryActivity; gives the intent it starts. */
    private fun wechatPaid(): Intent {
        val entry = Robolectric.buildActivity(WXPayEntryActivity::class.java).setup().get()
        // errCode 0 is the WeChat SDK's success code.
        entry.onResp(PayResp().apply { errCode = 0 })
        return shadowOf(entry).nextStartedActivity
    }

    /** Test code only: pays an order, granting the plan's VIP days or the package's coins. */
    private fun markPaid(no: String) = synchronized(server) {
        val order = server.pay.orders.getValue(no)
        order.paid = true
        val user = server.users.getValue(order.userId)
        // A plan order adds its VIP days. A package order adds coins plus extra and logs the sum
        // as bought; for package 2 that sum is 330.
        order.plan?.let { server.pay.addVipDays(user, it.days) }
        order.pack?.let {
            user.coin += it.coins + it.extra
            server.pay.log(user, true, "购买金币", it.coins + it.extra)
        }
    }

    @Test
    fun vipOrderStaysUnpaidUntilPaidInTestThenVipArrives() {
        val me = loginAs()
        val controller: ActivityController<PurchaseCenterActivity> =
            Robolectric.buildActivity(PurchaseCenterActivity::class.java).setup()
        val activity = controller.get()
        val list = activity.binding.rlvList
        // The three plans must be laid out.
        until { list.childCount == 3 }
        assertEquals(listOf("月度会员", "季度会员", "年度会员"), texts(list, R.id.tv_title))
        assertEquals("¥68.00", texts(list, R.id.tv_price)[1])

        // Selecting position 1 picks the second plan, which must be the order's plan id 2.
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        activity.binding.btnBuy.performClick()
        until { server.pay.orders.isNotEmpty() }
        // With no WeChat app, the order stays unpaid and a toast says so.
        until { ShadowToast.getTextOfLatestToast() == "未安装微信，订单未支付" }
        val order = server.pay.orders.values.single()
        assertEquals(2, order.plan!!.id)
        assertFalse(order.paid)
        assertFalse(server.users.getValue(me.user.id).isVip())
        assertFalse(UserManager.isVip())
        assertFalse(activity.isFinishing)

        // Test code only: the order is paid, and WeChat reports it through WXPayEntryActivity.
        markPaid(order.no)
        val result = wechatPaid()
        assertEquals(PurchaseCenterActivity::class.java.name, result.component!!.className)
        // Delivers WeChat's result to the open screen, as a new intent would.
        controller.newIntent(result)
        until { activity.isFinishing }
        assertEquals("购买成功", ShadowToast.getTextOfLatestToast())
        assertTrue(UserManager.isVip())
        assertEquals(2, UserManager.currentUser!!.user.roleType)
    }

    @Test
    fun leavingWithoutBuyingOffersThePlanOnceMore() {
        loginAs()
        val activity = Robolectric.buildActivity(PurchaseCenterActivity::class.java).setup().get()
        until { activity.binding.rlvList.childCount == 3 }
        activity.binding.backBtn.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertFalse(activity.isFinishing)
        val time = dialog.findViewById<TextView>(R.id.tv_time)
        // The offer dialog shows a countdown as two-digit minutes and seconds, starting 0.
        until { time.text.toString().matches(Regex("0\\d:\\d\\d")) }
        dialog.findViewById<View>(R.id.tv_close).performClick()
        assertFalse(dialog.isShowing)
        assertTrue(activity.isFinishing)
        // Leaving through the offer dialog creates no order.
        assertTrue(server.pay.orders.isEmpty())
    }

    @Test
    fun buyingLoggedOutAsksForLoginAndMakesNoOrder() {
        val activity = Robolectric.buildActivity(PurchaseCenterActivity::class.java).setup().get()
        until { activity.binding.rlvList.childCount == 3 }
        activity.binding.btnBuy.performClick()
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast())
        // A logged-out buy opens LoginActivity.
        assertEquals("com.drasalio.zhineng.activity.LoginActivity", shadowOf(activity).nextStartedActivity.component!!.className)
        // Lets pending work run before checking that no order reached the server.
        until { true }
        assertTrue(server.pay.orders.isEmpty())
    }

    @Test
    fun coinsPaidInTestArriveAndTheLogListsBoughtAndSpent() {
        val me = loginAs()
        val controller = Robolectric.buildActivity(CoinBuyActivity::class.java).setup()
        val activity = controller.get()
        val list = activity.binding.rlvList
        until { list.childCount == 3 }
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        activity.binding.btnBuy.performClick()
        until { ShadowToast.getTextOfLatestToast() == "未安装微信，订单未支付" }
        val order = server.pay.orders.values.single()
        assertEquals(2, order.pack!!.id)
        assertEquals(0, server.users.getValue(me.user.id).coin)

        markPaid(order.no)
        controller.newIntent(wechatPaid())
        until { activity.isFinishing }
        assertEquals("充值成功", ShadowToast.getTextOfLatestToast())
        // 330 is package 2's coins plus extra.
        assertEquals(330, server.users.getValue(me.user.id).coin)

        // Another area spends coins through the server's spend().
        server.pay.spend(server.users.getValue(me.user.id), 20, "文字绘画")
        val log = Robolectric.buildActivity(CoinLogActivity::class.java).setup().get()
        fun page(i: Int): RecyclerView {
            // Changing the page lets its fragment resume; the resumed CoinLogFragment is taken as
            // that page's.
            log.binding.viewPager.currentItem = i
            until { true }
            val fragment = log.supportFragmentManager.fragments.filterIsInstance<CoinLogFragment>().first { it.isResumed }
            return fragment.binding.rlvList
        }
        val bought = page(0)
        until { bought.childCount == 1 }
        assertEquals(listOf("购买金币"), texts(bought, R.id.tv_title))
        assertEquals(listOf("+330"), texts(bought, R.id.tv_coin))
        val spent = page(1)
        until { spent.childCount == 1 }
        assertEquals(listOf("文字绘画"), texts(spent, R.id.tv_title))
        assertEquals(listOf("-20"), texts(spent, R.id.tv_coin))

        // Paged to 11 rows, then the page's view is made again: it lists page 1 once.
        repeat(10) { server.pay.spend(server.users.getValue(me.user.id), 1, "文字绘画") }
        // The spent log now has 11 entries: the spend of 20 plus ten spends of 1.
        val fragment = log.supportFragmentManager.fragments.filterIsInstance<CoinLogFragment>().first { it.isResumed }
        val looper = shadowOf(Looper.getMainLooper())
        fragment.binding.refreshLayout.autoRefresh()
        // Refresh loads page 1 of 10 rows. The looper advances 100 ms each pass so that posted
        // work can run.
        until { looper.idleFor(Duration.ofMillis(100)); fragment.binding.rlvList.adapter!!.itemCount == 10 }
        // Load-more is repeated each pass until the 11th row arrives.
        until { looper.idleFor(Duration.ofMillis(100)); fragment.binding.refreshLayout.autoLoadMore(); fragment.binding.rlvList.adapter!!.itemCount == 11 }
        // Detaching and attaching rebuilds the fragment's view. Its list must come back with the
        // first page's 10 rows, not extra copies.
        log.supportFragmentManager.beginTransaction().detach(fragment).commitNow()
        log.supportFragmentManager.beginTransaction().attach(fragment).commitNow()
        until { looper.idleFor(Duration.ofMillis(100)); fragment.binding.rlvList.adapter!!.itemCount == 10 }
    }

    @Test
    fun alipayOrderEndsUnpaidWithNoAlipayService() {
        val me = loginAs()
        val activity = Robolectric.buildActivity(CoinBuyActivity::class.java).setup().get()
        until { activity.binding.rlvList.childCount == 3 }
        activity.binding.rbAlipay.performClick()
        activity.binding.btnBuy.performClick()
        // Waits up to 15 s for the Alipay attempt to end unpaid.
        until(15000) { ShadowToast.getTextOfLatestToast() == "支付宝支付未完成，订单未支付" }
        val order = server.pay.orders.values.single()
        assertEquals(2, order.type)
        assertFalse(order.paid)
        // No coins are credited for the unpaid order.
        assertEquals(0, server.users.getValue(me.user.id).coin)
        assertFalse(activity.isFinishing)
    }
}
