// A small replacement for BaseMessageViewHolder of the cn.jiguang.imui chat library (not served by
// any registry here), written from this app's callers. MsgListAdapter fills the fields before every
// onBind.
package cn.jiguang.imui.messages

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import cn.jiguang.imui.commons.models.IMessage

abstract class BaseMessageViewHolder<MESSAGE : IMessage>(itemView: View) : RecyclerView.ViewHolder(itemView) {
    var mContext: Context = itemView.context

    /** The adapter's whole list, newest message at index 0. */
    lateinit var mData: List<MsgListAdapter.Wrapper<*>>
    var isSelectMode = false
    lateinit var mMsgClickListener: MsgListAdapter.OnMsgClickListener<MESSAGE>
    lateinit var mMenuClickListener: MsgListAdapter.OnMenuClickListener<MESSAGE>

    abstract fun onBind(data: MESSAGE)
}
