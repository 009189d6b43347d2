/*
 * Part of the stub server (see StubServer.kt): VIP plans, coin packages, orders and the coin log.
 * Orders are made for WeChat (type 1) or Alipay (type 2) and stay unpaid: no payment service
 * exists here; only test code pays one. Other areas call [spend] when something costs coins, and
 * [addVipDays] when they give VIP.
 */
package com.drasalio.zhineng.stub

import java.security.MessageDigest

class PayRoutes(val server: StubServer) {
    class Plan(val id: Int, val title: String, val days: Int, val price: Int, val originalPrice: Int, val desc: String)
    class Pack(val id: Int, val price: Int, val coins: Int, val extra: Int, val hot: Boolean)
    class Order(val no: String, val userId: Int, val plan: Plan?, val pack: Pack?, val type: Int) {
        var paid = false
    }
    class CoinLog(val id: Int, val userId: Int, val bought: Boolean, val title: String, val coin: Int, val createdAt: String)

    /** Prices in fen. */
    val plans = listOf(
        Plan(1, "月度会员", 31, 2800, 3800, "无限对话，专属角色"),
        Plan(2, "季度会员", 92, 6800, 11400, "无限对话，专属角色"),
        Plan(3, "年度会员", 366, 19800, 45600, "无限对话，专属角色，绘画加速")
    )
    val packs = listOf(Pack(1, 600, 60, 0, false), Pack(2, 3000, 300, 30, true), Pack(3, 9800, 980, 150, false))
    val orders = LinkedHashMap<String, Order>()
    val coinLogs = ArrayList<CoinLog>()
    private val signKey = "stub-merchant-key"
    private val coinIcon by lazy { server.putFile("coin.png", PicRoutes.png(48, 48, 0xF5B400)) }

    init {
        server.route("api/pay/vip/goods") { _ ->
            plans.map { p ->
                mapOf(
                    "id" to p.id, "title" to p.title, "days" to p.days, "price" to yuan(p.price),
                    "original_price" to yuan(p.originalPrice), "desc" to p.desc, "buyers" to buyers(p)
                )
            }
        }
        server.route("api/pay/vip/order") { call ->
            val user = call.user
            val plan = plans.firstOrNull { it.id == call.int("goods_id") } ?: throw Fail(0, "套餐不存在")
            order(Order(newNo(), user.id, plan, null, payType(call)), plan.price, plan.title)
        }
        server.route("api/pay/coin/list") { _ ->
            packs.map {
                mapOf(
                    "id" to it.id, "price" to yuan(it.price), "price_coin_number" to it.coins,
                    "extra_coin_number" to it.extra, "is_hot" to if (it.hot) 1 else 0, "icon" to coinIcon
                )
            }
        }
        server.route("api/pay/coin/order") { call ->
            val user = call.user
            val pack = packs.firstOrNull { it.id == call.int("id") } ?: throw Fail(0, "金币套餐不存在")
            order(Order(newNo(), user.id, null, pack, payType(call)), pack.price, "${pack.coins}金币")
        }
        // type 2 = bought, 1 = spent
        server.route("api/coin/log") { call ->
            val user = call.user
            val bought = call.int("type", 1) == 2
            val list = coinLogs.filter { it.userId == user.id && it.bought == bought }.reversed()
            server.page(list, call.int("page", 1), LIMIT) {
                mapOf("id" to it.id, "title" to it.title, "coin" to if (it.bought) it.coin else -it.coin, "created_at" to it.createdAt)
            } + ("limit" to LIMIT)
        }
    }

    /** Extends the user's VIP by [days] from its end, or from now when not VIP. */
    fun addVipDays(user: User, days: Int) {
        val from = if (user.isVip()) StubServer.millis(user.expireAt) else System.currentTimeMillis()
        user.roleType = 2
        user.expireAt = StubServer.date(from + days * DAY)
    }

    /** Takes [amount] coins from [user] for [title] and logs it; code 16 when the coins don't reach. */
    fun spend(user: User, amount: Int, title: String) = synchronized(server) {
        if (user.coin < amount) throw Fail(16, "金币不足")
        user.coin -= amount
        log(user, false, title, amount)
    }

    fun log(user: User, bought: Boolean, title: String, coin: Int) {
        coinLogs.add(CoinLog(coinLogs.size + 1, user.id, bought, title, coin, StubServer.now()))
    }

    private fun payType(call: Call) = call.int("type").also { if (it != 1 && it != 2) throw Fail(0, "不支持的支付方式") }

    private fun newNo() = "P" + System.currentTimeMillis() + (orders.size + 1)

    /** The order and what the app hands to the payment SDK: WeChat's PayReq fields or Alipay's order string. */
    private fun order(order: Order, fen: Int, subject: String): Map<String, Any?> {
        orders[order.no] = order
        val nonce = Integer.toHexString(StubServer.random.nextInt())
        val time = (System.currentTimeMillis() / 1000).toString()
        return if (order.type == 1) {
            val pay = sortedMapOf(
                "appid" to APP_ID, "partnerid" to "1900000109", "prepayid" to "wx" + order.no,
                "package" to "Sign=WXPay", "noncestr" to nonce, "timestamp" to time
            )
            mapOf("order_no" to order.no, "pay" to pay + ("sign" to sign(pay.entries.joinToString("&"))), "res" to null)
        } else {
            val res = "app_id=$APP_ID&out_trade_no=${order.no}&subject=$subject&total_amount=${yuan(fen)}&timestamp=$time"
            mapOf("order_no" to order.no, "pay" to null, "res" to res + "&sign=" + sign(res))
        }
    }

    private fun sign(s: String) = MessageDigest.getInstance("MD5").digest("$s&key=$signKey".toByteArray())
        .joinToString("") { "%02X".format(it) }

    /** The last payers of a plan, names masked. */
    private fun buyers(p: Plan) = orders.values.filter { it.paid && it.plan == p }.reversed().take(10)
        .map { server.users[it.userId]?.name?.let { n -> n.take(1) + "**" } ?: "" }

    private fun yuan(fen: Int) = "%d.%02d".format(fen / 100, fen % 100)

    companion object {
        const val APP_ID = "WECHAT_APP_ID"
        const val LIMIT = 10
        const val DAY = 24 * 3600 * 1000L
    }
}
