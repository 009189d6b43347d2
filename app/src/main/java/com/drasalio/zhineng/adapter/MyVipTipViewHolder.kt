/*
 * Binds a received promotional row: a styled price line, an arrow that keeps nudging sideways, the
 * sender's avatar and time, and a tap on the row that opens PurchaseCenterActivity.
 */
package com.drasalio.zhineng.adapter

import android.annotation.SuppressLint
import android.text.Html
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import cn.jiguang.imui.messages.BaseMessageViewHolder
import cn.jiguang.imui.messages.MessageListStyle
import cn.jiguang.imui.messages.MsgListAdapter
import com.bumptech.glide.Glide
import com.drasalio.zhineng.R
import com.drasalio.zhineng.activity.PurchaseCenterActivity
import com.drasalio.zhineng.databinding.ItemVipTipTextBinding
import com.drasalio.zhineng.entity.MyVipTipMessage
import android.view.View

class MyVipTipViewHolder(itemView: View, var isSender: Boolean) :
    BaseMessageViewHolder<MyVipTipMessage>(itemView), MsgListAdapter.DefaultMessageViewHolder {

    private val binding: ItemVipTipTextBinding = ItemVipTipTextBinding.bind(itemView)

    @SuppressLint("SetTextI18n")
    override fun onBind(data: MyVipTipMessage) {
        // Html.fromHtml turns the font tag into a colored span around the price digits.
        binding.tvVip.text = Html.fromHtml("限时低至<font color=\"#FF375F\">0.01</font>元每天")
        // Moves the arrow along x from 0 to 20% of its own width; REVERSE with INFINITE makes it
        // slide out and back endlessly, 300 ms per leg.
        val animation = TranslateAnimation(
            Animation.RELATIVE_TO_SELF,
            0f,
            Animation.RELATIVE_TO_SELF,
            0.2f,
            Animation.RELATIVE_TO_SELF,
            0f,
            Animation.RELATIVE_TO_SELF,
            0f
        )
        animation.repeatMode = Animation.REVERSE
        animation.repeatCount = Animation.INFINITE
        animation.duration = 300
        // Each bind starts a fresh animation, which replaces any animation already running on the
        // arrow.
        binding.ivArrow.startAnimation(animation)
        binding.root.setOnClickListener {
            PurchaseCenterActivity.toThis(mContext)
        }

        Glide.with(itemView.context)
            .load(data.avatar)
            .placeholder(R.drawable.ic_avatar)
            .into(binding.ivAvatarReceive)
        binding.tvTimeReceive.text = data.timeString
    }

    override fun applyStyle(style: MessageListStyle) {
    }


}
