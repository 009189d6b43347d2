package com.drasalio.zhineng.adapter

import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.drasalio.zhineng.R
import com.drasalio.zhineng.entity.AiCreateItem

/** Writing templates (or Mine rows) in the given row layout: title, and subtitle and icon where the layout has them. */
class AiCreateListAdapter(layoutRes: Int, data: MutableList<AiCreateItem>) :
    BaseQuickAdapter<AiCreateItem, BaseViewHolder>(layoutRes, data) {
    override fun convert(holder: BaseViewHolder, item: AiCreateItem) {
        holder.setText(R.id.tv_title, item.title)
        holder.getViewOrNull<TextView>(R.id.tv_sub_title)?.text = item.subTitle
        holder.getViewOrNull<ImageView>(R.id.iv_icon)?.let {
            Glide.with(it).load(item.icon).placeholder(R.drawable.ic_ai_create_icon).into(it)
        }
    }
}
