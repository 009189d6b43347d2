package com.drasalio.zhineng.viewmodel

import androidx.lifecycle.MutableLiveData
import com.drasalio.zhineng.base.BaseResponse
import com.drasalio.zhineng.base.BaseViewModel
import com.drasalio.zhineng.base.IView
import com.drasalio.zhineng.entity.HomeAdBean
import com.drasalio.zhineng.entity.MyMessage
import com.drasalio.zhineng.entity.MyTipMessage
import com.drasalio.zhineng.utils.AppDatabaseUtil
import com.drasalio.zhineng.utils.Global
import com.drasalio.zhineng.utils.RetrofitUtil
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.Request
import java.io.IOException

/** The home chat, AI work chats and AI writing answers: one chat per key ("home" or a writing key). */
class HomeViewModel(view: IView) : BaseViewModel(view) {
    val historyChat = MutableLiveData<ArrayList<MyMessage>>()
    val currentMessageList = ArrayList<MyMessage>()

    /** The starter tips shown on an empty home chat. */
    val preMessage = MutableLiveData<List<MyTipMessage>?>()

    fun initCurrentMessageList(key: String) {
        currentMessageList.clear()
    }

    fun getChatHistory(key: String) {
        chatDb.launch { homeChatHistoryLoad(key, this@HomeViewModel) }
    }

    fun saveChat(send: MyMessage, receive: MyMessage, key: String) {
        send.key = key
        receive.key = key
        chatDb.launch { homeChatHistorySave(arrayListOf(send, receive), key) }
    }

    fun delMsg(msg: MyMessage) {
        chatDb.launch { AppDatabaseUtil.getInstance().messageDao().delete(msg) }
    }

    /** Starts a new topic on the server: later replies no longer follow the earlier questions. */
    fun refreshChat(key: String) {
        launch({ apiService.refreshChat(key) }, {}, false)
    }

    fun addCollect(text: String, onSuccess: () -> Unit, onFail: (Int, String, String) -> Unit) {
        launch({ apiService.addCollect(text) }, { onSuccess() }, true) { code, msg -> onFail(code, msg, text) }
    }

    /** Streams the reply to [text]: [callback] gets the full text so far (code 0), then -1 at the end or -2 and a message. */
    fun stream(text: String, key: String = "home", callback: (String, Int) -> Unit) {
        view.life.launch {
            chatStream(view, "api/chat/home/stream", mapOf("question" to text, "key" to key), { false }, callback)
        }
    }

    fun getHomePreMessage() {
        launch({ apiService.getHomePreMessage() }, { preMessage.value = it }, false)
    }

    fun homeAd(callback: (HomeAdBean?) -> Unit) {
        launch({ apiService.homeAd() }, { callback(it) }, false) { _, _ -> callback(null) }
    }
}

/** Chat history reads and writes, one at a time in order, kept running when a screen closes. */
internal val chatDb = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))

/**
 * Posts [fields] to [path] and reads the chunked reply on an IO thread, handing the full text so
 * far to [callback] on the main thread (code 0 per piece, -1 at the end, -2 and a message when the
 * connection breaks mid-reply). A refusal before the reply (the server's JSON envelope) or a failed
 * connection goes to the screen's onRequestFailed. Nothing more is delivered once [stopped] holds.
 */
internal suspend fun chatStream(
    view: IView,
    path: String,
    fields: Map<String, String>,
    stopped: () -> Boolean,
    callback: (String, Int) -> Unit
) {
    val body = FormBody.Builder().apply { fields.forEach { (k, v) -> add(k, v) } }.build()
    val call = RetrofitUtil.client.newCall(Request.Builder().url(Global.BASE_URL + path).post(body).build())
    val text = StringBuilder()
    val refused: BaseResponse<*>? = try {
        withContext(Dispatchers.IO) {
            call.execute().use { response ->
                val reply = response.body ?: throw IOException("empty reply")
                if (reply.contentType()?.subtype == "json") {
                    Gson().fromJson(reply.string(), BaseResponse::class.java).takeIf { it.code != 1 }
                } else {
                    val reader = reply.charStream()
                    val buffer = CharArray(256)
                    while (true) {
                        val n = reader.read(buffer)
                        ensureActive()
                        if (n < 0 || stopped()) break
                        text.append(buffer, 0, n)
                        val full = text.toString()
                        withContext(Dispatchers.Main) { if (!stopped()) callback(full, 0) }
                    }
                    null
                }
            }
        }
    } catch (e: IOException) {
        if (stopped()) return
        if (text.isEmpty()) {
            if (view.isActive) view.onRequestFailed(-1, "网络错误，请稍后重试")
        } else callback("网络中断，回复未完成", -2)
        return
    }
    if (stopped()) return
    if (refused != null) {
        if (view.isActive) view.onRequestFailed(refused.code, refused.msg)
    } else callback(text.toString(), -1)
}
