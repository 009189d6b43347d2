/*
 * Binds a form in which each AiDialogueTable row's itemType picks both its layout and its
 * behaviour. Types 1, 2 and 4 are text fields: 2 takes numbers, and 4 is a five-line field with a
 * character counter. Types 3 and 5 show the chosen values as chips and open ItemSelectDialog to
 * change them. Every edit is written straight back into item.defaultValue, so the list items
 * themselves hold the form's answers. Selections are kept as one comma-joined string, which each
 * handler splits and joins again.
 */
package com.drasalio.zhineng.adapter

import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import com.beloo.widget.chipslayoutmanager.ChipsLayoutManager
import com.drasalio.zhineng.R
import com.drasalio.zhineng.entity.AiDialogueTable
import com.drasalio.zhineng.view.ItemSelectDialog
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.qmuiteam.qmui.util.QMUIDisplayHelper

class AiDialogueTableListAdapter(data: MutableList<AiDialogueTable>) :
    BaseMultiItemQuickAdapter<AiDialogueTable, BaseViewHolder>(data) {

    /**
     * Types 1, 2 and 4 share the input layout, and 3 and 5 share the select layout; any other
     * itemType has no layout registered.
     */
    init {
        addItemType(1, R.layout.item_dialogue_table_list_type_input)
        addItemType(2, R.layout.item_dialogue_table_list_type_input)
        addItemType(3, R.layout.item_dialogue_table_list_type_select)
        addItemType(4, R.layout.item_dialogue_table_list_type_input)
        addItemType(5, R.layout.item_dialogue_table_list_type_select)
    }

    override fun convert(holder: BaseViewHolder, item: AiDialogueTable) {
        // The arrow shows only on selection rows, and the counter only on type 4, where it starts
        // at "0/maxWord" until the text watcher updates it.
        holder.setText(R.id.tv_title, item.title)
            .setGone(
                R.id.iv_arrow,
                item.itemType != 5 && item.itemType != 3
            )
            .setGone(R.id.tv_num, item.itemType != 4)
            .setText(R.id.tv_num, "0/${item.maxWord}")

        if (item.itemType == 3 || item.itemType == 5) {
            //下拉选择对话框
            holder.setText(R.id.tv_hint, item.placeholder)
                .setGone(R.id.tv_hint, item.defaultValue.isNotEmpty())
            // An empty defaultValue gives no chips.
            val selected = item.defaultValue.split(",").filter { it.isNotEmpty() }.toMutableList()
            // The chip adapter holds this list; the click handlers below change it in place and
            // then notify the adapter.
            val data = ArrayList<String>()
            data.addAll(selected)
            val chipAdapter = AiDialogueTableSelectItemListAdapter(
                data,
                item.itemType == 3
            )
            chipAdapter.setOnItemClickListener { _, _, position ->
                if (item.itemType == 5) {
                    //多选 删除
                    val current = item.defaultValue.split(",").toMutableList()
                    // The same index is removed from the shown chips and from the stored values,
                    // so "a,b,c" with position 1 tapped becomes "a,c".
                    data.removeAt(position)
                    current.removeAt(position)
                    item.defaultValue = current.joinToString(",")
                    // Removing the last chip empties defaultValue, which makes the placeholder
                    // hint visible again.
                    holder.setGone(R.id.tv_hint, item.defaultValue.isNotEmpty())
                    chipAdapter.notifyItemRemoved(position)
                } else {
                    //单选 打开选择框
                    item.optionValue?.split(",")?.toMutableList()?.apply {
                        val select = item.defaultValue.split(",").toMutableList()
                        val dialog = ItemSelectDialog(
                            context, item.title, this, select,
                            item.itemType == 3
                        ) {
                            // The dialog hands back the full new selection, which replaces both
                            // the chips and the stored string.
                            data.clear()
                            data.addAll(it)
                            item.defaultValue = it.joinToString(",")
                            holder.setGone(R.id.tv_hint, item.defaultValue.isNotEmpty())
                            chipAdapter.notifyDataSetChanged()
                        }
                        dialog.show()
                    }
                }
            }
            // Tapping anywhere on the row opens the same dialog as tapping a type 3 chip, so type
            // 5 rows add values here.
            holder.getView<RelativeLayout>(R.id.layout_content).setOnClickListener {
                item.optionValue?.split(",")?.toMutableList()?.apply {
                    val select = item.defaultValue.split(",").toMutableList()
                    val dialog = ItemSelectDialog(
                        context, item.title, this, select,
                        item.itemType == 3
                    ) {
                        data.clear()
                        data.addAll(it)
                        item.defaultValue = it.joinToString(",")
                        holder.setGone(R.id.tv_hint, item.defaultValue.isNotEmpty())
                        chipAdapter.notifyDataSetChanged()
                    }
                    dialog.show()
                }
            }
            holder.getView<RecyclerView>(R.id.rlv_item).apply {
                // Chips wrap onto new lines and do not scroll, so a type 5 row grows with them
                // through its WRAP_CONTENT height.
                layoutManager = ChipsLayoutManager.newBuilder(context)
                    .setOrientation(ChipsLayoutManager.HORIZONTAL)
                    .setScrollingEnabled(false)
                    .build()
                // Chips are attached only when the row has options.
                if(item.optionValue != null){
                    adapter = chipAdapter
                }
            }
        } else {
            val contentText = holder.getView<EditText>(R.id.et_content)
            contentText.hint = item.placeholder
            contentText.maxLines = if (item.itemType == 4) 5 else 1
            // The length filter stops typing at maxWord, so the counter can never pass its limit.
            contentText.filters = arrayOf(InputFilter.LengthFilter(item.maxWord))
            // A recycled field first drops the watcher of the item it showed before.
            (contentText.tag as? TextWatcher)?.let { contentText.removeTextChangedListener(it) }
            // Multi-line rows leave Enter for new lines, while single-line rows move focus to the
            // next field.
            contentText.imeOptions =
                if (item.itemType == 4) EditorInfo.IME_NULL else EditorInfo.IME_ACTION_NEXT
            contentText.setRawInputType(if (item.itemType == 2) InputType.TYPE_CLASS_NUMBER else if (item.itemType == 4) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE else InputType.TYPE_CLASS_TEXT)
            // The watcher is kept in the view's tag so the next bind of this recycled field can
            // remove it at the check above.
            contentText.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                override fun afterTextChanged(s: Editable?) {
                    item.defaultValue = contentText.text.toString()
                    holder.setText(R.id.tv_num, "${item.defaultValue.length}/${item.maxWord}")
                }
            }.also { contentText.tag = it })
            // The field shows the stored value again; the watcher above keeps the counter in step.
            contentText.setText(item.defaultValue)

            //多行文本时 阻止父布局拦截滑动
            if (item.itemType == 4) {
                holder.getView<EditText>(R.id.et_content).apply {
                    // The parent may not intercept while a finger is down, so the five-line field
                    // can scroll its own text; the flag is released on ACTION_UP.
                    setOnTouchListener { v, event ->
                        if (event.action == MotionEvent.ACTION_DOWN) {
                            v.parent.requestDisallowInterceptTouchEvent(true)
                        } else if (event.action == MotionEvent.ACTION_UP) {
                            v.parent.requestDisallowInterceptTouchEvent(false)
                        }
                        // Returning false lets the EditText still handle the touch itself, for
                        // cursor placement and focus.
                        false
                    }
                }
            }
        }

        // Type 4 rows are 200dp high, type 5 wraps its chips and types 1 to 3 are 50dp.
        holder.getView<RelativeLayout>(R.id.layout_content).layoutParams.height =
            if (item.itemType == 5) ViewGroup.LayoutParams.WRAP_CONTENT else QMUIDisplayHelper.dpToPx(if (item.itemType == 4) 200 else 50)
    }
}
