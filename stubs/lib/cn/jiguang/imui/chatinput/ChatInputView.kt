// A small replacement for the chat input view of the cn.jiguang.imui chat library (not served by
// any registry here), written from this app's callers: a row (chatInputContainer) holding the text
// field (inputView) and the send button (getmInputSendBtn()). The callers handle sending themselves.
// It has no bottom menu (emoji, photos, voice), so setShowBottomMenu has nothing to show.
package cn.jiguang.imui.chatinput

import android.content.Context
import android.text.InputType
import android.util.AttributeSet
import android.view.Gravity
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout

class ChatInputView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    val chatInputContainer = LinearLayout(context)
    val inputView = EditText(context)
    private val sendButton = Button(context)

    init {
        orientation = VERTICAL
        val dp = resources.displayMetrics.density
        chatInputContainer.orientation = HORIZONTAL
        chatInputContainer.gravity = Gravity.CENTER_VERTICAL
        chatInputContainer.setPadding((12 * dp).toInt(), (6 * dp).toInt(), (8 * dp).toInt(), (6 * dp).toInt())
        inputView.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        inputView.background = null
        sendButton.text = "发送"
        chatInputContainer.addView(inputView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        chatInputContainer.addView(sendButton, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(chatInputContainer, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    fun getmInputSendBtn(): Button = sendButton

    @Suppress("UNUSED_PARAMETER")
    fun setShowBottomMenu(show: Boolean) {
    }
}
