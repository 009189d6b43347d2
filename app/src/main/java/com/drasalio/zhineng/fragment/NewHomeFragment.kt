/*
 * Shows the signed-in user's role chats in a swipeable list where each row can be pinned, unpinned
 * or deleted, and tapping a row opens that role's chat. roleListData is the one list the adapter
 * reads, the swipe menu reads and the click handlers change. After any change the adapter is told
 * to redraw. The view model fills that list: onResume asks for a page, and the observer set up in
 * initView swaps in whatever list comes back. Pinning sorts the list locally after asking the view
 * model to save the change.
 */
package com.drasalio.zhineng.fragment

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import com.drasalio.zhineng.activity.RoleChatActivity
import com.drasalio.zhineng.activity.RoleClassifyActivity
import com.drasalio.zhineng.activity.RoleSearchActivity
import com.drasalio.zhineng.adapter.ChatListAdapter
import com.drasalio.zhineng.base.BaseFragment
import com.drasalio.zhineng.databinding.FragmentNewHomeBinding
import com.drasalio.zhineng.entity.MyRoleBean
import com.drasalio.zhineng.utils.UserManager
import com.drasalio.zhineng.viewmodel.RoleViewModel
import com.qmuiteam.qmui.util.QMUIDisplayHelper
import com.yanzhenjie.recyclerview.SwipeMenuItem
import org.koin.androidx.viewmodel.ext.android.viewModel

class NewHomeFragment : BaseFragment<FragmentNewHomeBinding>() {

    companion object {
        fun newInstance(): NewHomeFragment {
            val args = Bundle()
            val fragment = NewHomeFragment()
            fragment.arguments = args
            return fragment
        }
    }

    private val viewModel: RoleViewModel by viewModel()
    private var currentPage = 1
    /**
     * Shared by reference with ChatListAdapter, so changing this list and then calling
     * notifyDataSetChanged is how every screen update happens.
     */
    private val roleListData by lazy { ArrayList<MyRoleBean>() }

    override fun viewInflater(inflater: LayoutInflater): FragmentNewHomeBinding {
        return FragmentNewHomeBinding.inflate(inflater)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the list is reloaded each time the user comes back; the result
        // arrives through the observer at the end of initView.
        viewModel.getMyRoleList(currentPage)
    }

    override fun initView(savedInstanceState: Bundle?) {

        // Called for each row, and the pin label depends on roleListData[position], so that list
        // must already match what is on screen.
        binding.chatList.setSwipeMenuCreator { leftMenu, rightMenu, position ->
            val topMenu = SwipeMenuItem(requireContext())
                .setBackgroundColor(Color.parseColor("#FF7649DC"))
                .setTextColor(Color.WHITE)
                .setTextSize(16)
                .setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
                .setWidth(QMUIDisplayHelper.dpToPx(80))
                .setTextTypeface(Typeface.DEFAULT)
                .setText(if (roleListData[position].isTop) "取消置顶" else "置顶")
            rightMenu.addMenuItem(topMenu)

            val deleteMenu = SwipeMenuItem(requireContext())
                .setBackgroundColor(Color.parseColor("#FFDC5849"))
                .setTextColor(Color.WHITE)
                .setTextSize(16)
                .setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
                .setWidth(QMUIDisplayHelper.dpToPx(80))
                .setTextTypeface(Typeface.DEFAULT)
                .setText("删除")
            rightMenu.addMenuItem(deleteMenu)
        }

        val adapter = ChatListAdapter(roleListData)

        // bridge.position is the menu item's order of addition (0 pin, 1 delete), while index is
        // the row in roleListData.
        binding.chatList.setOnItemMenuClickListener { bridge, index ->
            if (bridge.position == 0) {
                roleListData[index].isTop = !roleListData[index].isTop
                viewModel.updateMyRole(roleListData[index])
                if (roleListData.size > 1) {
                    // Negating the time sorts newest first: times 5 and 9 give keys -5 and -9, so
                    // the row at 9 comes first.
                    roleListData.sortBy { 0 - it.lastMsgTime }
                }
                if (roleListData.size > 1) {
                    // sortBy is stable and false sorts before true, so pinned rows (key false)
                    // move to the top and each group keeps its newest-first order.
                    roleListData.sortBy { !it.isTop }
                }
                adapter.notifyDataSetChanged()
            } else {
                val bean = roleListData[index]
                // The row is removed only inside the callback, so the list changes only when the
                // view model invokes it.
                viewModel.delMyRole(bean) {
                    roleListData.remove(bean)
                    adapter.notifyDataSetChanged()
                }
            }

            // Closes the swiped menu after either action so the row goes back to normal.
            bridge.closeMenu()
        }

        // Opening a chat needs a login; without one the user is sent to log in and nothing opens.
        adapter.setOnItemClickListener { view, itemView, position ->
            if (!UserManager.isLogin()) {
                UserManager.toLogin(requireContext())
                return@setOnItemClickListener
            }
            val intent = Intent(requireContext(), RoleChatActivity::class.java)
            // The whole bean is passed under the "role" key, so MyRoleBean must be something
            // putExtra accepts.
            intent.putExtra("role", roleListData[position])
            startActivity(intent)
        }

        binding.chatList.setAdapter(adapter)

        binding.searchBtn.setOnClickListener {
            startActivity(Intent(requireContext(), RoleSearchActivity::class.java))
        }

        binding.btnAdd.setOnClickListener {
            startActivity(Intent(requireContext(), RoleClassifyActivity::class.java))
        }

        // Each emission replaces the whole list rather than adding to it, so the list never holds
        // duplicates from repeated resumes.
        viewModel.myRoleListData.observe(this) {
            roleListData.clear()
            roleListData.addAll(it)
            adapter.notifyDataSetChanged()
        }
    }
}
