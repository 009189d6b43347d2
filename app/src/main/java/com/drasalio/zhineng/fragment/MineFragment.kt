/*
 * Builds the account screen: it shows the signed-in user's profile, membership state and activity
 * counts, and routes taps to other screens. initView runs setup once, and onResume calls
 * updateUserInfo on every return, so the labels follow the login state held by UserManager.
 * Profile text comes from the cached user at once, and counts arrive later through a UserViewModel
 * callback. A scanned invite code moves from onActivityResult to requestInvite, then to the view
 * model's inviteCode call, which is followed by a user-data reload; the updateUserData observer
 * then saves the new user and redraws the screen.
 */
package com.drasalio.zhineng.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import com.bumptech.glide.Glide
import com.drasalio.zhineng.R
import com.drasalio.zhineng.activity.AboutUsActivity
import com.drasalio.zhineng.activity.CoinBuyActivity
import com.drasalio.zhineng.activity.CollectActivity
import com.drasalio.zhineng.activity.MyInviteActivity
import com.drasalio.zhineng.activity.MyPicActivity
import com.drasalio.zhineng.activity.PurchaseCenterActivity
import com.drasalio.zhineng.activity.QRCodeActivity
import com.drasalio.zhineng.activity.UserInfoActivity
import com.drasalio.zhineng.activity.WebActivity
import com.drasalio.zhineng.adapter.AiCreateListAdapter
import com.drasalio.zhineng.base.BaseFragment
import com.drasalio.zhineng.databinding.FragmentMineBinding
import com.drasalio.zhineng.entity.AiCreateItem
import com.drasalio.zhineng.utils.Global
import com.drasalio.zhineng.utils.NumUtils
import com.drasalio.zhineng.utils.OtherUtils
import com.drasalio.zhineng.utils.ToastUtil
import com.drasalio.zhineng.utils.UserManager
import com.drasalio.zhineng.viewmodel.UserViewModel
import com.gyf.immersionbar.ImmersionBar
import org.koin.androidx.viewmodel.ext.android.viewModel

class MineFragment : BaseFragment<FragmentMineBinding>() {

    /**
     * Koin resolves this view model. It supplies the personal counts, the invite request and the
     * updateUserData stream.
     */
    val viewModel: UserViewModel by viewModel()

    override fun viewInflater(inflater: LayoutInflater): FragmentMineBinding {
        return FragmentMineBinding.inflate(layoutInflater)
    }

    private var adapter: AiCreateListAdapter? = null

    companion object {
        /**
         * Creates one shared fragment lazily on first access and reuses it afterwards, unlike
         * newInstance, which makes a fresh fragment each time.
         */
        val instance: MineFragment by lazy {
            newInstance()
        }

        fun newInstance(): MineFragment {
            // The arguments bundle is empty. It exists only so that arguments is non-null.
            val args = Bundle()

            val fragment = MineFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onResume() {
        super.onResume()
        updateUserInfo()
    }

    /**
     * Runs on every resume and whenever the updateUserData observer fires. It is safe to repeat
     * because each click listener set here replaces the previous one.
     */
    fun updateUserInfo() {
        // When logged out, the counts show "-" and the avatar falls back to the bundled drawable.
        if (!UserManager.isLogin()) {
            binding.tvNickname.text = "暂未登陆"
            binding.tvVipStatus.text = "请先登录"

            Glide.with(this).load(R.drawable.ic_avatar).placeholder(R.drawable.ic_avatar)
                .into(binding.ivAvatar)
            binding.tvPicCount.text = "-"
            binding.tvCollectCount.text = "-"
            binding.tvShareCount.text = "-"
        }
        if (UserManager.isLogin()) {

            // This callback runs later, so the counts change after the rest of the labels. A null
            // result leaves the old values in place.
            viewModel.getPersonData {
                if (it != null) {
                    binding.tvPicCount.text = NumUtils.numberFormatK(it.paintCountNumber?.toLong())
                    binding.tvCollectCount.text = NumUtils.numberFormatK(it.myCollectNumber?.toLong())
                    binding.tvShareCount.text = NumUtils.numberFormatK(it.inviteNumber?.toLong())
                }


            }
        }

        // The cached user is applied even without a network call, so the name and membership text
        // appear immediately.
        UserManager.getCurrentUser()?.let { userData ->

            userData.user?.let { user ->

                binding.tvVip.text = if (user.roleType > 1) "已解锁全部功能" else "升级解锁全部功能"
                binding.tvNickname.text = user.name

                // Both checks split roleType at 2. With roleType 1 the remaining trial count is
                // shown; with roleType 2 or above the expiry is shown. The expiry keeps only the
                // text before the first space, or the whole string if there is no space.
                binding.tvVipStatus.text = if (user.roleType < 2) {
                    "剩余试用次数${user.usedNumber}"
                } else {
                    "会员到期时间：${user.expireAt.substringBefore(" ")}"
                }

                Glide.with(this).load(user.avatar).placeholder(R.drawable.ic_avatar)
                    .into(binding.ivAvatar)
            }
        }

        // My-pictures and coin purchase require login. A logged-out tap opens login instead.
        binding.layoutMyPic.setOnClickListener {
            if (!UserManager.isLogin()) {
                UserManager.toLogin(requireContext())
                return@setOnClickListener
            }
            startActivity(Intent(context, MyPicActivity::class.java))
        }
        binding.btnCoin.setOnClickListener {
            if (!UserManager.isLogin()) {
                UserManager.toLogin(requireContext())
                return@setOnClickListener
            }
            startActivity(Intent(context, CoinBuyActivity::class.java))
        }


    }

    override fun initView(savedInstanceState: Bundle?) {

        // Pads the top by the status bar height so the content starts below the status bar.
        binding.root.setPadding(0, ImmersionBar.getStatusBarHeight(this), 0, 0)

        adapter = AiCreateListAdapter(R.layout.item_mine_list, AiCreateItem.getMineItems())

        UserManager.getCurrentUser()?.user?.let {
            binding.tvVip.text = if (it.roleType > 1) "已解锁全部功能" else "升级解锁全部功能"
            binding.tvNickname.text = it.name
            binding.tvVipStatus.text = if (it.roleType < 2) {
                "剩余试用次数${it.usedNumber}"
            } else {
                "会员到期时间：${it.expireAt.substringBefore(" ")}"
            }
        }

        binding.btnSetting.setOnClickListener {
            if (UserManager.isLogin()) {
                startActivity(Intent(requireContext(), UserInfoActivity::class.java))
            } else {
                UserManager.toLogin(requireContext())
            }
        }

        binding.layoutUser.setOnClickListener {
            if (UserManager.isLogin()) {
                startActivity(Intent(requireContext(), UserInfoActivity::class.java))
            } else {
                UserManager.toLogin(requireContext())
            }
        }

        // Stores the fresh user in the cached login entity and saves it again through
        // UserManager.login, so later getCurrentUser calls see it. It then redraws the screen.
        viewModel.updateUserData.observe(this) {
            UserManager.getCurrentUser()?.let { loginEntity ->
                loginEntity.user = it
                UserManager.login(loginEntity)
            }
            updateUserInfo()
        }

        binding.ivTop.setOnClickListener {
            PurchaseCenterActivity.toThis(requireContext())
        }

        // 3399 is the request code for the invite QR scan
        binding.btnScan.setOnClickListener {
            startActivityForResult(
                Intent(requireContext(), QRCodeActivity::class.java),
                3399
            )
        }

        binding.layoutOnlineService.setOnClickListener {
            OtherUtils.wxCustomerService()
        }

        binding.layoutPrivacyAgreement.setOnClickListener {
            WebActivity.toThis(
                requireContext(),
                Global.PRIVACY_POLICY_URL,
                "隐私协议"
            )
        }

        binding.layoutTermsOfService.setOnClickListener {
            WebActivity.toThis(
                requireContext(),
                "https://app.example/user.html",
                "服务条款"
            )
        }

        binding.layoutShare.setOnClickListener {
            OtherUtils.shareUrl("https://app.example/")
        }
        binding.layoutAbout.setOnClickListener {
            startActivity(Intent(requireContext(), AboutUsActivity::class.java))
        }

        binding.layoutCollect.setOnClickListener {
            startActivity(Intent(requireContext(), CollectActivity::class.java))
        }
        binding.layoutInvHistory.setOnClickListener {
            if (!UserManager.isLogin()) {
                UserManager.toLogin(requireContext())
                return@setOnClickListener
            }
            startActivity(Intent(requireContext(), MyInviteActivity::class.java))
        }

    }

    /**
     * On success it shows a toast and asks the view model to reload user data.
     */
    private fun requestInvite(inviteCode: String) {
        viewModel.inviteCode(inviteCode) {
            ToastUtil.show(requireContext(), "填写成功")
            viewModel.getUserData()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A result with RESULT_OK passes the "novacode" extra to requestInvite, and it does
        // nothing if that extra is absent. A result with RESULT_CANCELED shows the invalid-code
        // toast. Any other result code is ignored.
        if (requestCode == 3399) {
            if (Activity.RESULT_OK == resultCode) {
                data?.let {
                    it.getStringExtra("novacode")?.let {
                        requestInvite(it)
                    }
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                ToastUtil.show(requireContext(), "邀请二维码无效")
            }
        }
        // The super call runs for every request code, including other request codes, so results
        // for them still reach the base class.
        super.onActivityResult(requestCode, resultCode, data)
    }

}
