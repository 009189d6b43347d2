/*
 * Loads the fields of the template passed as the "item" extra, checks that the required ones are
 * filled, joins the filled ones into one prompt and streams the answer into tvResult. The
 * tableData observer fills both tables and the list adapter from the same list, so submit reads
 * defaultValue from the same objects the adapter shows. isWriting blocks a second submit while one
 * runs and drives the button's state and text. The stream callback and onRequestFailed both reset
 * isWriting.
 */
package com.drasalio.zhineng.activity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import com.drasalio.zhineng.R
import com.drasalio.zhineng.adapter.AiDialogueTableListAdapter
import com.drasalio.zhineng.base.BaseActivity
import com.drasalio.zhineng.databinding.ActivityAiDialogueBinding
import com.drasalio.zhineng.entity.AiCreateItem
import com.drasalio.zhineng.entity.AiDialogueTable
import com.drasalio.zhineng.utils.ToastUtil
import com.drasalio.zhineng.utils.UserManager
import com.drasalio.zhineng.viewmodel.AiWorkViewModel
import com.drasalio.zhineng.viewmodel.HomeViewModel

/**
 * The form of a writing template ("item"): its fields from the server, then the written answer
 * streamed below them.
 */
class AiDialogueActivity : BaseActivity<ActivityAiDialogueBinding>() {
    val viewModel: AiWorkViewModel by viewModel()
    val homeViewModel: HomeViewModel by viewModel()
    private var tables: List<AiDialogueTable> = emptyList()
    private lateinit var item: AiCreateItem

    private var isWriting = false
        set(value) {
            field = value
            binding.btnSubmit.isEnabled = !value
            binding.btnSubmit.setText(if (value) R.string.ai_write_writing else R.string.ai_write_submit)
        }

    override fun viewInflater(inflater: LayoutInflater): ActivityAiDialogueBinding {
        return ActivityAiDialogueBinding.inflate(inflater)
    }

    override fun initView(savedInstanceState: Bundle?) {
        // Without the item extra the screen closes at once; return finish() leaves initView before
        // item is ever read.
        item = intent.getParcelableExtra<AiCreateItem>("item") ?: return finish()
        binding.tvTitle.text = item.title
        viewModel.tableData.observe(this) {
            tables = it
            binding.rlvList.adapter = AiDialogueTableListAdapter(it.toMutableList())
        }
        viewModel.getTable(item.id)
        binding.btnSubmit.setOnClickListener { submit() }
    }

    private fun submit() {
        if (isWriting) return
        if (!UserManager.isLogin()) {
            UserManager.toLogin(this)
            return
        }
        // The first required field (isMust 1) with a blank value stops the submit; item types 3
        // and 5 get "choose" wording, all others "fill in".
        tables.firstOrNull { it.isMust == 1 && it.defaultValue.isBlank() }?.let {
            ToastUtil.show(this, (if (it.itemType == 3 || it.itemType == 5) "请选择" else "请填写") + it.title)
            return
        }
        // Example: title Letter with fields To = " Tom " and Tone blank gives "Letter\nTo：Tom";
        // blank fields are left out and values are trimmed.
        val text = tables.filter { it.defaultValue.isNotBlank() }
            .joinToString("\n", "${item.title}\n") { "${it.title}：${it.defaultValue.trim()}" }
        isWriting = true
        binding.tvResult.text = ""
        binding.tvResult.visibility = View.VISIBLE
        // Status -1 ends the stream, and -2 ends it with msg shown as a toast; any other status
        // replaces tvResult with msg.
        homeViewModel.stream(text, item.id) { msg, status ->
            when (status) {
                -1 -> isWriting = false
                -2 -> {
                    isWriting = false
                    ToastUtil.show(this, msg)
                }
                else -> binding.tvResult.text = msg
            }
        }
    }

    override fun onRequestFailed(code: Int, msg: String?) {
        isWriting = false
        // The result area is hidden again only when nothing was streamed before the failure.
        if (binding.tvResult.text.isEmpty()) binding.tvResult.visibility = View.GONE
        // A topic too long: the next submit starts a new one.
        if (code == 13) homeViewModel.refreshChat(item.id)
        super.onRequestFailed(code, msg)
    }
}
