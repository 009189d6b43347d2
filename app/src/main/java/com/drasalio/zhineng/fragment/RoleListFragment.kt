/*
 * Shows a paged list of roles, filtered by a keyword and an optional classify id, and lets a
 * logged-in user add a role or jump to one they already own. The refresh, load-more and retry
 * listeners set currentPage and then call viewModel.getRoleList. The roleListData observer uses
 * currentPage to decide whether to replace or append rows in listData, which the adapter shares.
 * onRequestFailed winds back the page or shows the retry state, unless isAdd marks the failure as
 * coming from adding or opening a role. A sticky AddRoleEvent marks any matching row as owned.
 */
package com.drasalio.zhineng.fragment

import android.os.Bundle
import android.view.LayoutInflater
import com.drasalio.zhineng.R
import com.drasalio.zhineng.activity.MainActivity
import com.drasalio.zhineng.adapter.RoleListAdapter
import com.drasalio.zhineng.base.BaseFragment
import com.drasalio.zhineng.databinding.FragmentRoleListBinding
import com.drasalio.zhineng.entity.RoleItemBean
import com.drasalio.zhineng.entity.event.AddRoleEvent
import com.drasalio.zhineng.entity.event.MainViewPagerEvent
import com.drasalio.zhineng.utils.UserManager
import com.drasalio.zhineng.viewmodel.RoleViewModel
import com.github.nukc.stateview.StateView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.koin.androidx.viewmodel.ext.android.viewModel

class RoleListFragment : BaseFragment<FragmentRoleListBinding>() {
    /**
     * Bundle.getInt yields 0 for a missing key, so the -1 fallback applies only when there are no
     * arguments at all; for example newInstance(keyword = "x") gives 0. Every request sends null
     * for any value that is not above 0.
     */
    val classifyId: Int by lazy { arguments?.getInt("id") ?: -1 }
    val keyword: String? by lazy { arguments?.getString("keyword") }

    companion object {
        /**
         * A parameter left null is not written to the Bundle, so the readers above fall back to
         * their defaults.
         */
        fun newInstance(id: Int? = null, keyword: String? = null): RoleListFragment =
            RoleListFragment().apply {
                arguments = Bundle().apply {
                    id?.let { putInt("id", it) }
                    keyword?.let { putString("keyword", keyword) }
                }
            }
    }

    private val listData: ArrayList<RoleItemBean> by lazy { arrayListOf() }
    private var currentPage = 1

    /**
     * The adapter wraps listData itself, so changes to listData reach the screen only through the
     * notify calls that follow them.
     */
    private val roleListAdapter: RoleListAdapter by lazy { RoleListAdapter(listData) }
    val viewModel: RoleViewModel by viewModel()

    // Set while adding or opening a role so its failure does not reset the list state
    private var isAdd = false

    override fun viewInflater(inflater: LayoutInflater): FragmentRoleListBinding =
        FragmentRoleListBinding.inflate(inflater)

    override fun initView(savedInstanceState: Bundle?) {
        // A recreated view (a pager drops the views of far tabs) loads again from page 1.
        currentPage = 1
        // The loading view stays up until the observer or onRequestFailed replaces it.
        binding.stateView.showLoading()
        binding.stateView.setOnRetryClickListener(object : StateView.OnRetryClickListener {
            override fun onRetryClick() {
                currentPage = 1
                viewModel.getRoleList(
                    currentPage, keyword, if (classifyId > 0) classifyId else null
                )
            }
        })

        roleListAdapter.addChildClickViewIds(R.id.btn_add)
        // This listener fires only for R.id.btn_add, the one child view registered on the line
        // above.
        roleListAdapter.setOnItemChildClickListener { adapter, view, position ->
            if (!UserManager.isLogin()) {
                UserManager.toLogin(requireContext())
                return@setOnItemChildClickListener
            }
            val item = listData[position]
            // A row with isHas other than 1 is added. On success, only that row is marked as owned
            // and redrawn. An owned row is opened by its id instead.
            if (item.isHas != 1) {
                isAdd = true
                viewModel.addMyRole(item) {
                    isAdd = false
                    item.isHas = 1
                    roleListAdapter.notifyItemChanged(position)
                }
            } else {
                isAdd = true
                viewModel.getMyRoleNativeByRoleId(item.id) {
                    isAdd = false
                    // The event is posted sticky, so a subscriber that registers later still
                    // receives the request to switch to the role pager page.
                    EventBus.getDefault().postSticky(MainViewPagerEvent(MainActivity.DIGITAL_ROLE_PAGER_INDEX))
                }
            }
        }
        binding.rlvList.adapter = roleListAdapter
        binding.refreshLayout.setOnRefreshListener {
            currentPage = 1
            viewModel.getRoleList(
                currentPage, keyword, if (classifyId > 0) classifyId else null
            )
        }.setOnLoadMoreListener {
            // The page is advanced before the request, and onRequestFailed steps it back if the
            // request fails.
            currentPage++
            viewModel.getRoleList(
                currentPage, keyword, if (classifyId > 0) classifyId else null
            )
        }

        viewModel.roleListData.observe(viewLifecycleOwner) { bean ->
            binding.stateView.showContent()
            // Page 1 replaces the list. Any later page appends, so going from page 3 to page 4
            // keeps the earlier rows.
            if (currentPage == 1) {
                listData.clear()
                binding.refreshLayout.finishRefresh()
                // This comes after showContent, so an empty first page ends on the empty state.
                if (bean.list.isNullOrEmpty()) {
                    binding.stateView.showEmpty()
                }
            } else {
                // Only an empty later page ends paging. A non-empty page is not checked against
                // any page size.
                if (bean.list.isNullOrEmpty()) {
                    binding.refreshLayout.finishLoadMoreWithNoMoreData()
                } else {
                    binding.refreshLayout.finishLoadMore(true)
                }
            }
            bean.list?.let { listData.addAll(it) }
            roleListAdapter.notifyDataSetChanged()
        }
        viewModel.getRoleList(
            currentPage, keyword, if (classifyId > 0) classifyId else null
        )
    }

    @Subscribe(sticky = true)
    fun handleAddRoleEvent(event: AddRoleEvent) {
        // The sticky event is removed only when a row matches. Otherwise it stays pending and is
        // delivered again to the next subscriber.
        listData.forEachIndexed { index, bean ->
            if (bean.id == event.id) {
                bean.isHas = 1
                roleListAdapter.notifyItemChanged(index)
                EventBus.getDefault().removeStickyEvent(event)
            }
        }
    }

    override fun onRequestFailed(code: Int, msg: String?) {
        super.onRequestFailed(code, msg)
        if (isAdd) {
            isAdd = false
        } else {
            // Stepping back means the next load-more asks for the same page again. For example, a
            // failed page 3 resets to 2, and the next pull requests 3.
            if (currentPage > 1) {
                currentPage--
                binding.refreshLayout.finishLoadMore(false)
            } else {
                // If the first page fails, nothing can be shown, so the retry view replaces the
                // list.
                binding.refreshLayout.finishRefresh()
                binding.stateView.showRetry()
            }
        }
    }
}
