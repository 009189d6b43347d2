/*
 * Runs a text-to-picture screen where a list of suggested prompts, a list of styles and a list of
 * frames feed a description box and a generate button. The view model's two live data streams fill
 * the prompt and style lists after initView requests them at its end. The prompt list shows a
 * shuffled slice of at most five from the full set. Picking or randomizing a prompt writes it into
 * the box, and a text watcher drops that highlight once the text differs. A failed request with
 * code 16 opens the coin purchase screen.
 */
package com.drasalio.zhineng.fragment.pic_generate

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater

import com.drasalio.zhineng.activity.CoinBuyActivity
import com.drasalio.zhineng.adapter.Word2PicFrameListAdapter
import com.drasalio.zhineng.adapter.Word2PicStyleListAdapter
import com.drasalio.zhineng.adapter.Word2PicWordListAdapter
import com.drasalio.zhineng.base.BaseFragment
import com.drasalio.zhineng.databinding.FragmentWord2picBinding
import com.drasalio.zhineng.entity.PicFrameBean
import com.drasalio.zhineng.entity.PicGenDescBean
import com.drasalio.zhineng.entity.PicStyleBean
import com.drasalio.zhineng.utils.MMKVUtil
import com.drasalio.zhineng.utils.ToastUtil
import com.drasalio.zhineng.utils.UserManager
import com.drasalio.zhineng.viewmodel.PicGenerateViewModel

import org.koin.androidx.viewmodel.ext.android.viewModel

import java.util.ArrayList
import java.util.Collections

import kotlin.random.Random

class Word2PicFragment : BaseFragment<FragmentWord2picBinding>() {
    /**
     * Holds the full prompt set; descListData is only the visible slice and is the list the word
     * adapter renders, so both are changed in place rather than replaced.
     */
    private var allDescListData = ArrayList<PicGenDescBean>()
    private val descListData by lazy { ArrayList<PicGenDescBean>() }
    private val word2PicWordListAdapter by lazy { Word2PicWordListAdapter(descListData) }
    private val styleListData by lazy { ArrayList<PicStyleBean>() }
    private val styleListAdapter by lazy { Word2PicStyleListAdapter(styleListData) }
    private val viewModel: PicGenerateViewModel by viewModel()

    override fun viewInflater(inflater: LayoutInflater) = FragmentWord2picBinding.inflate(inflater)
    override fun initView(savedInstanceState: Bundle?) {
        val list = PicFrameBean.getList()
        val adapter = Word2PicFrameListAdapter(list)
        binding.rlvThird.adapter = adapter
        // Each check stops the click, in order: not logged in, a stored task id other than -1, a
        // blank description, then no style selected (position -1).
        binding.btnGen.setOnClickListener {
            if (!UserManager.isLogin()) {
                UserManager.toLogin(requireContext())
                return@setOnClickListener
            }
            if (MMKVUtil.picTaskId != -1) {
                ToastUtil.show(requireContext(), "已有绘画任务在排队或者运行，请等待结束后重试")
                return@setOnClickListener
            }
            if (binding.etDesc.text.toString().trim().isEmpty()) {
                ToastUtil.show(requireContext(), "请输入描述词")
                return@setOnClickListener
            }
            if (styleListAdapter.getCurrentPos() == -1) {
                ToastUtil.show(requireContext(), "请选择风格")
                return@setOnClickListener
            }

            // The untrimmed text is sent, since trim only serves the blank check; the frame id
            // comes from the frame adapter's current position, and the result callback is empty.
            viewModel.word2Pic(
                styleListData[styleListAdapter.getCurrentPos()].id,
                binding.etDesc.text.toString(),
                list[adapter.getCurrentPos()].id
            ) {
            }
        }
        binding.etDesc.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Shows current length against 500, for example "37/500" after 37 characters.
                binding.tvInputNum.text = binding.etDesc.text.length.toString() + "/500"
                // Drop the highlighted suggestion once the text no longer matches it
                if (word2PicWordListAdapter.getCurrentPos() != -1 &&
                    binding.etDesc.text.toString() != descListData[word2PicWordListAdapter.getCurrentPos()].prompt
                ) {
                    // The old position is kept before clearing so that row can be redrawn without
                    // its highlight.
                    val last = word2PicWordListAdapter.getCurrentPos()
                    word2PicWordListAdapter.setCurrentPos(-1)
                    word2PicWordListAdapter.notifyItemChanged(last)
                }
            }

        })

        binding.btnRandomInput.setOnClickListener {
            // Nothing to pick until the prompt slice has loaded.
            if (descListData.size == 0) {
                return@setOnClickListener
            }
            val last = word2PicWordListAdapter.getCurrentPos()
            // The position is set before setText, so the watcher fired by setText finds the text
            // equal to the chosen prompt and keeps the highlight; the time-seeded draw falls in 0
            // until the slice size.
            word2PicWordListAdapter.setCurrentPos(
                Random(System.currentTimeMillis()).nextInt(
                    descListData.size
                )
            )
            binding.etDesc.setText(descListData[word2PicWordListAdapter.getCurrentPos()].prompt)
            word2PicWordListAdapter.notifyItemChanged(last)
            word2PicWordListAdapter.notifyItemChanged(word2PicWordListAdapter.getCurrentPos())
        }
        binding.btnClear.setOnClickListener {
            // Fires the watcher, which resets the counter and drops a highlighted prompt that no
            // longer matches.
            binding.etDesc.setText("")
        }

        binding.rlvSecond.adapter = styleListAdapter
        // The button label follows the price of the tapped style.
        styleListAdapter.setOnItemClickListener { _, _, position ->
            binding.btnGen.setText("立即生成(消耗${styleListData[position].cckPrice}金币)")
        }
        // On each delivery the list is refilled in place for the adapter, and the label starts
        // from the first style's price.
        viewModel.picStyleListData.observe(this) {
            styleListData.clear()
            styleListData.addAll(it)
            styleListAdapter.notifyDataSetChanged()
            if (styleListData.isNotEmpty()) {
                binding.btnGen.setText("立即生成(消耗${styleListData[0].cckPrice}金币)")
            }
        }
        word2PicWordListAdapter.setOnItemClickListener { adapter, view, position ->
            if (position != word2PicWordListAdapter.getCurrentPos()) {
                val oldPos = word2PicWordListAdapter.getCurrentPos()
                word2PicWordListAdapter.setCurrentPos(position)
                if (oldPos != -1)
                    word2PicWordListAdapter.notifyItemChanged(oldPos)
                word2PicWordListAdapter.notifyItemChanged(position)
                binding.etDesc.setText(descListData[position].prompt)
                binding.etDesc.setSelection(binding.etDesc.length())
            }
        }
        binding.btnRefresh.setOnClickListener {
            // Reshuffles the full set and shows the first five, so 12 prompts give 5 rows and 3
            // prompts give all 3; selection resets because positions referred to the old slice.
            Collections.shuffle(allDescListData)
            descListData.clear()
            if (allDescListData.size > 4) {
                descListData.addAll(allDescListData.subList(0, 5))
            } else {
                descListData.addAll(allDescListData)
            }
            word2PicWordListAdapter.setCurrentPos(-1)
            word2PicWordListAdapter.notifyDataSetChanged()
        }
        binding.rlvFirst.adapter = word2PicWordListAdapter
        // Applies the same shuffle-and-slice as the refresh button to every new prompt list.
        viewModel.descListData.observe(this) {
            descListData.clear()
            allDescListData.clear()
            allDescListData.addAll(it)
            Collections.shuffle(allDescListData)
            if (allDescListData.size > 4) {
                descListData.addAll(allDescListData.subList(0, 5))
            } else {
                descListData.addAll(allDescListData)
            }
            word2PicWordListAdapter.notifyDataSetChanged()
        }
        // Requests are sent last, after adapters and observers are in place, so results land in
        // ready lists.
        viewModel.getPicStyleListData()
        viewModel.getPicGenDescListData()
    }

    override fun onRequestFailed(code: Int, msg: String?) {
        super.onRequestFailed(code, msg)
        // After the base handling, failure code 16 opens CoinBuyActivity.
        if (code == 16) {
            startActivity(Intent(requireContext(), CoinBuyActivity::class.java))
        }
    }

    companion object {
        fun newInstance(): Word2PicFragment {
            // Creates the fragment with an empty arguments bundle.
            val args = Bundle()
            val fragment = Word2PicFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
