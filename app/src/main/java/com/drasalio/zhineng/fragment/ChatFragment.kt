/*
 * Runs the home chat screen, where a question typed in the input or picked from a tip item is sent
 * and the reply is streamed into a message list. sendMessage adds the sent bubble and a
 * placeholder reply, then starts HomeViewModel.stream. Each stream callback goes to updateMsg,
 * which fills the placeholder and, on code -1 or -2, ends the turn and saves the pair. Request
 * failures arrive in onRequestFailed, which closes or replaces the placeholder. The receiveMessage
 * and sendMessage fields carry the current turn between these methods, and isReceiveing blocks a
 * second send until the turn ends. The screen also shows a first-run guide overlay, a refresh hint
 * popup and an optional ad image.
 */
package com.drasalio.zhineng.fragment

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import cn.jiguang.imui.commons.models.IMessage
import cn.jiguang.imui.messages.CustomMsgConfig
import cn.jiguang.imui.messages.MsgListAdapter
import com.binioter.guideview.GuideBuilder
import com.bumptech.glide.Glide
import com.drasalio.zhineng.R
import com.drasalio.zhineng.activity.PurchaseCenterActivity
import com.drasalio.zhineng.adapter.MyMessageViewHolder
import com.drasalio.zhineng.adapter.MyTipViewHolder
import com.drasalio.zhineng.adapter.MyVipTipViewHolder
import com.drasalio.zhineng.base.BaseFragment
import com.drasalio.zhineng.databinding.FragmentChatBinding
import com.drasalio.zhineng.entity.MyMessage
import com.drasalio.zhineng.entity.MyTipMessage
import com.drasalio.zhineng.entity.MyVipTipMessage
import com.drasalio.zhineng.entity.event.ClearChatEvent
import com.drasalio.zhineng.utils.MMKVUtil
import com.drasalio.zhineng.utils.MyImageLoader
import com.drasalio.zhineng.utils.ToastUtil
import com.drasalio.zhineng.utils.UserManager
import com.drasalio.zhineng.view.ChatRefreshPop
import com.drasalio.zhineng.view.FirstGuideComponent
import com.drasalio.zhineng.view.SecondGuideComponent
import com.drasalio.zhineng.view.SkipGuideComponent
import com.drasalio.zhineng.view.TipDialog
import com.drasalio.zhineng.viewmodel.HomeViewModel
import com.gyf.immersionbar.ImmersionBar
import com.qmuiteam.qmui.util.QMUIDisplayHelper
import com.qmuiteam.qmui.util.QMUIKeyboardHelper
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.koin.androidx.viewmodel.ext.android.viewModel

class ChatFragment : BaseFragment<FragmentChatBinding>() {

    override fun viewInflater(inflater: LayoutInflater): FragmentChatBinding {
        return FragmentChatBinding.inflate(layoutInflater)
    }

    val viewModel: HomeViewModel by viewModel()
    /**
     * True while a reply is in progress. The setter also locks the input field and swaps its hint,
     * so setting the flag is enough to keep the input state in step. The send button and tip taps
     * both check it before starting a turn.
     */
    var isReceiveing = false
        set(value) {
            field = value
            if (value) {
                binding.chatInput.inputView.hint = "创作秀正在思考..."
                binding.chatInput.inputView.isEnabled = false
            } else {
                binding.chatInput.inputView.isEnabled = true
                binding.chatInput.inputView.hint = "请输入您的问题"
            }
        }
    /**
     * Set to the current wall-clock milliseconds each time a streamed chunk reaches updateMsg.
     */
    var time = 0L
    /**
     * Created in initView. handleClearChat checks isInitialized because a clear event can arrive
     * before initView has run.
     */
    lateinit var adapter: MsgListAdapter<IMessage>

    /**
     * Each observer is registered before the view model request that feeds it. preMessage is
     * observed before getHomePreMessage is called, and historyChat before getChatHistory. The
     * adapter is built earlier in this method, because both observers write into it.
     */
    override fun initView(savedInstanceState: Bundle?) {
        binding.root.setPadding(0, ImmersionBar.getStatusBarHeight(this), 0, 0)
        viewModel.initCurrentMessageList("home")
        // On ACTION_DOWN, the keyboard is hidden only when a focused view exists and is attached
        // to a window. Returning false lets the touch continue to the views underneath.
        binding.root.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                if (requireActivity().currentFocus != null) {
                    if (requireActivity().currentFocus?.windowToken != null) {
                        QMUIKeyboardHelper.hideKeyboard(binding.root)
                    }
                }
            }
            false
        }
        binding.chatInput.setShowBottomMenu(false)
        binding.chatInput.getmInputSendBtn().setOnClickListener {
            if (!isReceiveing) sendMessage()
        }
        binding.btnBuy.setOnClickListener {
            PurchaseCenterActivity.toThis(requireContext())
        }
        // The confirm action clears the list, reloads the preset greeting messages and empties the
        // view model's in-memory conversation. handleClearChat repeats the same three steps.
        binding.btnDelete.setOnClickListener {
            TipDialog(requireContext()) {
                adapter.clear()
                viewModel.getHomePreMessage()
                viewModel.currentMessageList.clear()
            }.show()
        }
        binding.btnRefresh.setOnClickListener {
            // The button stays unclickable until onAnimationEnd re-enables it, so taps during the
            // one-second spin are ignored.
            binding.btnRefresh.isClickable = false
            // One full turn from 0 to 360 degrees around the button's centre (pivot 0.5 of its own
            // width and height), played once.
            val animation = RotateAnimation(
                0f, 360f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f
            )
            animation.duration = 1000
            animation.repeatMode = RotateAnimation.RESTART
            animation.repeatCount = 0
            animation.setAnimationListener(object : Animation.AnimationListener{
                override fun onAnimationStart(animation: Animation?) {

                }

                override fun onAnimationEnd(animation: Animation?) {
                    binding.btnRefresh.isClickable = true
                    binding.btnRefresh.animation = null
                }

                override fun onAnimationRepeat(animation: Animation?) {
                }
            })
            binding.btnRefresh.startAnimation(animation)
            viewModel.refreshChat("home")
        }
        binding.msgList.addOnLayoutChangeListener { _, _, _, right, _, _, _, _, _ -> }
        binding.chatInput.chatInputContainer.setBackgroundColor(Color.parseColor("#FF393940"))
        binding.chatInput.inputView.maxLines = 7
        binding.chatInput.inputView.setPadding(binding.chatInput.inputView.paddingLeft, QMUIDisplayHelper.dpToPx(10), binding.chatInput.inputView.paddingRight, QMUIDisplayHelper.dpToPx(10))
        binding.chatInput.inputView.setTextColor(Color.WHITE)
        // Sent and received text both use MyMessageViewHolder with the same item_send_text layout.
        val holdersConfig = MsgListAdapter.HoldersConfig()
        holdersConfig.setSenderTxtMsg(
            MyMessageViewHolder::class.java,
            R.layout.item_send_text
        )
        holdersConfig.setReceiverTxtMsg(
            MyMessageViewHolder::class.java,
            R.layout.item_send_text
        )
        adapter = MsgListAdapter("0", holdersConfig, MyImageLoader(requireContext()))
        // Menu index 0 collects the message, 1 deletes it, and 2 switches the list into
        // multi-select mode.
        adapter.setOnMenuItemClickListener { index, message ->
            when(index) {
                0 -> collectMsg(message as MyMessage)
                1 -> delMsg(message as MyMessage) // 删除消息
                2 -> {
                    // 多选模式
                    updateSelectMode(true)
                }
            }
        }
        // A zero change duration means the many updateMessage calls during streaming redraw the
        // item without a change animation.
        binding.msgList.itemAnimator?.changeDuration = 0
        binding.btnCancel.setOnClickListener {
            updateSelectMode(false)
        }
        // Each selected message is removed from both the adapter and the view model. Select mode
        // stays on afterwards until Cancel is tapped.
        binding.btnDel.setOnClickListener {
            adapter.selectedMessages.forEach {
                delMsg(it as MyMessage)
            }
        }
        // Type 99 is the tip message type registered below. Tapping a tip sends its subTitle as
        // the question. This path skips the login and blank-text checks in sendMessage, and it
        // creates the placeholder only after the delay.
        adapter.setOnMsgClickListener {
            if (it.type == 99) {
                if (it is MyTipMessage && !isReceiveing) {
                    isReceiveing = true
                    sendMessage = MyMessage(it.subTitle, IMessage.MessageType.SEND_TEXT.ordinal, IMessage.MessageStatus.SEND_SUCCEED)
                    adapter.addToStart(sendMessage, false)
                    lifecycleScope.async {
                        delay(200)
                        receiveMessage = MyMessage("", IMessage.MessageType.RECEIVE_TEXT.ordinal, IMessage.MessageStatus.RECEIVE_GOING)
                        adapter.addToStart(receiveMessage, true)
                        viewModel.stream(sendMessage!!.text!!) { msg, code ->
                            updateMsg(msg, code)
                        }
                    }
                }
            }
        }
        // Registers two custom item types: 99 for tip messages and 98 for the VIP tip that
        // onRequestFailed inserts for codes 10 and 12.
        val myTipTextCfg = CustomMsgConfig(
            99,
            R.layout.item_tip_text, true,MyTipViewHolder::class.java
        )
        val myVipTipTextCfg = CustomMsgConfig(
            98,
            R.layout.item_vip_tip_text, true, MyVipTipViewHolder::class.java
        )
        adapter.addCustomMsgType(
            99,
            myTipTextCfg
        )
        adapter.addCustomMsgType(
            98,
            myVipTipTextCfg
        )
        binding.msgList.setAdapter(adapter)
        // Preset messages are appended at the end of the list, which is the oldest side because
        // position 0 is the newest. The 300 ms delay leaves time for layout, since showGuide
        // targets the last child view of the layout manager.
        viewModel.preMessage.observe(this) {
            if (it.isNullOrEmpty()) return@observe
            adapter.addToEnd(it)
            binding.msgList.postDelayed({
                showGuide()
            }, 300)
        }
        viewModel.getHomePreMessage()
        // On every keyboard open or close, the list jumps to the newest message after 50 ms so it
        // follows the resized area.
        QMUIKeyboardHelper.setVisibilityEventListener(activity) { isOpen, heightDiff ->
            binding.msgList.postDelayed({
                scrollToBottom()
            }, 50)
            return@setVisibilityEventListener false
        }
        // Each history message is added at the newest end in the order it is delivered, then the
        // list scrolls to position 0.
        viewModel.historyChat.observe(this) {
            it.forEach {message ->
                adapter.addToStart(message, false)
            }
            scrollToBottom()
        }
        viewModel.getChatHistory("home")
        // The ad appears only when isShow is 1. Tapping it opens jumpUrl with ACTION_VIEW, and any
        // exception, such as no app being able to handle the link, is printed instead of crashing.
        // The close button hides both views only for this view's lifetime.
        viewModel.homeAd {
            it?.let {ad ->
                if (ad.isShow == 1) {
                    binding.ivAd.visibility = View.VISIBLE
                    binding.ivCloseAd.visibility = View.VISIBLE
                    binding.ivAd.setOnClickListener {
                        val intent = Intent()
                        intent.action = Intent.ACTION_VIEW
                        intent.data = Uri.parse(ad.jumpUrl)
                        try {
                            startActivity(intent)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    binding.ivCloseAd.setOnClickListener {
                        binding.ivAd.visibility = View.GONE
                        binding.ivCloseAd.visibility = View.GONE
                    }
                    Glide.with(this).load(ad.img).into(binding.ivAd)
                }
            }
        }
    }

    var chatRefreshPop: ChatRefreshPop? = null
    /**
     * Dismisses the refresh hint popup when the fragment is hidden, so it does not stay over other
     * content.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        if (hidden) {
            chatRefreshPop?.dismiss()
        }
        super.onHiddenChanged(hidden)
    }

    /**
     * Lets users who have already seen the guide get the refresh popup at most once per fragment
     * instance, even when preMessage emits again after a clear.
     */
    var isFirst = true
    /**
     * When MMKVUtil.homeGuide is false, the guide runs in two stages. First a transparent
     * full-screen skip layer (guide) sits over a highlight of the last list child (secondGuide).
     * Dismissing that highlight, without skipping, builds a new skip layer over a highlight of the
     * chat input (thirdGuide), and dismissing thirdGuide shows the refresh popup. Skip works at
     * either stage.
     */
    private fun showGuide() {
        if (!MMKVUtil.homeGuide) {
            // 显示引导
            var clickSkip = false
            var guideComponent = SkipGuideComponent()
            // guide and guideComponent are vars because the first stage's onDismiss replaces them.
            // Later click handlers dismiss whichever layer is current.
            var guide = GuideBuilder()
                .setTargetView(binding.root)
                .addComponent(guideComponent)
                .setAlpha(0)
                .setOutsideTouchable(true)
                .createGuide()

            val component = FirstGuideComponent()
            val secondGuide = GuideBuilder()
                .setTargetView(adapter.layoutManager.getChildAt(adapter.layoutManager.childCount - 1))
                .setAlpha(191)
                .setHighTargetCorner(QMUIDisplayHelper.dpToPx(10))
                .setFullingColorId(R.color.guide_full_color)
                .setOverlayTarget(false)
                .setOnVisibilityChangedListener(object : GuideBuilder.OnVisibilityChangedListener {
                    override fun onShown() {
                        component.startAnim()
                    }

                    override fun onDismiss() {
                        // Removes the first-stage skip layer before the second stage builds its
                        // own.
                        guide.dismiss()
                        if (clickSkip) return
                        guideComponent = SkipGuideComponent()
                        guide = GuideBuilder()
                            .setTargetView(binding.root)
                            .addComponent(guideComponent)
                            .setAlpha(0)
                            .setOutsideTouchable(true)
                            .createGuide()

                        val secondGuideComponent = SecondGuideComponent()
                        val thirdGuide = GuideBuilder()
                            .setTargetView(binding.chatInput)
                            .setAlpha(191)
                            .setHighTargetCorner(QMUIDisplayHelper.dpToPx(10))
                            .setFullingColorId(R.color.guide_full_color)
                            .setOverlayTarget(false)
                            .addComponent(secondGuideComponent)
                            .setOnVisibilityChangedListener(object : GuideBuilder.OnVisibilityChangedListener {
                                override fun onShown() {
                                    secondGuideComponent.startAnim()
                                }

                                override fun onDismiss() {
                                    guide.dismiss()
                                    val pop = ChatRefreshPop(requireContext())
                                    chatRefreshPop = pop
                                    pop.show(binding.btnRefresh)
                                }

                            })
                            .createGuide()
                        // Shown in the same order as the first stage: the highlight first, then
                        // the transparent skip layer.
                        thirdGuide.show(requireActivity())
                        guide.show(requireActivity())
                        // Skipping here dismisses thirdGuide, and its onDismiss still shows the
                        // refresh popup.
                        guideComponent.setOnClickListener {
                            thirdGuide.dismiss()
                            guide.dismiss()
                        }
                    }

                })
                .addComponent(component)
                .createGuide()
            secondGuide.show(requireActivity())
            guide.show(requireActivity())
            guideComponent.setOnClickListener {
                clickSkip = true
                val pop = ChatRefreshPop(requireContext())
                chatRefreshPop = pop
                pop.show(binding.btnRefresh)
                secondGuide.dismiss()
                guide.dismiss()
            }
        } else {
            // 已引导，下拉刷新按钮显示
            if (isFirst) {
                val pop = ChatRefreshPop(requireContext())
                chatRefreshPop = pop
                pop.show(binding.btnRefresh)
                isFirst = false
            }
        }
    }

    private fun delMsg(message: MyMessage) {
        adapter.delete(message)
        viewModel.delMsg(message)
    }

    /**
     * The message text must be non-null here. Success shows a confirmation toast, and failure
     * shows the message returned with the error.
     */
    private fun collectMsg(message: MyMessage) {
        viewModel.addCollect(message.text!!, {
            ToastUtil.show(requireContext(), "收藏成功")
        }, { code, msg, text ->
            ToastUtil.show(requireContext(), msg)
        })
    }

    private fun updateSelectMode(selectMode: Boolean) {
        adapter.setSelectMode(selectMode)
        if (selectMode) {
            binding.layoutSelect.visibility = View.VISIBLE
        } else {
            binding.layoutSelect.visibility = View.GONE
        }
    }

    /**
     * Requires a logged-in user and input that is not blank after trimming. The input text is read
     * into sendMessage before the field is cleared. The placeholder is created at once but added
     * to the list 200 ms later, and only then is the stream started. The stream reads sendMessage
     * at that moment, which is still this turn's message because isReceiveing blocks another send
     * meanwhile.
     */
    private fun sendMessage() {
        if (!UserManager.isLogin()) {
            UserManager.toLogin(requireContext())
            return
        }
        if (binding.chatInput.inputView.text.trim().isEmpty()) {
            ToastUtil.show(requireContext(), "请输入消息")
            return
        }
        isReceiveing = true
        sendMessage = MyMessage(binding.chatInput.inputView.text.toString(), IMessage.MessageType.SEND_TEXT.ordinal, IMessage.MessageStatus.SEND_SUCCEED)
        adapter.addToStart(sendMessage, false)
        QMUIKeyboardHelper.hideKeyboard(binding.chatInput.inputView)
        binding.chatInput.inputView.setText("")
        receiveMessage = MyMessage("", IMessage.MessageType.RECEIVE_TEXT.ordinal, IMessage.MessageStatus.RECEIVE_GOING)
        lifecycleScope.async {
            delay(200)
            adapter.addToStart(receiveMessage, true)
            viewModel.stream(sendMessage!!.text!!) { msg, code ->
                updateMsg(msg, code)
            }
        }
    }

    /**
     * The reply placeholder of the current turn. updateMsg and onRequestFailed write into it, and
     * it is replaced at the start of each turn.
     */
    var receiveMessage: MyMessage? = null
    var sendMessage: MyMessage? = null

    /**
     * Code 2 ends the turn, shows the server text in the placeholder and opens login. For other
     * codes, nothing happens unless a placeholder exists. Code 10 removes the placeholder without
     * changing its text. Code 12 fills it in and then removes it, and both codes add a VIP tip
     * item. Code 13 reloads the chat. Any negative code shows a fixed busy message instead of msg,
     * for example -5 gives the busy text.
     */
    override fun onRequestFailed(code: Int, msg: String?) {
        if (code == 2) {
            // 未登录
            ToastUtil.show(requireContext(), msg)
            isReceiveing = false
            receiveMessage?.let {
                it.messageStatus = IMessage.MessageStatus.RECEIVE_SUCCEED
                it.text = msg
                adapter.updateMessage(receiveMessage)
            }
            UserManager.toLogin(requireContext())
            return
        }
        // Without a placeholder, isReceiveing is also left as it is.
        receiveMessage ?: return
        isReceiveing = false
        if (code != 10) {
            receiveMessage?.messageStatus =
                IMessage.MessageStatus.RECEIVE_SUCCEED
            receiveMessage?.text = if (code < 0) "当前服务器爆满，请稍后重试" else msg
            adapter.updateMessage(receiveMessage)
            binding.msgList.postDelayed({ scrollToBottom() }, 50)
        }
        if (code == 10 || code == 12) {
            adapter.delete(receiveMessage)
            // The VIP tip is added as the newest item in place of the removed placeholder.
            life.launch {
                adapter.addToStart(MyVipTipMessage(), true)
            }
        } else if (code == 13) {
            viewModel.refreshChat("home")
        }
    }

    fun scrollToBottom() {
        val linearLayoutManager = binding.msgList.layoutManager as LinearLayoutManager
        //列表倒序显示，位置0即最新一条消息
        linearLayoutManager.scrollToPositionWithOffset(0, 0)
        //布局完成后按该条目高度的一半再做偏移
        binding.msgList.post {
            // findViewByPosition returns null if position 0 is not laid out yet, and then only the
            // first scroll takes effect.
            val view = linearLayoutManager.findViewByPosition(0)
            if (view != null) {
                linearLayoutManager.scrollToPositionWithOffset(0, view.measuredHeight / 2)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Rechecked on every resume, so the buy button disappears once the user becomes VIP.
        binding.btnBuy.visibility = if (UserManager.isVip()) View.GONE else View.VISIBLE
    }

    /**
     * Every callback marks the placeholder as received. Codes -1 and -2 end the turn, and -2 also
     * shows msg as a toast. Any other code replaces the placeholder text with msg instead of
     * appending to it, then scrolls to the newest item.
     */
    fun updateMsg(msg: String, code: Int) {
        // Moves animate over 50 ms while chunks arrive. The duration goes back to 250 ms when the
        // turn ends.
        binding.msgList.itemAnimator?.moveDuration = 50L
        receiveMessage?.messageStatus = IMessage.MessageStatus.RECEIVE_SUCCEED
        if (code == -2 || code == -1) {
            if (code == -2) {
                ToastUtil.show(requireContext(), msg)
            }
            isReceiveing = false
            binding.chatInput.inputView.isEnabled = true
            binding.chatInput.inputView.hint = "请输入您的问题"
            // Lowers the cached user's usedNumber by one, for example from 5 to 4. currentUser
            // must not be null at this point.
            UserManager.currentUser!!.user.usedNumber -= 1
            // The finished pair is added to the in-memory conversation and saved under the "home"
            // key.
            viewModel.currentMessageList.add(sendMessage!!)
            viewModel.currentMessageList.add(receiveMessage!!)
            viewModel.saveChat(sendMessage!!, receiveMessage!!, "home")
            binding.msgList.itemAnimator?.moveDuration = 250L
            // A stream that ended with no text leaves a failure notice in the placeholder instead
            // of an empty bubble.
            if (receiveMessage?.text.isNullOrEmpty()) {
                receiveMessage?.text = "生成失败，请重试"
                adapter.updateMessage(receiveMessage)
            }
        } else {
            receiveMessage?.text = msg
            adapter.updateMessage(receiveMessage)
            time = System.currentTimeMillis()
            scrollToBottom()
        }
    }

    /**
     * Delivered on the main thread. It repeats the delete-button steps, but only once initView has
     * created the adapter.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handleClearChat(event: ClearChatEvent) {
        if (::adapter.isInitialized) {
            adapter.clear()
            viewModel.getHomePreMessage()
            viewModel.currentMessageList.clear()
        }
    }

    companion object {
        /**
         * A single shared fragment, created lazily through newInstance on first access.
         * newInstance attaches an empty arguments bundle.
         */
        val instance: ChatFragment by lazy {
            newInstance()
        }

        fun newInstance(): ChatFragment {
            val args = Bundle()

            val fragment = ChatFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
