package com.drasalio.zhineng.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.drasalio.zhineng.R
import com.drasalio.zhineng.entity.Goods

/**
 * The endless, auto-scrolled line of the plans' last buyers. The count never changes, so the
 * plans may arrive after the list is set up: rows bound later show them.
 */
class PurchaseCenterVipUserListAdapter(private val data: List<Goods>) :
    RecyclerView.Adapter<PurchaseCenterVipUserListAdapter.Holder>() {

    class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_vip_user, parent, false) as TextView)

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val lines = data.flatMap { goods -> goods.buyers.orEmpty().map { "$it 开通了${goods.title}" } }
        holder.text.text = if (lines.isEmpty()) "" else lines[position % lines.size]
    }

    override fun getItemCount() = Int.MAX_VALUE
}
