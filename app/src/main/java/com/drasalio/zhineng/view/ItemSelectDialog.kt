/*
 * Shows a titled modal list where the user picks one item or several, depending on isRadio,
 * starting from selectedList. Selection state lives in ItemSelectDialogListAdapter. On OK the
 * dialog reads it back, drops empty strings and passes the rest to onSelectedCallback; cancel
 * closes without calling back.
 */
package com.drasalio.zhineng.view

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.WindowManager
import com.drasalio.zhineng.adapter.ItemSelectDialogListAdapter
import com.drasalio.zhineng.databinding.DialogItemSelectBinding
import com.qmuiteam.qmui.util.QMUIDisplayHelper

/**
 * 单选、多选弹窗
 * */
class ItemSelectDialog(
    context: Context,
    val title: String,
    data: List<String>,
    selectedList: List<String>,
    isRadio: Boolean = true,
    onSelectedCallback: (list: List<String>) -> Unit
) : Dialog(context) {
    init {
        val binding = DialogItemSelectBinding.inflate(layoutInflater)
        window?.let {
            it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            val params = it.attributes
            it.decorView.setPadding(0, 0, 0, 0)
            //去除dialog默认内边距
            it.setDimAmount(0.9f)  //设置昏暗度
            params.width = WindowManager.LayoutParams.WRAP_CONTENT
            params.height= WindowManager.LayoutParams.WRAP_CONTENT
            it.setAttributes(params)
        }
        binding.tvTitle.text = title
        // data is copied into a new mutable list, so the caller's list is not the one handed to
        // the adapter.
        val adapter = ItemSelectDialogListAdapter(
            data.toMutableList(),
            selectedList,
            isRadio
        )
        binding.rlvList.apply {
            val dataNum = data.size

            // More than 7 items pins the list at 290dp so the dialog stays bounded. For example, 8
            // items get 290dp, while 7 items wrap their content.
            val height = if (dataNum > 7) {
                //超过7条时固定列表高度
                QMUIDisplayHelper.dpToPx(290)
            } else {
                WindowManager.LayoutParams.WRAP_CONTENT
            }
            layoutParams.height = height
            this.adapter = adapter
        }

        setContentView(binding.root)
        setCancelable(false)
        setCanceledOnTouchOutside(false)

        binding.btnCancel.setOnClickListener { dismiss() }
        binding.btnOk.setOnClickListener {
            val currentSelectedList = adapter.currentSelectedList
            // Empty strings are filtered out, so an empty entry never reaches the callback.
            onSelectedCallback.invoke(currentSelectedList.filter { it.isNotEmpty() })
            dismiss()
        }
    }
}
