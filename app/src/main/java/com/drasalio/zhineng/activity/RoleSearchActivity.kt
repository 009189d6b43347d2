/*
 * Runs the role search screen: chip lists of history and hot keywords, a recommended role list,
 * and a result panel that covers them. A keyboard search or a tap on a keyword chip calls
 * search(). search() hands the text to SearchViewModel and shows a RoleListFragment for it in
 * searchResultLayout. History arrives through the historyKeywordList LiveData and is copied into
 * historyListData, the list the history adapter was built on. Recommended roles arrive through
 * roleListData, which is reloaded in every onResume. Back closes the result panel first and only
 * then leaves the screen.
 */
package com.drasalio.zhineng.activity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import com.beloo.widget.chipslayoutmanager.ChipsLayoutManager
import com.drasalio.zhineng.R
import com.drasalio.zhineng.adapter.RoleListAdapter
import com.drasalio.zhineng.adapter.SearchKeywordAdapter
import com.drasalio.zhineng.base.BaseActivity
import com.drasalio.zhineng.databinding.ActivityRoleSearchBinding
import com.drasalio.zhineng.entity.KeywordBean
import com.drasalio.zhineng.fragment.RoleListFragment
import com.drasalio.zhineng.utils.UserManager
import com.drasalio.zhineng.viewmodel.RoleViewModel
import com.drasalio.zhineng.viewmodel.SearchViewModel
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.qmuiteam.qmui.util.QMUIStatusBarHelper
import org.koin.androidx.viewmodel.ext.android.viewModel

class RoleSearchActivity : BaseActivity<ActivityRoleSearchBinding>() {

    val viewModel: SearchViewModel by viewModel()

    val roleViewModel: RoleViewModel by viewModel()

    /**
     * Backing list shared with the history adapter; the observer refills it in place so the
     * adapter keeps working on the same list.
     */
    private val historyListData by lazy { ArrayList<KeywordBean>() }

    override fun viewInflater(inflater: LayoutInflater): ActivityRoleSearchBinding {
        QMUIStatusBarHelper.translucent(this)
        return ActivityRoleSearchBinding.inflate(inflater)
    }

    override fun initView(savedInstanceState: Bundle?) {

        binding.rlvHistory.layoutManager =
            ChipsLayoutManager.newBuilder(this).setOrientation(ChipsLayoutManager.HORIZONTAL)
                .setScrollingEnabled(false).build()

        binding.rlvHot.layoutManager =
            ChipsLayoutManager.newBuilder(this).setOrientation(ChipsLayoutManager.HORIZONTAL)
                .setScrollingEnabled(false).build()

        // Only the keyboard's search action is consumed; other actions return false and keep their
        // default handling.
        binding.etSearch.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                search()
                true
            } else {
                false
            }
        }

        val adapter = SearchKeywordAdapter(historyListData)
        adapter.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
                binding.etSearch.setText(historyListData[position].keyword)
                search()
            }
        })
        binding.rlvHistory.adapter = adapter
        // The list is cleared and refilled on each emission, so history shows exactly the latest
        // value. The chip list hides on null or empty, and the whole section hides on empty.
        viewModel.historyKeywordList.observe(this) {
            binding.rlvHistory.visibility = if (it.isNullOrEmpty()) View.GONE else View.VISIBLE
            historyListData.clear()
            historyListData.addAll(it)
            binding.rlvHistory.adapter?.notifyDataSetChanged()
            binding.historyLayout.visibility =
                if (historyListData.isEmpty()) View.GONE else View.VISIBLE
        }
        binding.btnClear.setOnClickListener {
            viewModel.clearHistory()
            binding.historyLayout.visibility = View.GONE
            // Empties the LiveData's current list in place. Changing the contents does not notify
            // observers, which is why the section is hidden directly just above.
            viewModel.historyKeywordList.value?.clear()
        }
        viewModel.getHistory()

        viewModel.getHotKeyword {
            val adapter = SearchKeywordAdapter(it)
            adapter.setOnItemClickListener(RoleSearchHotKeywordClickListener(this, it))
            binding.rlvHot.adapter = adapter
        }

        // Each emission builds a new adapter over a copy of the list. The copy holds the same role
        // objects, so setting isHas on bean.list's item also changes the row the adapter redraws.
        roleViewModel.roleListData.observe(this) { bean ->
            val adapter = RoleListAdapter(bean.list.orEmpty().toMutableList())
            adapter.addChildClickViewIds(R.id.btn_add)
            adapter.setOnItemChildClickListener { _, _, position ->
                if (!UserManager.isLogin()) {
                    UserManager.toLogin(this)
                    return@setOnItemChildClickListener
                }
                val role = bean.list!![position]
                if (role.isHas == 1) {
                    roleViewModel.getMyRoleNativeByRoleId(role.id,
                        RoleSearchOwnedCallback(this))
                } else {
                    roleViewModel.addMyRole(role) {
                        role.isHas = 1
                        adapter.notifyItemChanged(position)
                    }
                }
            }
            binding.rlvRecommend.adapter = adapter
        }
        binding.btnCancel.setOnClickListener { onBackPressed() }
    }

    override fun onResume() {
        super.onResume()
        // Reloads page 1 of recommended roles each time the screen returns to the foreground,
        // which rebuilds the recommended adapter through the observer above.
        roleViewModel.getRoleList(1, isRecommend = 1)
    }

    override fun onBackPressed() {
        if (binding.searchResultLayout.visibility == View.VISIBLE) {
            binding.searchResultLayout.visibility = View.GONE
        } else {
            super.onBackPressed()
        }
    }

    fun search() {
        viewModel.search(binding.etSearch.text.toString())
        val fragment = RoleListFragment.newInstance(keyword = binding.etSearch.text.toString())
        binding.searchResultLayout.visibility = View.VISIBLE
        // replace keeps a single result fragment in the panel; each new search swaps out the
        // previous one.
        supportFragmentManager.beginTransaction().replace(R.id.search_result_layout, fragment).commit()
    }
}
