/*
 * Shows one role taken from the intent's "role" extra and lets the user like it, share it and add
 * it to their own roles. initView pins the title below the translucent status bar, then asks
 * RoleViewModel for the full detail. The reply replaces the local role, and every click handler
 * reads that variable when it runs, so later clicks use the fresh isLike and isHas flags. Liking
 * and adding first send users who are not logged in to login.
 */
package com.drasalio.zhineng.activity

import android.os.Bundle
import android.view.LayoutInflater
import android.widget.RelativeLayout
import com.drasalio.zhineng.base.BaseActivity
import com.drasalio.zhineng.databinding.ActivityRoleDetailBinding
import com.drasalio.zhineng.entity.RoleItemBean
import com.drasalio.zhineng.utils.UserManager
import com.drasalio.zhineng.view.RoleShareDialog
import com.drasalio.zhineng.viewmodel.RoleViewModel
import com.qmuiteam.qmui.util.QMUIStatusBarHelper
import org.koin.androidx.viewmodel.ext.android.viewModel

class RoleDetailActivity : BaseActivity<ActivityRoleDetailBinding>() {

    private val viewModel: RoleViewModel by viewModel()

    override fun viewInflater(inflater: LayoutInflater): ActivityRoleDetailBinding {
        return ActivityRoleDetailBinding.inflate(inflater)
    }

    override fun initView(savedInstanceState: Bundle?) {
        QMUIStatusBarHelper.translucent(this)
        (binding.titleLayout.layoutParams as RelativeLayout.LayoutParams).topMargin =
            QMUIStatusBarHelper.getStatusbarHeight(this)
        // Held in a var because the detail callback reassigns it; the click lambdas capture the
        // variable rather than its first value.
        var role: RoleItemBean? = intent.getParcelableExtra("role")
        binding.tvClassify.text = role?.classifyItemBean?.classifyName ?: ""

        binding.goodBtn.setOnClickListener {
            if (!UserManager.isLogin()) {
                UserManager.toLogin(this)
                return@setOnClickListener
            }
            val isFav = role?.isLike == 1
            // 2 cancels the like, 1 sets it
            viewModel.roleLike(
                role!!.id,
                if (isFav) 2 else 1
            ) {
                // Example: with isLike 1, action 2 is sent; on success isLike becomes 0 and the
                // button is deselected.
                role?.isLike = if (isFav) 0 else 1
                binding.goodBtn.isSelected = !isFav
            }
        }

        binding.shareBtn.setOnClickListener {
            RoleShareDialog(this, role!!).show()
        }

        // The launching intent must carry a role, since its id is forced non-null here.
        viewModel.getRoleDetail(role!!.id) {
            role = it
            binding.goodBtn.isSelected = it?.isLike == 1
        }
        binding.btnAdd.setOnClickListener {
            if (!UserManager.isLogin()) {
                UserManager.toLogin(this)
                return@setOnClickListener
            }
            val isAdd = role?.isHas == 1
            if (isAdd) {
                viewModel.getMyRoleNativeByRoleId(role!!.id, RoleDetailOwnedCallback(this))
            } else {
                viewModel.addMyRole(role!!) {
                    role?.isHas = 1
                }
            }
        }
    }
}
