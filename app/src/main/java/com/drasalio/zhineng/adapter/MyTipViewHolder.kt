package com.drasalio.zhineng.adapter

import android.graphics.drawable.Drawable
import android.view.View
import cn.jiguang.imui.messages.BaseMessageViewHolder
import cn.jiguang.imui.messages.MessageListStyle
import cn.jiguang.imui.messages.MsgListAdapter
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.drasalio.zhineng.databinding.ItemTipTextBinding
import com.drasalio.zhineng.entity.MyTipMessage
import com.qmuiteam.qmui.util.QMUIDisplayHelper

class MyTipViewHolder(itemView: View, var isSender: Boolean) :
    BaseMessageViewHolder<MyTipMessage>(itemView), MsgListAdapter.DefaultMessageViewHolder {

    private val binding: ItemTipTextBinding = ItemTipTextBinding.bind(itemView)
    private var iconRequest: com.bumptech.glide.request.target.Target<Drawable>? = null

    override fun onBind(data: MyTipMessage) {
        // The icon becomes an 18 dp square left drawable on titleTv. preload() has no view target,
        // so onResourceReady is the only place the image reaches the view. Returning true marks
        // the result as handled. On failure no icon is set. A recycled holder first drops the
        // earlier tip's icon and cancels its request.
        Glide.with(itemView).clear(iconRequest)
        binding.titleTv.setCompoundDrawables(null, null, null, null)
        iconRequest = Glide.with(itemView).load(data.icon).addListener(object : RequestListener<Drawable> {
            override fun onLoadFailed(
                e: GlideException?,
                model: Any?,
                target: com.bumptech.glide.request.target.Target<Drawable>?,
                isFirstResource: Boolean
            ): Boolean {
                return false
            }

            override fun onResourceReady(
                resource: Drawable?,
                model: Any?,
                target: com.bumptech.glide.request.target.Target<Drawable>?,
                dataSource: DataSource?,
                isFirstResource: Boolean
            ): Boolean {
                if (resource != null) {
                    resource.setBounds(0, 0, QMUIDisplayHelper.dpToPx(18), QMUIDisplayHelper.dpToPx(18))
                    binding.titleTv.setCompoundDrawables(resource, null, null, null)
                }
                return true
            }

        }).preload()
        binding.titleTv.text = data.title
        binding.descTv.text = data.subTitle
        // Clicks go to the list's shared message click listener with this tip.
        binding.root.setOnClickListener {
            mMsgClickListener.onMessageClick(data)
        }
    }

    override fun applyStyle(style: MessageListStyle) {

    }


}
