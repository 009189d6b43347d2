package com.drasalio.zhineng.viewmodel

import androidx.lifecycle.MutableLiveData
import com.drasalio.zhineng.entity.MyRoleBean
import com.drasalio.zhineng.entity.RoleClassifyItemBean
import com.drasalio.zhineng.entity.RoleItemBean
import com.drasalio.zhineng.entity.RoleListBean
import com.drasalio.zhineng.entity.event.AddRoleEvent
import com.drasalio.zhineng.entity.event.ClearChatEvent
import com.drasalio.zhineng.utils.AppDatabaseUtil
import com.drasalio.zhineng.utils.UserManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import com.drasalio.zhineng.base.BaseViewModel
import com.drasalio.zhineng.base.IView
import com.drasalio.zhineng.entity.MyMessage
import com.drasalio.zhineng.entity.StreamMessage
import com.google.gson.Gson
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope

class RoleViewModel(view: IView) : BaseViewModel(view) {
    // ---- roles (browse, detail, my roles, settings) ----
    val roleClassifyData = MutableLiveData<List<RoleClassifyItemBean>>()
    val roleListData = MutableLiveData<RoleListBean>()
    val myRoleListData = MutableLiveData<List<MyRoleBean>>()
    private val myRoleDao get() = AppDatabaseUtil.getInstance().myRoleDao()

    fun getClassify() = launch({ apiService.getRoleClassify() }, roleClassifyData, false)

    /** A page of roles, filtered by keyword or classify, or the recommended ones (isRecommend 1). */
    fun getRoleList(page: Int, keyword: String? = null, classifyId: Int? = null, isRecommend: Int? = null) =
        launch({ apiService.getRoleList(page, keyword, classifyId, isRecommend) }, roleListData, false)

    fun getRoleDetail(id: Int, callback: (RoleItemBean) -> Unit) =
        launch({ apiService.getRoleDetail(id) }, callback, false)

    /** type 1 likes the role, 2 takes the like back. */
    fun roleLike(id: Int, type: Int, callback: () -> Unit) =
        launch({ apiService.roleLike(id, type) }, { callback() })

    /** Adds the role on the server, then stores it here with its greeting (as a sync of the new row does). */
    fun addMyRole(role: RoleItemBean, callback: () -> Unit) = launch({ apiService.addMyRole(role.id) }, { bean ->
        view.life.launch {
            withContext(Dispatchers.IO) { roleMyRoleSync(listOf(bean), this@RoleViewModel) }
            EventBus.getDefault().postSticky(AddRoleEvent(role.id))
            callback()
        }
    })

    /** The user's row for the role [roleId]; one owned on the server but not yet here is synced first. */
    fun getMyRoleNativeByRoleId(roleId: Int, callback: (MyRoleBean) -> Unit) {
        val userId = UserManager.currentUser?.user?.id ?: return
        view.life.launch {
            val bean = withContext(Dispatchers.IO) { myRoleDao.getMyRoleByRoleId(userId, roleId) }
            if (bean != null) return@launch callback(bean)
            this@RoleViewModel.launch({ apiService.getMyRoleList(1) }, { list ->
                view.life.launch {
                    withContext(Dispatchers.IO) {
                        roleMyRoleSync(list.list.orEmpty(), this@RoleViewModel)
                        myRoleDao.getMyRoleByRoleId(userId, roleId)
                    }?.let(callback)
                }
            })
        }
    }

    fun getMyRoleNative(id: Int, callback: (MyRoleBean) -> Unit) {
        view.life.launch {
            withContext(Dispatchers.IO) { myRoleDao.getMyRole(id) }?.let(callback)
        }
    }

    /** The server's list of the user's roles, merged into the local rows (roleMyRoleSync posts myRoleListData). */
    fun getMyRoleList(page: Int) {
        if (!UserManager.isLogin()) {
            myRoleListData.value = emptyList()
            return
        }
        launch({ apiService.getMyRoleList(page) }, {
            view.life.launch(Dispatchers.IO) { roleMyRoleSync(it.list.orEmpty(), this@RoleViewModel) }
        }, false)
    }

    /** Saves what only this device keeps (pinned, last message). */
    fun updateMyRole(bean: MyRoleBean) {
        view.life.launch(Dispatchers.IO) { myRoleDao.updateMyRoles(bean) }
    }

    /** Removes the role on the server, then its row and its chat here. */
    fun delMyRole(bean: MyRoleBean, callback: () -> Unit) = launch({ apiService.delMyRole(bean.id!!) }, {
        view.life.launch {
            withContext(Dispatchers.IO) {
                myRoleDao.delete(bean)
                AppDatabaseUtil.getInstance().messageDao().clear(bean.id.toString())
            }
            callback()
        }
    })

    /** Saves the chat settings here and on the server (whose list keeps them on the next sync). */
    fun updateMyRoleSetting(bean: MyRoleBean) {
        updateMyRole(bean)
        launch({ apiService.updateMyRoleSetting(bean.id!!, bean.talkNumber, bean.associateAbility) }, {}, false)
    }

    /** Deletes the role's stored messages; an open chat of it clears itself on the sticky ClearChatEvent. */
    fun clearRoleChatRecord(bean: MyRoleBean) {
        view.life.launch {
            withContext(Dispatchers.IO) { AppDatabaseUtil.getInstance().messageDao().clear(bean.id.toString()) }
            EventBus.getDefault().postSticky(ClearChatEvent(bean.id.toString()))
        }
    }

    // ---- chat ----
    @JvmField
    val historyChat = MutableLiveData<ArrayList<MyMessage>>()
    private val currentMessageList = ArrayList<MyMessage>()
    private var chatKey = ""

    fun getHistoryChat() = historyChat

    /** The messages exchanged on this screen. */
    fun getCurrentMessageList() = currentMessageList

    /** Opens the chat [key] (a role's id) on this screen. */
    fun initCurrentMessageList(key: String) {
        chatKey = key
        currentMessageList.clear()
    }

    fun getChatHistory(key: String) {
        chatDb.launch { roleChatHistoryLoad(key, this@RoleViewModel) }
    }

    fun saveChat(msg: MyMessage, key: String) {
        msg.key = key
        chatDb.launch { roleChatHistorySave(arrayListOf(msg), key) }
    }

    fun delMsg(msg: MyMessage) {
        chatDb.launch { AppDatabaseUtil.getInstance().messageDao().delete(msg) }
    }

    fun clearHistory(id: Int) {
        chatDb.launch { AppDatabaseUtil.getInstance().messageDao().clear(id.toString()) }
    }

    /** Starts a new topic on the server: later replies no longer follow the earlier questions. */
    fun refreshChat(key: String) {
        launch({ apiService.refreshChat(key) }, {}, false)
    }

    fun addCollect(text: String, onSuccess: () -> Unit, onFail: (Int, String, String) -> Unit) {
        launch({ apiService.addCollect(text) }, { onSuccess() }, true) { code, msg -> onFail(code, msg, text) }
    }

    /** Stops (true) or again allows (false) delivering this chat's reply. */
    fun setStopStream(stop: Boolean) {
        if (stop) stoppedChats.add(chatKey) else stoppedChats.remove(chatKey)
    }

    /**
     * Streams the role's reply to [text]: [callback] gets the full text so far (code 0), then -1 at
     * the end or -2 and a message. The stream outlives the screen (see [coroutineMap], [messageMap]).
     */
    fun stream(text: String, key: String, callback: (String, Int) -> Unit) {
        streamCallbacks[key] = callback
        coroutineMap[key] = streamScope.launch {
            try {
                chatStream(view, "api/chat/role/stream", mapOf("question" to text, "key" to key), { key in stoppedChats }) { msg, code ->
                    messageMap[key]?.let {
                        it.msg = msg
                        it.code = code
                    }
                    streamCallbacks[key]?.invoke(msg, code)
                }
            } finally {
                if (coroutineMap[key] === coroutineContext[Job]) coroutineMap.remove(key)
            }
        }
    }

    /** Hands a reply still streaming (or finished) since the screen was closed to [callback]. */
    fun resumeStream(key: String, callback: (String, Int) -> Unit) {
        streamCallbacks[key] = callback
        val state = messageMap[key] ?: return
        if (coroutineMap[key]?.isActive == true) {
            if (!state.msg.isNullOrEmpty()) callback(state.msg!!, 0)
        } else callback(state.msg ?: "", if (state.code == -1) -1 else -2)
    }

    /** Asks the server for follow-up questions; [callback] gets them as a JSON array string. */
    fun getSameQuestion(text: String, roleId: Int, message: MyMessage, callback: (String) -> Unit) {
        launch({ apiService.getSameQuestion(text, roleId) }, {
            if (it.isNotEmpty()) callback(Gson().toJson(it))
        }, false) { _, _ -> }
    }


    companion object {
        // ---- chat (companion) ----
        /** The running reply stream per chat key (a role's id). */
        val coroutineMap = HashMap<String, Job>()

        /** Replies left streaming when their chat screen closed, per chat key. */
        val messageMap = HashMap<String, StreamMessage>()
        private val streamCallbacks = HashMap<String, (String, Int) -> Unit>()
        private val stoppedChats = HashSet<String>()
        private val streamScope = MainScope()
    }
}
