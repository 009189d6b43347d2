// A small replacement for MessageList of the cn.jiguang.imui chat library (not served by any
// registry here), written from this app's callers: a RecyclerView whose reversed LinearLayoutManager
// shows adapter position 0 (the newest message) at the bottom.
package cn.jiguang.imui.messages

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class MessageList @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    RecyclerView(context, attrs, defStyle) {

    init {
        layoutManager = LinearLayoutManager(context, VERTICAL, true)
    }
}
