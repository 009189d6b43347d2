/*
 * Shows the signed-in user's invite code, invite link and a QR code of that link, and lists the
 * people they invited page by page with totals above. Pull-to-refresh and load-more set
 * currentPage before asking UserViewModel for a page. The inviteList observer reads currentPage to
 * decide whether to replace or append rows. onRequestFailed winds that paging back. A dialog lets
 * a user who has not yet entered someone else's code submit one, after which the entry is hidden
 * and user data reloaded.
 */
package com.drasalio.zhineng.activity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.core.graphics.drawable.toBitmap
import com.drasalio.zhineng.R
import com.drasalio.zhineng.adapter.MyInviteListAdapter
import com.drasalio.zhineng.base.BaseActivity
import com.drasalio.zhineng.databinding.ActivityMyInviteBinding
import com.drasalio.zhineng.entity.InviteItemBean
import com.drasalio.zhineng.utils.ClipboardUtil
import com.drasalio.zhineng.utils.ToastUtil
import com.drasalio.zhineng.utils.UserManager
import com.drasalio.zhineng.view.InvCodeDialog
import com.drasalio.zhineng.view.InvShareDialog
import com.drasalio.zhineng.viewmodel.UserViewModel
import com.king.zxing.util.CodeUtils
import com.qmuiteam.qmui.util.QMUIDisplayHelper
import org.koin.androidx.viewmodel.ext.android.viewModel

class MyInviteActivity : BaseActivity<ActivityMyInviteBinding>() {
    override fun viewInflater(inflater: LayoutInflater): ActivityMyInviteBinding {
        return ActivityMyInviteBinding.inflate(inflater)
    }

    val viewModel: UserViewModel by viewModel()
    /**
     * Page most recently requested; the listeners set it before each request, and the observer
     * reads it when the response arrives.
     */
    private var currentPage = 1
    private lateinit var adapter: MyInviteListAdapter
    /**
     * Backing list given to the adapter; the observer changes it in place and then notifies the
     * adapter.
     */
    private val dataList = ArrayList<InviteItemBean>()

    override fun initView(savedInstanceState: Bundle?) {
        adapter = MyInviteListAdapter(dataList)
        binding.rlvList.adapter = adapter
        binding.refreshLayout.setOnRefreshListener {
            currentPage = 1
            viewModel.getInviteList(currentPage)
        }
        binding.refreshLayout.setOnLoadMoreListener {
            currentPage += 1
            viewModel.getInviteList(currentPage)
        }
        binding.tvCode.text = UserManager.currentUser?.user?.inviteCode ?: ""
        binding.tvLink.text = UserManager.currentUser?.user?.inviteUrl ?: ""
        // The fill-in-code entry is hidden only when invited is 0; any other value, including no
        // current user, leaves it visible.
        binding.layoutInvCode.visibility =
            if (UserManager.currentUser?.user?.invited == 0) View.GONE else View.VISIBLE
        // QR code of the invite link with the app icon in the middle
        val logo = resources.getDrawable(R.mipmap.ic_launcher).toBitmap()
        // Encodes the invite link with the code appended as the novacode query parameter, sized at
        // 200 dp in pixels; the !! makes this line throw if no user is stored, so the screen needs
        // a logged-in user.
        val qrBitmap = CodeUtils.createQRCode(
            UserManager.currentUser!!.user.inviteUrl + "?novacode=" + UserManager.currentUser!!.user.inviteCode,
            QMUIDisplayHelper.dpToPx(200),
            logo
        )
        binding.ivQrCode.setImageBitmap(qrBitmap)
        binding.layoutInvCode.setOnClickListener {
            if (!UserManager.isLogin()) {
                UserManager.toLogin(this)
                return@setOnClickListener
            }
            // The dialog calls requestInvite with the code the user types.
            InvCodeDialog(this, this::requestInvite).show()
        }
        viewModel.inviteList.observe(this) {
            // Page 1 is a fresh load: header totals are updated and the list is cleared before
            // items are added, so a refresh replaces rows rather than appending.
            if (currentPage == 1) {
                binding.firstTab.text = it.inviteNumber.toString()
                binding.secondTab.text = it.baseReward.toString()
                binding.thirdTab.text = it.extraReward.toString()
                if (it.list.isEmpty()) {
                    binding.emptyLayout.visibility = View.VISIBLE
                } else {
                    binding.emptyLayout.visibility = View.GONE
                    binding.refreshLayout.visibility = View.VISIBLE
                }
                dataList.clear()
                binding.refreshLayout.finishRefresh()
            } else {
                binding.refreshLayout.finishLoadMore(true)
            }
            // Fewer than 15 items marks the last page: a page of 10 turns load-more off, while a
            // full page of 15 keeps it on.
            binding.refreshLayout.setNoMoreData(it.list.isEmpty() || it.list.size < 15)
            dataList.addAll(it.list)
            adapter.notifyDataSetChanged()
        }
        viewModel.getInviteList(currentPage)
        binding.layoutMyCode.setOnClickListener {
            ClipboardUtil.copyToClipboard(this, binding.tvCode.text.toString())
        }
        binding.layoutMyLink.setOnClickListener {
            ClipboardUtil.copyToClipboard(this, binding.tvLink.text.toString())
        }
        binding.btnInv.setOnClickListener {
            if (!UserManager.isLogin()) {
                UserManager.toLogin(this)
                return@setOnClickListener
            }
            val shareInfo =
                UserManager.currentUser!!.user.inviteUrl + "?novacode=" + UserManager.currentUser!!.user.inviteCode
            InvShareDialog(this, shareInfo).show()
        }
    }

    private fun requestInvite(inviteCode: String) {
        // Failures go straight to the base class handler, skipping this class's override, which
        // only unwinds list paging.
        viewModel.inviteCode(inviteCode, { code, msg -> super.onRequestFailed(code, msg) }) {
            ToastUtil.show(this, "填写成功")
            // The entry is hidden at once on success, without waiting for the user data reload
            // below.
            binding.layoutInvCode.visibility = View.GONE
            viewModel.getUserData()
        }
    }

    override fun onRequestFailed(code: Int, msg: String?) {
        if (currentPage == 1) binding.refreshLayout.finishRefresh()
        else {
            // Rolls the page back so the next load-more requests it again: if page 3 fails,
            // currentPage returns to 2 and the next pull asks for 3.
            currentPage -= 1
            binding.refreshLayout.finishLoadMore(false)
        }
    }
}
