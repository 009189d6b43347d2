/*
 * Loops sample pictures in a pager or list while a picture is generating.
 */
package com.drasalio.zhineng.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.drasalio.zhineng.databinding.ItemPicGeningBinding
import com.drasalio.zhineng.entity.PicDetailBean

/** Sample pictures of the style while a task runs: an endless loop over [list] (empty shows nothing). */
class PicGeningViewPagerAdapter(private val list: MutableList<PicDetailBean>) :
    RecyclerView.Adapter<PicGeningViewPagerAdapter.Holder>() {
    class Holder(val binding: ItemPicGeningBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemPicGeningBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    /**
     * Int.MAX_VALUE items let the view scroll on as if endless; an empty list reports 0, so the
     * modulo below never divides by zero.
     */
    override fun getItemCount() = if (list.isEmpty()) 0 else Int.MAX_VALUE

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // Positions wrap around; with 3 pictures, position 7 shows list[1].
        val bean = list[position % list.size]
        // cckImgPath is used when present, otherwise imagePath.
        Glide.with(holder.itemView).load(if (bean.cckImgPath.isNullOrEmpty()) bean.imagePath else bean.cckImgPath)
            .into(holder.binding.ivPic)
    }
}
