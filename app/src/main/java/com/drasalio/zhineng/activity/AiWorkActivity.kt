/*
 * A chat screen for one creation item: the item comes from the intent, its title keys the view
 * model's history, and its id goes to the streaming request. Messages live in a MsgListAdapter
 * where position 0 is the newest and is scrolled to as the bottom. A send adds the user bubble,
 * then after 200 ms an empty pending reply bubble, and starts viewModel.stream. Each callback goes
 * to updateMsg until status -1 or -2 ends the exchange and saves the pair. isReceiveing,
 * sendMessage and receiveMessage hold the in-flight exchange and are shared by the send paths,
 * updateMsg and onRequestFailed.
 */
package com.drasalio.zhineng.activity

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import cn.jiguang.imui.commons.models.IMessage
import cn.jiguang.imui.messages.CustomMsgConfig
import cn.jiguang.imui.messages.MsgListAdapter
import com.drasalio.zhineng.R
import com.drasalio.zhineng.adapter.MyMessageViewHolder
import com.drasalio.zhineng.adapter.MyTipViewHolder
import com.drasalio.zhineng.adapter.MyVipTipViewHolder
import com.drasalio.zhineng.base.BaseActivity
import com.drasalio.zhineng.databinding.FragmentChatBinding
import com.drasalio.zhineng.entity.AiCreateItem
import com.drasalio.zhineng.entity.MyMessage
import com.drasalio.zhineng.entity.MyTipMessage
import com.drasalio.zhineng.entity.MyVipTipMessage
import com.drasalio.zhineng.utils.MyImageLoader
import com.drasalio.zhineng.utils.ToastUtil
import com.drasalio.zhineng.utils.UserManager
import com.drasalio.zhineng.view.AdDialog
import com.drasalio.zhineng.view.ChatRefreshPop
import com.drasalio.zhineng.view.TipDialog
import com.drasalio.zhineng.viewmodel.HomeViewModel
import com.qmuiteam.qmui.util.QMUIDisplayHelper
import com.qmuiteam.qmui.util.QMUIKeyboardHelper
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.viewModel

class AiWorkActivity : BaseActivity<FragmentChatBinding>() {


    lateinit var adapter: MsgListAdapter<IMessage>
    /**
     * Blocks a second send while a reply is streaming; the setter also disables the input and
     * swaps its hint, so assigning it is enough to lock or unlock the box.
     */
    var isReceiveing = false

        set(value) {
            field = value
            if (value) {
                binding.chatInput.inputView.hint = "创作秀正在思考..."
                binding.chatInput.inputView.isEnabled = false
            } else {
                binding.chatInput.inputView.isEnabled = true
                binding.chatInput.inputView.hint = "请输入消息"
            }
        }
    /**
     * The pending reply bubble; updateMsg and onRequestFailed change it in place and push it back
     * to the adapter.
     */
    var receiveMessage: MyMessage? = null
    var sendMessage: MyMessage? = null
    var time = 0L


    val viewModel: HomeViewModel by viewModel()

    /**
     * The item title, or empty when no item was passed; used for history, refresh and saving,
     * while streaming uses the item id.
     */
    var key = ""
    override fun viewInflater(inflater: LayoutInflater): FragmentChatBinding {
        return FragmentChatBinding.inflate(inflater)
    }

    override fun initView(savedInstanceState: Bundle?) {

        val item = intent.getParcelableExtra<AiCreateItem>("item")
        item?.let {
            binding.tvTitle.text = it.title
            key = it.title
        }
        // Runs before getChatHistory at the end of initView, both with the same key.
        viewModel.initCurrentMessageList(key)
        binding.chatInput.setShowBottomMenu(false)
        binding.backBtn.visibility = View.VISIBLE
        binding.chatInput.getmInputSendBtn().setOnClickListener {
            if (!isReceiveing) {
                // Passes the item id; inside sendMessage the parameter named key shadows the title
                // field.
                sendMessage(item!!.id)
            }
        }
        binding.btnBuy.visibility = View.GONE
        binding.chatInput.chatInputContainer.setBackgroundColor(Color.parseColor("#FF393940"))
        binding.btnRefresh.setOnClickListener {
            // The button stays unclickable until the single 1000 ms turn ends (repeatCount 0), so
            // taps during the spin are ignored.
            binding.btnRefresh.isClickable = false
            val animation = android.view.animation.RotateAnimation(
                0f,
                360f,
                android.view.animation.RotateAnimation.RELATIVE_TO_SELF,
                0.5f,
                android.view.animation.RotateAnimation.RELATIVE_TO_SELF,
                0.5f
            )
            animation.duration = 1000
            animation.repeatMode = android.view.animation.RotateAnimation.RESTART
            animation.repeatCount = 0
            animation.setAnimationListener(
            object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {
                    binding.btnRefresh.isClickable = false
                }

                override fun onAnimationEnd(animation: Animation?) {
                    binding.btnRefresh.isClickable = true
                }

                override fun onAnimationRepeat(animation: Animation?) {
                }

            })
            binding.btnRefresh.startAnimation(animation)
            viewModel.refreshChat(key)
        }

        binding.btnDelete.setOnClickListener {
            // Confirming the dialog calls the same refreshChat as the refresh button.
            TipDialog(this) {
                viewModel.refreshChat(key)
            }.show()
        }
        binding.chatInput.inputView.maxLines = 7
        binding.chatInput.inputView.setPadding(
            binding.chatInput.inputView.paddingLeft,
            QMUIDisplayHelper.dpToPx(10),
            binding.chatInput.inputView.paddingRight,
            QMUIDisplayHelper.dpToPx(10)
        )
        binding.chatInput.inputView.setTextColor(Color.WHITE)
        val holdersConfig = MsgListAdapter.HoldersConfig()
        holdersConfig.setSenderTxtMsg(MyMessageViewHolder::class.java, R.layout.item_send_text)
        // Sent and received text use the same holder and layout.
        holdersConfig.setReceiverTxtMsg(MyMessageViewHolder::class.java, R.layout.item_send_text)
        // The first argument is the sender id; messages are told apart by their type ordinals.
        adapter = MsgListAdapter("0", holdersConfig, MyImageLoader(this))
        // Menu index 0 collects, 1 deletes and 2 enters multi-select mode.
        adapter.setOnMenuItemClickListener { index, message ->
            when (index) {
                0 -> {
                    collectMsg(message as MyMessage)
                }

                1 -> {
                    delMsg(message as MyMessage)
                }

                2 -> {
                    updateSelectMode(true)
                }
            }

        }
        binding.btnCancel.setOnClickListener {
            updateSelectMode(false)
        }
        binding.btnDel.setOnClickListener {
            // Deletes every selected message from the adapter and the view model; select mode
            // stays on until cancel is pressed.
            adapter.selectedMessages.forEach {
                delMsg(it as MyMessage)
            }
        }
        adapter.setOnMsgClickListener {
            // Type 99 tip messages act as ready prompts: tapping one sends its subTitle as the
            // user's text, but only when no reply is streaming.
            if (it.type == 99 && it is MyTipMessage && !isReceiveing) {
                isReceiveing = true
                sendMessage = MyMessage(
                    it.subTitle,
                    IMessage.MessageType.SEND_TEXT.ordinal, IMessage.MessageStatus.SEND_SUCCEED
                )
                adapter.addToStart(sendMessage, false)
                // The pending bubble is added only after 200 ms, so the sent bubble shows first.
                lifecycleScope.async {
                    delay(200)
                    receiveMessage = MyMessage(
                        "",
                        IMessage.MessageType.RECEIVE_TEXT.ordinal,
                        IMessage.MessageStatus.RECEIVE_GOING
                    )
                    adapter.addToStart(receiveMessage, true)
                    viewModel.stream(sendMessage!!.text!!, item!!.id) { msg, status ->
                        updateMsg(msg, status)
                    }
                }
            }
        }
        // Types 98 and 99 are registered under the same numbers as their configs, so the type
        // values on MyVipTipMessage and MyTipMessage pick these layouts.
        val myTipTextCfg =
            CustomMsgConfig(99, R.layout.item_tip_text, true, MyTipViewHolder::class.java)
        val myVipTipTextCfg =
            CustomMsgConfig(98, R.layout.item_vip_tip_text, true, MyVipTipViewHolder::class.java)
        adapter.addCustomMsgType(98, myVipTipTextCfg)
        adapter.addCustomMsgType(99, myTipTextCfg)
        binding.msgList.setAdapter(adapter)
        // Added before history arrives, so loaded messages are later put at the start in front of
        // it.
        val introMessage = MyMessage(
            item?.subTitle,
            IMessage.MessageType.RECEIVE_TEXT.ordinal, IMessage.MessageStatus.RECEIVE_SUCCEED
        )
        adapter.addToStart(introMessage, false)
        // Scrolls 50 ms after each keyboard show or hide so the newest message stays in view;
        // returning false leaves the event unconsumed.
        QMUIKeyboardHelper.setVisibilityEventListener(this) { isVisible, keyboardHeight ->
            binding.msgList.postDelayed({
                scrollToBottom()
            }, 50)
            false
        }
        // Each history message is added at the start in list order, so the last one in the list
        // ends up at position 0; the refresh popup is anchored 300 ms later.
        viewModel.historyChat.observe(this) {
            it.forEach { msg ->
                adapter.addToStart(msg, false)
            }
            binding.msgList.postDelayed({
                ChatRefreshPop(this).show(binding.btnRefresh)
            }, 300)
            scrollToBottom()
        }
        // Requested only after the observer is registered.
        viewModel.getChatHistory(key)
    }

    private fun updateSelectMode(selectMode: Boolean) {
        adapter.setSelectMode(selectMode)
        binding.layoutSelect.visibility = if (selectMode) View.VISIBLE else View.GONE
    }

    private fun collectMsg(msg: MyMessage) {
        // Collects the message text; the error callback shows the server message.
        viewModel.addCollect(msg.text!!, {
            ToastUtil.show(this, "收藏成功")
        }, { code, msg, text ->
            ToastUtil.show(this, msg)
        })
    }

    private fun delMsg(msg: MyMessage) {
        adapter.delete(msg)
        viewModel.delMsg(msg)
    }

    private fun sendMessage(key: String) {
        // The login and empty-input checks both return before isReceiveing is set, so the input
        // stays usable.
        if (!UserManager.isLogin()) {
            UserManager.toLogin(this)
            return
        }
        if (binding.chatInput.inputView.text.trim().isEmpty()) {
            ToastUtil.show(this, "请输入消息")
            return
        }
        isReceiveing = true
        sendMessage = MyMessage(
            binding.chatInput.inputView.text.toString(),
            IMessage.MessageType.SEND_TEXT.ordinal, IMessage.MessageStatus.SEND_SUCCEED
        )
        adapter.addToStart(sendMessage, false)
        // The keyboard is hidden and the box cleared at once, but the pending bubble is added only
        // after the 200 ms delay.
        QMUIKeyboardHelper.hideKeyboard(binding.chatInput.inputView)
        binding.chatInput.inputView.setText("")
        receiveMessage = MyMessage(
            "",
            IMessage.MessageType.RECEIVE_TEXT.ordinal,
            IMessage.MessageStatus.RECEIVE_GOING
        )
        lifecycleScope.async {
            delay(200)
            adapter.addToStart(receiveMessage, true)
            // key here is the item id parameter, not the title field.
            viewModel.stream(sendMessage!!.text!!, key) { msg, status ->
                updateMsg(msg, status)
            }
        }
    }

    /**
     * Synchronized on the activity, so stream callbacks cannot interleave their updates to the
     * shared messages.
     */
    @Synchronized
    fun updateMsg(msg: String?, status: Int) {
        // Short move animations while chunks arrive; the end branch restores 250.
        binding.msgList.itemAnimator?.moveDuration = 50
        // Set on every call, so the going state ends with the first chunk.
        receiveMessage?.messageStatus = IMessage.MessageStatus.RECEIVE_SUCCEED
        // -1 ends the stream, -2 ends it with an error message
        if (status == -2 || status == -1) {
            if (status == -2) {
                ToastUtil.show(this, msg)
            }
            // The setter sets one hint, and the next lines then replace it with another.
            isReceiveing = false
            binding.chatInput.inputView.isEnabled = true
            binding.chatInput.inputView.hint = "请输入您的问题"
            // Only the local usage count drops by one per finished exchange.
            val user = UserManager.currentUser!!.user
            user.usedNumber = user.usedNumber - 1
            // The pair is kept in memory and saved under the title key.
            viewModel.currentMessageList.add(sendMessage!!)
            viewModel.currentMessageList.add(receiveMessage!!)
            viewModel.saveChat(sendMessage!!, receiveMessage!!, key)
            binding.msgList.itemAnimator?.moveDuration = 250
            // When no chunk brought text, for example a -1 right after the start, a fixed failure
            // text fills the bubble.
            if (receiveMessage?.text.isNullOrEmpty()) {
                receiveMessage?.text = "生成失败，请重试"
                adapter.updateMessage(receiveMessage)
            }
        } else {
            // Each chunk replaces the bubble text rather than appending to it.
            receiveMessage?.text = msg
            adapter.updateMessage(receiveMessage)
            time = System.currentTimeMillis()
            scrollToBottom()
        }
    }


    /**
     * Jumps to position 0 first, then after layout shifts by half that item's measured height, for
     * example 200 px for a 400 px bubble.
     */
    fun scrollToBottom() {
        val mLayoutManager = binding.msgList.layoutManager as LinearLayoutManager
        mLayoutManager.scrollToPositionWithOffset(0, 0)
        binding.msgList.post {
            val target = mLayoutManager.findViewByPosition(0)
            target?.let {
                val height = it.measuredHeight
                mLayoutManager.scrollToPositionWithOffset(0, height / 2)
            }
        }
    }

    override fun onRequestFailed(code: Int, msg: String?) {
        // Code 2 shows the server text in the pending bubble and leaves further handling to the
        // base class.
        if (code == 2) {
            isReceiveing = false
            if (receiveMessage != null) {
                receiveMessage?.messageStatus = IMessage.MessageStatus.RECEIVE_SUCCEED
                receiveMessage?.text = msg
                adapter.updateMessage(receiveMessage)
            }


            // Code 2 is the only code that reaches super.onRequestFailed.
            super.onRequestFailed(code, msg)
            return
        } else {
            // Every code unlocks the input, even when no reply bubble exists.
            isReceiveing = false
            // Code 10 is handled below by removing the pending bubble, so its text is not set
            // here.
            if (code != 10) {
                receiveMessage?.messageStatus = IMessage.MessageStatus.RECEIVE_SUCCEED
                // Negative codes get a fixed busy message instead of the server text.
                if (code < 0) {
                    receiveMessage?.text = "当前服务器爆满，请稍后重试"
                } else {
                    receiveMessage?.text = msg
                }
                adapter.updateMessage(receiveMessage)
                binding.msgList.postDelayed({
                    scrollToBottom()
                }, 50)

            }

            // Code 10 swaps the pending bubble for a VIP tip, 12 opens an ad dialog and 13
            // refreshes the chat; other codes stop after the text update above.
            when (code) {
                10 -> {
                    adapter.delete(receiveMessage)
                    life.launch {
                        adapter.addToStart(MyVipTipMessage(), true)
                    }
                }

                12 -> {
                    AdDialog(this).show()
                }

                13 -> viewModel.refreshChat(key)
            }
        }
    }
}
