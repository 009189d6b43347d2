/*
 * Binds role cards with a name, short description, image and an action button whose label depends
 * on isHas; tapping a card opens RoleDetailActivity with that bean.
 */
package com.drasalio.zhineng.adapter

import android.content.Intent
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.drasalio.zhineng.R
import com.drasalio.zhineng.activity.RoleDetailActivity
import com.drasalio.zhineng.entity.RoleItemBean
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder

class RoleListAdapter(data: MutableList<RoleItemBean>) :
    BaseQuickAdapter<RoleItemBean, BaseViewHolder>(R.layout.item_role_list, data) {
    override fun convert(holder: BaseViewHolder, item: RoleItemBean) {
        // Registers btn_add so its taps reach the adapter's child-click listener.
        addChildClickViewIds(R.id.btn_add)
        holder.setText(R.id.tv_name, item.roleName)
            .setText(R.id.btn_add, if (item.isHas == 1) "打开" else "获取")
            .setText(R.id.tv_desc, item.simpleIntroduce)
        Glide.with(context).load(item.img)
            .into(holder.getView<ImageView>(R.id.iv_avatar))
        holder.itemView.setOnClickListener {
            val intent = Intent(context, RoleDetailActivity::class.java)
            // The bean travels as the "role" extra, so RoleItemBean must be Parcelable or
            // Serializable for this call to compile.
            intent.putExtra("role", item)
            context.startActivity(intent)
        }
    }
}
