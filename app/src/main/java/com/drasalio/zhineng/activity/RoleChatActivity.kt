/*
 * Shows the chat screen for one role. Stored history is loaded into a reversed message list, where
 * position 0 is the newest item at the bottom, and replies stream from RoleViewModel into a single
 * placeholder, receiveMessage. Sending saves sendMessage, and after a short delay inserts the
 * placeholder and starts the stream. updateMsg then rewrites the placeholder until a terminal code
 * arrives, and onRequestFailed handles error codes. isReceiveing, changed through setReceiveing,
 * gates sending, tip clicks and stopping. Streams that outlive the activity are tracked in
 * RoleViewModel.messageMap and coroutineMap, and resumeChat reattaches to them once the first
 * history batch is shown.
 */
package com.drasalio.zhineng.activity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import cn.jiguang.imui.commons.models.IMessage
import cn.jiguang.imui.messages.CustomMsgConfig
import cn.jiguang.imui.messages.MsgListAdapter
import com.drasalio.zhineng.R
import com.drasalio.zhineng.adapter.MyMessageViewHolder
import com.drasalio.zhineng.adapter.MyTipViewHolder
import com.drasalio.zhineng.adapter.MyVipTipViewHolder
import com.drasalio.zhineng.adapter.NewTopicViewHolder
import com.drasalio.zhineng.base.BaseActivity
import com.drasalio.zhineng.databinding.ActivityRoleChatBinding
import com.drasalio.zhineng.entity.MyMessage
import com.drasalio.zhineng.entity.MyRoleBean
import com.drasalio.zhineng.entity.MyTipMessage
import com.drasalio.zhineng.entity.MyVipTipMessage
import com.drasalio.zhineng.entity.StreamMessage
import com.drasalio.zhineng.entity.TitleBean
import com.drasalio.zhineng.entity.event.ClearChatEvent
import com.drasalio.zhineng.utils.ClipboardUtil
import com.drasalio.zhineng.utils.MyImageLoader
import com.drasalio.zhineng.utils.ToastUtil
import com.drasalio.zhineng.utils.UserManager
import com.drasalio.zhineng.view.AdDialog
import com.drasalio.zhineng.viewmodel.RoleViewModel
import com.qmuiteam.qmui.util.QMUIDisplayHelper
import com.qmuiteam.qmui.util.QMUIKeyboardHelper
import com.qmuiteam.qmui.util.QMUIStatusBarHelper
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.koin.androidx.viewmodel.ext.android.viewModel

class RoleChatActivity: BaseActivity<ActivityRoleChatBinding>(){

    /**
     * The latest user question, which getSameQuestion and updateMsg read again. It is null when
     * this instance only resumed a stream, and getSameQuestion then fills it from the list.
     */
    var sendMessage: MyMessage? =null
    /**
     * The reply placeholder; stream chunks overwrite its text in place, so the same object is
     * updated, saved and later finalized.
     */
    var receiveMessage: MyMessage?=null
    /**
     * The latest suggestion result, held until updateMsg sees code -1 and attaches it to the
     * finished reply.
     */
    private var sameQuestion: String? =null

    /**
     * Makes resumeChat run only on the first history emission, so reloading history after a clear
     * does not reattach a stream.
     */
    private var isFirst=true
    private lateinit var myRoleBean: MyRoleBean

    val viewModel by viewModel<RoleViewModel>()

    private var isReceiveing=false

    override fun viewInflater(inflater: LayoutInflater): ActivityRoleChatBinding {
        QMUIStatusBarHelper.translucent(this);
        return ActivityRoleChatBinding.inflate(inflater)
    }
    private var time=0L

    /**
     * Entering the receiving state hides refresh and locks input, but the stop button is shown
     * only by updateMsg once the first chunk arrives. Leaving it hides stop and restores input.
     */
    private fun setReceiveing(receiveing: Boolean) {
        isReceiveing=receiveing
        if (isReceiveing){
            binding.chatInput.inputView.hint="创作秀正在思考..."
            binding.chatInput.inputView.isEnabled=false
            binding.btnRefresh.visibility=View.GONE
        }else{
            binding.btnStop.visibility=View.GONE
            binding.btnRefresh.visibility=View.VISIBLE
            binding.chatInput.inputView.isEnabled=true
            binding.chatInput.inputView.hint="请输入您的问题"
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloads the role by id on each return to the foreground and replaces myRoleBean with the
        // callback's value.
        viewModel.getMyRoleNative(myRoleBean.id!!) {
            myRoleBean=it
        }

    }

    override fun initView(savedInstanceState: Bundle?) {
        // The "role" extra and its id must be present; both are force-unwrapped and throw
        // otherwise.
        myRoleBean=intent.getParcelableExtra("role")!!
        viewModel.getMyRoleNative(myRoleBean.id!!) {
            myRoleBean=it
        }
        binding.tvTitle.text=myRoleBean.getOpenaiRole?.roleName
        viewModel.initCurrentMessageList(myRoleBean.id!!.toString())
        binding.btnMenu.setOnClickListener {
            val intent=Intent(this,RoleSettingActivity::class.java)
            intent.putExtra("role",myRoleBean)
            startActivity(intent)
        }
        binding.chatInput.getmInputSendBtn().setOnClickListener {
            if(isReceiveing){
                return@setOnClickListener
            }
            sendMessage()
        }

        binding.chatInput.setShowBottomMenu(false)
        binding.chatInput.inputView.maxLines=7
        binding.chatInput.inputView.setPadding(
            binding.chatInput.inputView.paddingLeft,
            QMUIDisplayHelper.dpToPx(10),
            binding.chatInput.inputView.paddingRight,
            QMUIDisplayHelper.dpToPx(10)
        )
        binding.chatInput.inputView.setTextColor(Color.WHITE)
        val holdersConfig=MsgListAdapter.HoldersConfig()
        // Sent and received text share one holder class and one layout.
        holdersConfig.setSenderTxtMsg(MyMessageViewHolder::class.java, R.layout.item_send_text)
        holdersConfig.setReceiverTxtMsg(MyMessageViewHolder::class.java, R.layout.item_send_text)
        // adapter stays uninitialized until this assignment, which handleClearChat checks before
        // touching it.
        adapter= MsgListAdapter<IMessage>("0", holdersConfig,MyImageLoader(this))
        // Menu index 0 collects, 1 deletes and 2 copies. The MyMessage casts throw if the menu is
        // opened on another message type.
        adapter.setOnMenuItemClickListener { index, message ->
            when(index){
                0 ->{
                    collectMsg(message as MyMessage)
                }
                1 ->{
                    delMsg(message as MyMessage)
                }
                2 ->{
                    //复制到剪贴板
                    ClipboardUtil.copyToClipboard(this,message.text)
                }
            }
        }

        // With a zero change duration, each updateMessage rebinds without a crossfade; streaming
        // updates the same item many times.
        binding.msgList.itemAnimator?.changeDuration=0L
        adapter.setOnMsgClickListener {
            // Clicking a type-99 tip while idle posts its subTitle as a sent message and hands the
            // tip to tipReply; this path does not save the message here.
            if (it.type==99 && it is MyTipMessage && !isReceiveing){
                setReceiveing(true)
                sendMessage=MyMessage(it.subTitle,IMessage.MessageType.SEND_TEXT.ordinal,IMessage.MessageStatus.SEND_SUCCEED)
                adapter.addToStart(sendMessage,false)
                lifecycleScope.async {
                    tipReply(this@RoleChatActivity,it)
                }

            }
        }



        // The type numbers 99, 98 and 100 must match those used when building messages, such as
        // the MyMessage("", 100) topic divider in the refresh handler.
        val myTipTextCfg = CustomMsgConfig(99, R.layout.item_tip_text, true,
            MyTipViewHolder::class.java
        )
        val myVipTipTextCfg = CustomMsgConfig(98, R.layout.item_vip_tip_text, true,
            MyVipTipViewHolder::class.java
        )
        val newTopicCfg = CustomMsgConfig(100, R.layout.item_new_topic, true,
            NewTopicViewHolder::class.java
        )
        adapter.addCustomMsgType(99, myTipTextCfg)
        adapter.addCustomMsgType(98, myVipTipTextCfg)
        adapter.addCustomMsgType(100, newTopicCfg)
        binding.msgList.setAdapter(adapter)
        // Any keyboard show or hide rescrolls to the newest item 50 ms later, after the list has
        // resized.
        QMUIKeyboardHelper.setVisibilityEventListener(this){ _, _ ->
            binding.msgList.postDelayed({
                scrollToBottom()
            },50)
            false
        }
        // Each history item gets the role avatar and is pushed to the start, so items must arrive
        // oldest first to end with the newest at position 0. resumeChat runs only after this first
        // batch, so it can reuse a RECEIVE_GOING entry from history.
        viewModel.getHistoryChat().observe(this){
            it.forEach {
                it.avatar=myRoleBean.getOpenaiRole?.img
                adapter.addToStart(it,false)
            }
            scrollToBottom()
            if(isFirst){
                isFirst=false
                resumeChat()
            }
        }
        viewModel.getChatHistory(myRoleBean.id!!.toString())

        // Starts a new topic: it resets the conversation in the view model, adds a divider and the
        // role's greeting (with its preset question as suggestion), and saves both in that order.
        binding.btnRefresh.setOnClickListener {
            viewModel.refreshChat(myRoleBean.id!!.toString())
            val newTopicMessage= MyMessage("", 100)
            adapter.addToStart(newTopicMessage,true)
            val greetingMessage= MyMessage(myRoleBean.getOpenaiRole?.message, IMessage.MessageType.RECEIVE_TEXT.ordinal,IMessage.MessageStatus.RECEIVE_SUCCEED,avatar =  myRoleBean.getOpenaiRole?.img,sameQuestion = myRoleBean.getOpenaiRole?.question)
            adapter.addToStart(greetingMessage,true)
            viewModel.saveChat(newTopicMessage,myRoleBean.id!!.toString())
            viewModel.saveChat(greetingMessage,myRoleBean.id!!.toString())
        }
        // Stopping sets the stop flag, cancels and removes the coroutine stored under the role id
        // string, and saves the partial reply as the role's last message. It then fetches
        // suggestions, which attach directly because isReceiveing is already false.
        binding.btnStop.setOnClickListener {
            if(!isReceiveing){
                return@setOnClickListener
            }
            viewModel.setStopStream(true)
            RoleViewModel.coroutineMap[myRoleBean.id.toString()]?.cancel()
            RoleViewModel.coroutineMap.remove(myRoleBean.id.toString())
            setReceiveing(false)
            receiveMessage?.let {
                myRoleBean.lastMsg=it.text
                myRoleBean.lastMsgTime=it.time
                viewModel.updateMyRole(myRoleBean)
                viewModel.saveChat(it,myRoleBean.id.toString())
            }
            getSameQuestion()
        }

    }

    /**
     * Runs only when messageMap holds an entry for this role, meaning a stream was still running
     * when an earlier instance was destroyed.
     */
    private fun resumeChat() {
        if(RoleViewModel.messageMap.containsKey(myRoleBean.id!!.toString())){
            if(receiveMessage==null){
                receiveMessage=try {
                    // Reuse the newest entry if it is still RECEIVE_GOING. An empty list or a
                    // non-MyMessage entry throws and falls through to a new placeholder.
                    if(adapter.messageList[0].messageStatus==IMessage.MessageStatus.RECEIVE_GOING)
                        adapter.messageList[0] as MyMessage
                    else
                        MyMessage("", IMessage.MessageType.RECEIVE_TEXT.ordinal,IMessage.MessageStatus.RECEIVE_GOING,avatar =  myRoleBean.getOpenaiRole?.img)
                }catch (e: Exception){
                    MyMessage("", IMessage.MessageType.RECEIVE_TEXT.ordinal,IMessage.MessageStatus.RECEIVE_GOING,avatar =  myRoleBean.getOpenaiRole?.img)
                }
                // This identity check stops a reused history entry from being added a second time.
                if(adapter.messageList.firstOrNull()!==receiveMessage)
                    adapter.addToStart(receiveMessage,true)
                if (receiveMessage!!.sameQuestion.isNullOrEmpty())
                    getSameQuestion()
            }
            setReceiveing(true)
            // Code -1 or an empty chunk ends the resumed stream, so the map entry is removed and
            // later instances do not reattach.
            viewModel.resumeStream(myRoleBean.id!!.toString()){ msg,code ->
                if(code==-1 || msg.isEmpty())
                    RoleViewModel.messageMap.remove(myRoleBean.id!!.toString())
                lifecycleScope.launch {
                    streamReply(this@RoleChatActivity,msg,code)
                }

            }

        }
    }

    /**
     * If a reply is still streaming, an entry is left in messageMap so the next instance's
     * resumeChat picks the stream up.
     */
    override fun onDestroy() {
        if(isReceiveing)
            RoleViewModel.messageMap[myRoleBean.id!!.toString()]=StreamMessage(null, 0, true)
        super.onDestroy()

    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * Removes the message from both the visible list and storage.
     */
    private fun delMsg(myMessage: MyMessage) {
        adapter.delete(myMessage)
        viewModel.delMsg(myMessage)
    }

    /**
     * Collects the message text, which must be non-null; on success or failure a toast is shown.
     */
    private fun collectMsg(msg: MyMessage) {
        viewModel.addCollect(msg.text!!,{
            ToastUtil.show(this,"收藏成功")
        }, { _, msg,_ ->
            ToastUtil.show(this, msg)
        })
    }

    /**
     * Scrolls in two passes. It first jumps to position 0 with no offset, then after layout
     * re-offsets by half of that child's measured height.
     */
    internal fun scrollToBottom(){
        val layoutManager =binding. msgList.layoutManager as LinearLayoutManager
        layoutManager.scrollToPositionWithOffset(0,0)
        // Posting waits for layout so findViewByPosition can return the child. If it is still
        // null, the first jump stands.
        binding.msgList.post {
            // 获取位置0的子视图
            val firstVisibleChild: View? = layoutManager.findViewByPosition(0)

            if (firstVisibleChild != null) {

                // 以该子视图一半高度作为偏移重新定位
                layoutManager.scrollToPositionWithOffset(0, firstVisibleChild.measuredHeight / 2)
            }
        }
    }

    private lateinit var adapter: MsgListAdapter<IMessage>

    /**
     * Sends an event's title as if it had been typed; the event is ignored while a reply is
     * streaming.
     */
    @Subscribe
    fun handleSameQuestionClick(event: TitleBean) {
        if(!isReceiveing){
            binding.chatInput.inputView.setText(event.title)

            sendMessage()
        }

    }

    /**
     * Because the event is sticky, it can be delivered before initView; it is also kept until a
     * screen for the matching role consumes it.
     */
    @Subscribe(sticky = true,threadMode = ThreadMode.MAIN) //定义获取事件方法
    fun handleClearChat(event: ClearChatEvent) {
        if (!::adapter.isInitialized) return
        // Only the screen whose role id string equals the key clears: it stops the stream, wipes
        // stored and in-memory messages, and reloads history.
        if(event.key==myRoleBean.id.toString()){
            viewModel.setStopStream(true)
            setReceiveing(false)
            viewModel.clearHistory(myRoleBean.id!!)
            adapter.clear()
            viewModel.getCurrentMessageList().clear()
            viewModel.getChatHistory(event.key)
            EventBus.getDefault().removeStickyEvent(event) ;
        }
    }

    /**
     * Code 2 finalizes the placeholder with the server message and sends the user to login.
     * Otherwise the method needs a placeholder. Any code except 10 finalizes and saves it, with a
     * fixed busy text for negative codes; for example, -3 shows the busy text and 12 shows msg
     * plus an ad dialog. Code 10 removes the placeholder and adds a VIP tip. Code 13 resets the
     * conversation. The messageMap entry is always dropped at the end.
     */
    override fun onRequestFailed(code: Int, msg: String?) {

        if(code==2){
            ToastUtil.show(this, msg)
            setReceiveing(false)
            receiveMessage?.let {
                it.messageStatus=IMessage.MessageStatus.RECEIVE_SUCCEED
                it.text=msg
                adapter.updateMessage(it)
            }

            UserManager.toLogin(this)
            return
        }


        if (receiveMessage==null) return
        setReceiveing(false)

        if (code!=10){
            receiveMessage?.messageStatus=(IMessage.MessageStatus.RECEIVE_SUCCEED)
            receiveMessage?.text=(if(code<0) "当前服务器爆满，请稍后重试" else msg)
            adapter.updateMessage(receiveMessage)
            viewModel.saveChat(receiveMessage!!,myRoleBean.id!!.toString())
            binding.msgList.postDelayed({
                scrollToBottom()
            },50)
        }

        when(code){
            10 ->{
                adapter.delete(receiveMessage)  // 删除消息
                life.launch {
                    val vipTipMessage=MyVipTipMessage()
                    vipTipMessage.avatar=myRoleBean.getOpenaiRole?.img
                    adapter.addToStart(vipTipMessage,true)

                }
            }

            12 ->{
                AdDialog(this).show()
            }
            13 ->{
                viewModel.refreshChat(myRoleBean.id!!.toString())
            }

        }
        RoleViewModel.messageMap.remove(myRoleBean.id!!.toString())

    }

    /**
     * The order matters: receiveMessage is created before the delayed coroutine because
     * getSameQuestion force-unwraps it.
     */
    private fun sendMessage() {
        if(!UserManager.isLogin())
            return UserManager.toLogin(this)
        val content = binding.chatInput.inputView.text
        if (content.trim().isEmpty()){
            ToastUtil.show(this,"请输入消息")
            return
        }
        // Clears any earlier stop request so the new stream is not cut short.
        viewModel.setStopStream(false)
        setReceiveing(true)
        //创建本地消息


        sendMessage=MyMessage(binding.chatInput.inputView.text.toString(),IMessage.MessageType.SEND_TEXT.ordinal,IMessage.MessageStatus.SEND_SUCCEED)
        adapter.addToStart(sendMessage,false)
        viewModel.saveChat(sendMessage!!,myRoleBean.id!!.toString())
        myRoleBean.lastMsg=sendMessage!!.text
        myRoleBean.lastMsgTime=sendMessage!!.time
        viewModel.updateMyRole(myRoleBean)
        QMUIKeyboardHelper.hideKeyboard(binding.chatInput.inputView)
        binding.chatInput.inputView.setText("")
        receiveMessage=MyMessage("", IMessage.MessageType.RECEIVE_TEXT.ordinal,IMessage.MessageStatus.RECEIVE_GOING,
            avatar =  myRoleBean.getOpenaiRole?.img)
        //开启协程，并在200毫秒后执行
        lifecycleScope.async {
            delay(200)
            getSameQuestion()
            adapter.addToStart(receiveMessage,true)
            viewModel.stream(sendMessage!!.text!!,myRoleBean.id!!.toString(),sendMessageCallback(this@RoleChatActivity))
        }

    }

    /**
     * Requests suggestions for the last question. If the reply has already finished, the result is
     * attached and shown at once; otherwise it waits in sameQuestion for updateMsg's -1 path.
     */
    private fun getSameQuestion() {

        if(sendMessage==null)
            // When nothing was sent in this instance (a resumed stream), the newest sent message of
            // messageList is used instead. This throws if the list holds none.
            sendMessage=(adapter.messageList.first { it.type==IMessage.MessageType.SEND_TEXT.ordinal }) as MyMessage
        // Resetting here keeps an earlier turn's suggestion from attaching to this reply.
        sameQuestion=null
        viewModel.getSameQuestion(sendMessage!!.text!!,myRoleBean.id!!,receiveMessage!!){
            if(!isReceiveing){
                if(!isActive) return@getSameQuestion
                receiveMessage!!.sameQuestion=it
                adapter.updateMessage(receiveMessage)
                scrollToBottom()
            }
            sameQuestion=it
        }

    }

    /**
     * Code -1 ends normally, -2 ends with a toast, and any other code is a chunk. Synchronized on
     * the activity, so calls run one at a time.
     */
    @Synchronized
    internal fun updateMsg(msg: String,code: Int) {

        // A short move duration is used while streaming; the normal end path restores 250.
        binding.msgList.itemAnimator?.moveDuration=50
        binding.btnStop.visibility=View.VISIBLE
        receiveMessage?.messageStatus=(IMessage.MessageStatus.RECEIVE_SUCCEED)
        if (code==-2 || code==-1){
            if(code==-2)
                ToastUtil.show(this,msg)
            setReceiveing(false)
            if (msg.isNotEmpty())
                receiveMessage?.text=(msg)
            binding.chatInput.inputView.isEnabled=(true)
            binding.chatInput.inputView.hint="请输入您的问题"
            // Counts the finished reply against the user; getCurrentUser must not be null.
            UserManager.getCurrentUser()!!.user.usedNumber-=1
            if (sendMessage!=null)
                viewModel.getCurrentMessageList().add(sendMessage!!)
            viewModel.getCurrentMessageList().add(receiveMessage!!)
            viewModel.saveChat(receiveMessage!!,myRoleBean.id!!.toString())
            myRoleBean.lastMsg=receiveMessage!!.text
            myRoleBean.lastMsgTime=receiveMessage!!.time
            viewModel.updateMyRole(myRoleBean)
            binding.msgList.itemAnimator?.moveDuration=250
        }else{
            // A chunk replaces the text only if it is at least as long as the current text. For
            // example, with "Hello wor" shown, "Hello" (5 chars) is ignored and "Hello world" (11)
            // is applied.
            if (receiveMessage!!.text.isNullOrEmpty() || msg.length>=receiveMessage!!.text!!.length){
                receiveMessage?.text=(msg)
                adapter.updateMessage(receiveMessage)
                scrollToBottom()
            }
            time= System.currentTimeMillis()
            return
        }
        // On -2 with nothing received, a failure text is shown and saved, skipping the -1 path.
        if (code!=-1){
            if(receiveMessage?.text.isNullOrEmpty()){
                receiveMessage?.text=("生成失败，请重试")
                adapter.updateMessage(receiveMessage)
                viewModel.saveChat(receiveMessage!!,myRoleBean.id!!.toString())
                return
            }
        }

        // sameQuestion may still be null if suggestions are pending; getSameQuestion then attaches
        // the result later because isReceiveing is false. The reply is saved again with the
        // suggestion attached.
        if (code==-1){
            receiveMessage!!.sameQuestion=(sameQuestion)
            viewModel.saveChat(receiveMessage!!,myRoleBean.id!!.toString())
            adapter.updateMessage(receiveMessage)
            scrollToBottom()
        }

    }

}
