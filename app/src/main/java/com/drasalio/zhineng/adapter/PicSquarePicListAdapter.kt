/*
 * Shows square pictures, or the user's own ones, in item_pic_square rows.
 */
package com.drasalio.zhineng.adapter

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.drasalio.zhineng.R
import com.drasalio.zhineng.entity.PicDetailBean

/** Pictures of the square, or my pictures ([isMine]: each with a delete button). */
class PicSquarePicListAdapter(data: MutableList<PicDetailBean>, private val isMine: Boolean = false) :
    BaseQuickAdapter<PicDetailBean, BaseViewHolder>(R.layout.item_pic_square, data) {
    override fun convert(holder: BaseViewHolder, item: PicDetailBean) {
        // Only rows with isMine set show del_btn; with the default false it stays gone.
        holder.setGone(R.id.del_btn, !isMine)
        // cckImgPath is shown when it is not null or empty, otherwise imagePath, as in
        // PicGeningViewPagerAdapter.
        Glide.with(context).load(if (item.cckImgPath.isNullOrEmpty()) item.imagePath else item.cckImgPath)
            .into(holder.getView<ImageView>(R.id.iv_pic))
    }
}
