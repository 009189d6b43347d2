/*
 * Sells membership goods: a loaded goods list is shown as a selectable list, the user picks WeChat
 * or Alipay, and buy checks login and a bound mobile before asking the view model for an order.
 * The order LiveData hands the order to the chosen payment SDK. Success comes back either through
 * the Alipay callback or through onNewIntent with payResult 1, and both run paySuccess, which
 * refreshes the user and closes the screen once roleType rises above 1. A second horizontal list
 * scrolls by itself through a runnable that posts itself again.
 */
package com.drasalio.zhineng.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import com.drasalio.zhineng.adapter.PurchaseCenterVipUserListAdapter
import com.drasalio.zhineng.adapter.PurchaseListAdapter
import com.drasalio.zhineng.base.BaseActivity
import com.drasalio.zhineng.databinding.ActivityPurchaseCenterBinding
import com.drasalio.zhineng.entity.Goods
import com.drasalio.zhineng.utils.OneKeyLoginHelper
import com.drasalio.zhineng.utils.OtherUtils
import com.drasalio.zhineng.utils.ToastUtil
import com.drasalio.zhineng.utils.UserManager
import com.drasalio.zhineng.view.BuyBackDialog
import com.drasalio.zhineng.viewmodel.PurchaseCenterViewModel
import com.qmuiteam.qmui.util.QMUIDisplayHelper
import com.qmuiteam.qmui.util.QMUIStatusBarHelper
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class PurchaseCenterActivity : BaseActivity<ActivityPurchaseCenterBinding>() {

    val viewModel: PurchaseCenterViewModel by viewModel()

    override fun viewInflater(inflater: LayoutInflater): ActivityPurchaseCenterBinding {
        QMUIStatusBarHelper.translucent(this);
        return ActivityPurchaseCenterBinding.inflate(inflater)
    }

    /**
     * Drives the user strip's auto-scroll; it is created in initUserList, and dragging switches
     * its canScroll off.
     */
    private var autoScrollRunnable: AutoScrollRunnable? = null

    /**
     * Keeps the scroll runnable from being posted twice; two posted copies would each repost
     * themselves and double the speed.
     */
    private var userListIsStart = false

    companion object {
        fun toThis(context: Context) {
            context.startActivity(
                Intent(
                    context,
                    PurchaseCenterActivity::class.java
                )
            )
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // An intent with payResult 1 runs the same success path as the Alipay callback; a missing
        // extra reads as 0 and is ignored.
        if (intent?.getIntExtra("payResult", 0) == 1) {
            paySuccess()
        }
    }

    /**
     * Shared list: the goods adapter and the user-strip adapter both read it, and the goods
     * observer appends to it.
     */
    private val goodsData = ArrayList<Goods>()
    private val purchaseListAdapter: PurchaseListAdapter = PurchaseListAdapter(goodsData)

    override fun initView(savedInstanceState: Bundle?) {
        // 获取顶部标题栏布局参数，并设置顶部边距为状态栏高度
        val layoutParams = binding.titleLayout.layoutParams as RelativeLayout.LayoutParams
        layoutParams.topMargin = QMUIDisplayHelper.getStatusBarHeight(this)

        // 预加载登录页面，加速一键登录
        OneKeyLoginHelper.INSTANCE.accelerateLoginPage()

        // 设置列表项点击事件
        purchaseListAdapter.setOnItemClickListener { adapter, view, position ->
            val oldPos = purchaseListAdapter.getCurrentPos()
            // Both the old and the new row are redrawn so the highlight moves; picking row 2 while
            // row 0 is current refreshes rows 0 and 2.
            purchaseListAdapter.setCurrentPos(position)
            purchaseListAdapter.notifyItemChanged(oldPos)
            purchaseListAdapter.notifyItemChanged(purchaseListAdapter.getCurrentPos())
        }
        initUserList()
        // 设置客服图标点击事件
        binding.tvContact.setOnClickListener {
            OtherUtils.wxCustomerService()
        }
        // 设置列表适配器
        binding.rlvList.adapter = purchaseListAdapter
        // 设置支付方式单选按钮点击事件
        binding.rgPayType.setOnCheckedChangeListener { group, checkedId ->
            currentType = if (checkedId == binding.rbWechat.id) {
                // 1 means WeChat; any other checked button gives 2, which the order observer sends
                // to Alipay.
                1
            } else {
                2
            }
        }
        // 设置购买按钮点击事件
        binding.btnBuy.setOnClickListener {
            // Login is checked first, then a bound mobile; either failure shows a toast and opens
            // login, and no order is created.
            if(!UserManager.isLogin()){
                ToastUtil.show(this, "请先登录")
                UserManager.toLogin(this);
                return@setOnClickListener
            }
            val user = UserManager.getCurrentUser()
            val mobile = user?.user?.mobile
            if(mobile.isNullOrEmpty()){
                ToastUtil.show(this, "请先绑定手机号")
                OneKeyLoginHelper.INSTANCE.showLogin(this, loginCallback = {})
                return@setOnClickListener
            }
            // The adapter's current position indexes goodsData, so the highlighted row decides
            // which goods id is ordered.
            val goods = goodsData[purchaseListAdapter.getCurrentPos()]
            pay(goods)
        }

        val goodsDataLiveData = viewModel.goodsData
        goodsDataLiveData.observe(this) {goods ->
            goodsData.addAll(goods)
            // Arriving goods are added after any already held, and every row is redrawn.
            purchaseListAdapter.notifyDataSetChanged()

        }
        val payData = viewModel.orderData
        payData.observe(this){
            // The SDK follows currentType as it is when the order arrives: 1 passes it.pay to
            // WeChat, anything else passes it.res to Alipay, whose callback runs paySuccess.
            if(currentType==1){
                OtherUtils.wxPay(it.pay)
            }else{
                OtherUtils.aliPay(this, it.res) { _, _ ->
                    paySuccess()
                }
            }
        }
        // The result fills the list through the goods observer registered above.
        viewModel.getGoodsData()
    }

    private fun initUserList() {
        val listUsers: RecyclerView = binding.listUsers
        autoScrollRunnable= AutoScrollRunnable(listUsers)
        autoScrollRunnable?.canScroll = true
        listUsers.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Dragging pauses auto-scroll; when the list settles idle after such a pause,
                // initUserListScrollRoutine is launched on a main scope.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    autoScrollRunnable?.canScroll = false
                } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (autoScrollRunnable?.canScroll == false) {
                        MainScope().launch {
                            initUserListScrollRoutine(this@PurchaseCenterActivity)
                        }
                    }
                }
            }
        })
        // Returning true for every touch keeps the RecyclerView's own onTouchEvent from running.
        binding.listUsers.setOnTouchListener { v, event ->
            // 返回 true 表示消费了这个事件，不再传递给下一个组件
            true
        }

        listUsers.setAdapter(PurchaseCenterVipUserListAdapter(goodsData))
        listUsers.setNestedScrollingEnabled(false)
        listUsers.layoutManager?.scrollToPosition(0)
        if(!userListIsStart){
            // The loop starts 1 ms later, and the flag keeps a repeated call from starting a
            // second one.
            binding.listUsers.postDelayed(autoScrollRunnable, 1)
            userListIsStart=true
        }
    }

    /**
     * Asks for fresh user data; each result replaces the stored user, and only when roleType is
     * above 1 does the toast show and the screen close, so roleType 1 or less leaves the screen
     * open.
     */
    fun paySuccess(){
        userViewModel.updateUserData.observe(this){
            val user = UserManager.getCurrentUser()
            if(user!=null){
                user.user=it
                UserManager.login(user)
                if(user.user.roleType>1){
                    ToastUtil.show(this, "购买成功")
                    finish()
                }
            }
        }
        userViewModel.getUserData()
    }
    private var buyBackShown = false
    override fun onBackPressed() {
        // Leaving without buying offers the plan once more (BuyBackDialog); the second back leaves.
        if (buyBackShown) return super.onBackPressed()
        buyBackShown = true
        // Accepting replays the buy button with its login and mobile checks; declining closes the
        // screen.
        BuyBackDialog(this) { isAdd -> if (isAdd) binding.btnBuy.performClick() else finish() }.show()
    }


    /**
     * Payment type: 1 for WeChat, which is the default, and 2 for Alipay; the radio group sets it.
     */
    private var currentType=1
    private fun pay(goods:Goods){
        viewModel.pay(currentType, goods.id)
    }
    /**
     * Scrolls the strip 3 px right every 1 ms by posting itself again. While canScroll is false it
     * keeps polling without moving, and once the view is detached it stops posting, which ends the
     * loop.
     */
    class AutoScrollRunnable(val recyclerView: RecyclerView) :
        Runnable {

        var canScroll: Boolean = true

        override fun run() {
            if (recyclerView.isAttachedToWindow) {
                if (canScroll) {
                    recyclerView.scrollBy(3, 0) // 调整这个值来改变滚动速度，这里的 3 表示每次滚动 3 个单位
                }
                recyclerView.postDelayed(this, 1)
            }
        }
    }
}
