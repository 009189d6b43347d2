// A small replacement for MsgListAdapter of the cn.jiguang.imui chat library (not served by any
// registry here), written from this app's callers. The list is newest-first: index 0 is the newest
// message (shown at the bottom by MessageList), addToStart inserts at 0, addToEnd appends older ones.
// Holders are built by reflection from their (View, Boolean isSender) constructor. In select mode a
// tap on a text message (SEND_TEXT / RECEIVE_TEXT) toggles its selection, marked by a circle at the
// row's right edge.
package cn.jiguang.imui.messages

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import cn.jiguang.imui.commons.ImageLoader
import cn.jiguang.imui.commons.models.IMessage

/**
 * The senderId and imageLoader arguments are never stored or read in this stub. The library's
 * adapter keeps the image loader and passes it to its holders. HoldersConfig here takes only text
 * holders, whereas the library's HoldersConfig also takes voice, photo, video and event holders.
 */
class MsgListAdapter<MESSAGE : IMessage>(
    senderId: String,
    private val holders: HoldersConfig,
    imageLoader: ImageLoader?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    class Wrapper<DATA>(var item: DATA) {
        var isSelected = false
    }

    class HoldersConfig {
        internal var sendTxt: CustomMsgConfig? = null
        internal var receiveTxt: CustomMsgConfig? = null

        fun setSenderTxtMsg(holder: Class<out BaseMessageViewHolder<*>>, layoutRes: Int) {
            sendTxt = CustomMsgConfig(IMessage.MessageType.SEND_TEXT.ordinal, layoutRes, true, holder)
        }

        fun setReceiverTxtMsg(holder: Class<out BaseMessageViewHolder<*>>, layoutRes: Int) {
            receiveTxt = CustomMsgConfig(IMessage.MessageType.RECEIVE_TEXT.ordinal, layoutRes, false, holder)
        }
    }

    interface DefaultMessageViewHolder {
        fun applyStyle(style: MessageListStyle)
    }

    fun interface OnMsgClickListener<M : IMessage> {
        fun onMessageClick(message: M)
    }

    fun interface OnMenuClickListener<M : IMessage> {
        fun onMenuClick(index: Int, message: M)
    }

    private val items = ArrayList<Wrapper<MESSAGE>>()
    private val customTypes = HashMap<Int, CustomMsgConfig>()
    private val style = MessageListStyle()
    private var msgClickListener = OnMsgClickListener<MESSAGE> { }
    private var menuClickListener = OnMenuClickListener<MESSAGE> { _, _ -> }
    private var selectMode = false
    private var recyclerView: RecyclerView? = null
    private var tapListener: RecyclerView.OnItemTouchListener? = null

    /** The layout manager of the list this adapter is set on. */
    lateinit var layoutManager: RecyclerView.LayoutManager
        private set

    /** The messages, newest first. */
    val messageList: List<MESSAGE> get() = items.map { it.item }

    val selectedMessages: List<MESSAGE> get() = items.filter { it.isSelected }.map { it.item }

    fun addCustomMsgType(type: Int, config: CustomMsgConfig) {
        customTypes[type] = config
    }

    fun setOnMsgClickListener(listener: OnMsgClickListener<MESSAGE>) {
        msgClickListener = listener
    }

    fun setOnMenuItemClickListener(listener: OnMenuClickListener<MESSAGE>) {
        menuClickListener = listener
    }

    fun setSelectMode(selectMode: Boolean) {
        this.selectMode = selectMode
        if (!selectMode) items.forEach { it.isSelected = false }
        notifyDataSetChanged()
    }

    fun addToStart(message: MESSAGE?, scrollToBottom: Boolean) {
        if (message == null) return
        items.add(0, Wrapper(message))
        notifyItemInserted(0)
        // The former newest row is rebound: holders treat index 0 specially.
        if (items.size > 1) notifyItemChanged(1)
        if (scrollToBottom) recyclerView?.scrollToPosition(0)
    }

    fun addToEnd(messages: List<MESSAGE>) {
        val start = items.size
        messages.forEach { items.add(Wrapper(it)) }
        notifyItemRangeInserted(start, messages.size)
    }

    fun updateMessage(message: MESSAGE?) {
        val index = indexOf(message ?: return)
        if (index < 0) return
        items[index].item = message
        notifyItemChanged(index)
    }

    fun delete(message: MESSAGE?) {
        val index = indexOf(message ?: return)
        if (index < 0) return
        items.removeAt(index)
        notifyItemRemoved(index)
        if (index == 0 && items.isNotEmpty()) notifyItemChanged(0)
    }

    fun clear() {
        items.clear()
        notifyDataSetChanged()
    }

    private fun indexOf(message: MESSAGE): Int =
        items.indexOfFirst { it.item === message }.takeIf { it >= 0 }
            ?: items.indexOfFirst { it.item.msgId == message.msgId }

    private fun isText(type: Int) =
        type == IMessage.MessageType.SEND_TEXT.ordinal || type == IMessage.MessageType.RECEIVE_TEXT.ordinal

    override fun getItemCount() = items.size

    override fun getItemViewType(position: Int) = items[position].item.type

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val config = when (viewType) {
            IMessage.MessageType.SEND_TEXT.ordinal -> holders.sendTxt
            IMessage.MessageType.RECEIVE_TEXT.ordinal -> holders.receiveTxt
            else -> customTypes[viewType]
        } ?: return object : RecyclerView.ViewHolder(View(parent.context)) {}
        val view = LayoutInflater.from(parent.context).inflate(config.resourceId, parent, false)
        val constructor = config.clazz.getDeclaredConstructor(View::class.java, java.lang.Boolean.TYPE)
        constructor.isAccessible = true
        val holder = constructor.newInstance(view, config.isSender)
        if (holder is DefaultMessageViewHolder) holder.applyStyle(style)
        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        @Suppress("UNCHECKED_CAST")
        val h = holder as? BaseMessageViewHolder<MESSAGE> ?: return
        val wrapper = items[position]
        h.mData = items
        h.isSelectMode = selectMode
        h.mMsgClickListener = msgClickListener
        h.mMenuClickListener = menuClickListener
        h.itemView.foreground =
            if (selectMode && isText(wrapper.item.type)) SelectMark(wrapper.isSelected, h.itemView.resources.displayMetrics.density)
            else null
        h.onBind(wrapper.item)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
        layoutManager = recyclerView.layoutManager!!
        val detector = GestureDetector(recyclerView.context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapUp(e: MotionEvent) = true
        })
        val listener = object : RecyclerView.SimpleOnItemTouchListener() {
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                if (!selectMode || !detector.onTouchEvent(e)) return false
                val child = rv.findChildViewUnder(e.x, e.y) ?: return false
                val position = rv.getChildAdapterPosition(child)
                if (position < 0 || !isText(items[position].item.type)) return false
                items[position].isSelected = !items[position].isSelected
                notifyItemChanged(position)
                return true
            }
        }
        recyclerView.addOnItemTouchListener(listener)
        tapListener = listener
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        tapListener?.let { recyclerView.removeOnItemTouchListener(it) }
        tapListener = null
        this.recyclerView = null
    }

    /** A circle at the right edge of a row in select mode, filled when the row is selected. */
    private class SelectMark(private val selected: Boolean, private val density: Float) : Drawable() {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = if (selected) 0xFFFF375F.toInt() else 0xFFAAAAAA.toInt()
            style = if (selected) Paint.Style.FILL else Paint.Style.STROKE
            strokeWidth = 2 * density
        }

        override fun draw(canvas: Canvas) {
            val radius = 9 * density
            canvas.drawCircle(bounds.right - 22 * density, bounds.exactCenterY(), radius, paint)
        }

        override fun setAlpha(alpha: Int) {
            paint.alpha = alpha
        }

        override fun setColorFilter(colorFilter: ColorFilter?) {
            paint.colorFilter = colorFilter
        }

        @Deprecated("Deprecated in Java")
        override fun getOpacity() = PixelFormat.TRANSLUCENT
    }
}
