/*
 * Renders one chat text message as a sent bubble, a received bubble, or a received placeholder row
 * while the reply is still coming, with avatars loaded by Glide and the message's time text. Each
 * holder builds one popup menu in init. A long press on either bubble stores the message in
 * clickMessage and shows that popup. A menu tap then hands clickMessage with a code to
 * mMenuClickListener. The row at layout position 0 can also list related questions parsed from
 * JSON, and tapping one posts a TitleBean on the default EventBus.
 */
package com.drasalio.zhineng.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cn.jiguang.imui.commons.models.IMessage
import cn.jiguang.imui.messages.BaseMessageViewHolder
import cn.jiguang.imui.messages.MessageListStyle
import cn.jiguang.imui.messages.MsgListAdapter
import com.bumptech.glide.Glide
import com.drasalio.zhineng.R
import com.drasalio.zhineng.databinding.ItemSendTextBinding
import com.drasalio.zhineng.entity.MyMessage
import com.drasalio.zhineng.entity.TitleBean
import com.drasalio.zhineng.utils.UserManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.qmuiteam.qmui.util.QMUIDisplayHelper
import com.qmuiteam.qmui.util.QMUIKeyboardHelper
import com.qmuiteam.qmui.widget.popup.QMUIPopup
import com.qmuiteam.qmui.widget.popup.QMUIPopups
import org.greenrobot.eventbus.EventBus

class MyMessageViewHolder(itemView: View, var isSender: Boolean) :
    BaseMessageViewHolder<IMessage>(itemView), MsgListAdapter.DefaultMessageViewHolder {

    private val binding: ItemSendTextBinding = ItemSendTextBinding.bind(itemView)
    /**
     * Built once in init and reused by every long press while this holder lives.
     */
    private lateinit var popupMenu: QMUIPopup
    /**
     * Holds the last long-pressed message; menu taps act on it and do nothing while it is null.
     */
    private var clickMessage: MyMessage? = null

    init {
        val view = View.inflate(binding.root.context, R.layout.popup_chat, null)
        view.findViewById<TextView>(R.id.menu_del).setOnClickListener {
            clickMessage?.let {
                // Menu codes: menu_del sends 1, menu_collect 0, menu_model 2; the popup closes
                // only when a message was set.
                mMenuClickListener.onMenuClick(1, it)
                popupMenu.dismiss()
            }

        }
        view.findViewById<TextView>(R.id.menu_collect).setOnClickListener {
            clickMessage?.let {
                mMenuClickListener.onMenuClick(0, it)
                popupMenu.dismiss()
            }
        }
        view.findViewById<TextView>(R.id.menu_model).setOnClickListener {
            clickMessage?.let {
                mMenuClickListener.onMenuClick(2, it)
                popupMenu.dismiss()
            }
        }
        // Keeps 20 dp from the left and right edges and 400 dp from the bottom; border and
        // background share one color with zero border width, and the arrow is 8 by 4 dp.
        popupMenu = QMUIPopups.popup(binding.root.context)
            .edgeProtection(
                QMUIDisplayHelper.dpToPx(20),
                0,
                QMUIDisplayHelper.dpToPx(20),
                QMUIDisplayHelper.dpToPx(400)
            )
            .bgColor(Color.parseColor("#FF32323A"))
            .view(view)
            .arrowSize(
                QMUIDisplayHelper.dpToPx(8),
                QMUIDisplayHelper.dpToPx(4)
            )
            .borderWidth(0)
            .borderColor(Color.parseColor("#FF32323A"))

    }

    @SuppressLint("SetTextI18n")
    override fun onBind(data: IMessage) {
        // Holders given any other message class bind nothing.
        if (data !is MyMessage) return
        binding.sendLayout.visibility =
            if (data.type == IMessage.MessageType.SEND_TEXT.ordinal) View.VISIBLE else View.GONE
        binding.receiveLayout.visibility =
            if (data.type == IMessage.MessageType.RECEIVE_TEXT.ordinal) View.VISIBLE else View.GONE
        // While messageStatus is RECEIVE_GOING the placeholder row replaces the received bubble
        // and receiveText is emptied.
        if (data.type == IMessage.MessageType.RECEIVE_TEXT.ordinal) {
            if (data.messageStatus == IMessage.MessageStatus.RECEIVE_GOING) {
                binding.receiveLayout.visibility = View.GONE
                binding.receiveGoingLayout.visibility = View.VISIBLE
                binding.receiveText.text = ""
            } else {
                binding.receiveLayout.visibility = View.VISIBLE
                binding.receiveGoingLayout.visibility = View.GONE
            }

        }
        // The sent side shows the logged-in user's avatar, and both received rows show the
        // message's avatar.
        Glide.with(itemView.context)
            .load(UserManager.getCurrentUser()?.user?.avatar)
            .placeholder(R.drawable.ic_avatar)
            .into(binding.ivAvatarSend)
        Glide.with(itemView.context)
            .load(data.avatar)
            .placeholder(R.drawable.ic_avatar)
            .into(binding.ivAvatarReceive)
        Glide.with(itemView.context)
            .load(data.avatar)
            .placeholder(R.drawable.ic_avatar)
            .into(binding.ivAvatarReceiveGoing)
        binding.tvTimeSend.text = data.timeString
        binding.tvTimeReceive.text = data.timeString
        binding.tvTimeReceiveGoing.text = data.timeString
        // The message whose msgId matches the first entry of the adapter's data gets a 50 dp
        // bottom margin, every other one 1 dp; the cast expects the root to carry RecyclerView
        // layout params.
        val params = binding.root.layoutParams as RecyclerView.LayoutParams
        if (data.msgId == (mData[0].item as IMessage).msgId) {
            params.bottomMargin = QMUIDisplayHelper.dpToPx(50)
        } else {
            params.bottomMargin = QMUIDisplayHelper.dpToPx(1)
        }
        binding.root.layoutParams = params
        val receiveParams = binding.receiveText.layoutParams as RelativeLayout.LayoutParams
        // The received text keeps 45 dp free on its right in select mode and 80 dp otherwise.
        receiveParams.rightMargin = QMUIDisplayHelper.dpToPx(if (isSelectMode) 45 else 80)
        binding.receiveText.layoutParams = receiveParams
        if (data.type == IMessage.MessageType.SEND_TEXT.ordinal) {
            binding.sendText.text = data.text
        } else {
            binding.receiveText.text = data.text
        }
        // sameQuestion holds a JSON array of strings, so ["a","b"] gives two rows and tapping the
        // second posts TitleBean("b"); the list shows only at layout position 0 with status
        // RECEIVE_SUCCEED.
        if (data.status == IMessage.MessageStatus.RECEIVE_SUCCEED && !data.sameQuestion.isNullOrEmpty() && layoutPosition == 0) {
            binding.sameQuestionLayout.visibility = View.VISIBLE
            val dataList: java.util.ArrayList<String> =
                Gson().fromJson(data.sameQuestion, object : TypeToken<java.util.ArrayList<String>>() {}.type)
            binding.rlvSameQuestion.adapter = ChatSameQuestionListAdapter(dataList).apply {
                setOnItemClickListener { _, _, position ->
                    EventBus.getDefault().post(TitleBean(dataList[position]))
                }
            }
        } else {
            binding.sameQuestionLayout.visibility = View.GONE
        }
        binding.sendText.setOnLongClickListener {
            // In select mode the long press is not consumed and no menu appears.
            if (isSelectMode) return@setOnLongClickListener false
            clickMessage = data

            QMUIKeyboardHelper.hideKeyboard(binding.sendText)
            // The popup is shown 150 ms after the keyboard hide request, anchored to the pressed
            // bubble; returning true consumes the long press.
            binding.sendText.postDelayed({
                popupMenu.show(binding.sendText)
            }, 150)
            return@setOnLongClickListener true
        }
        binding.receiveText.setOnLongClickListener {
            if (isSelectMode) return@setOnLongClickListener false
            clickMessage = data
            QMUIKeyboardHelper.hideKeyboard(binding.receiveText)
            binding.receiveText.postDelayed({
                popupMenu.show(binding.receiveText)
            }, 150)
            return@setOnLongClickListener true
        }
    }

    private fun showPopupMenu(mContext: Context, v: TextView, data: IMessage) {
    }

    override fun applyStyle(style: MessageListStyle) {
    }

}
