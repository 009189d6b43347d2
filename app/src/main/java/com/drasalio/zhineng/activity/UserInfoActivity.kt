/*
 * Shows the stored user and edits it: the nickname through a dialog, and the avatar through a
 * picked image that is copied, uploaded and then saved as the avatar url. Each change ends with
 * getUserData, and BaseActivity's update callback redraws the screen through showUser. Logout
 * clears the user and closes the screen; deletion first asks in LogoutDialog, then does the same
 * once the server confirms.
 */
package com.drasalio.zhineng.activity

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import com.bumptech.glide.Glide
import com.drasalio.zhineng.R
import com.drasalio.zhineng.base.BaseActivity
import com.drasalio.zhineng.databinding.ActivityUserInfoBinding
import com.drasalio.zhineng.utils.ToastUtil
import com.drasalio.zhineng.utils.UserManager
import com.drasalio.zhineng.view.LogoutDialog
import com.drasalio.zhineng.view.UserNameEditDialog
import java.io.File

/** The logged-in user's avatar, nickname and mobile; logout and account deletion. */
class UserInfoActivity : BaseActivity<ActivityUserInfoBinding>() {

    override fun viewInflater(inflater: LayoutInflater): ActivityUserInfoBinding {
        return ActivityUserInfoBinding.inflate(inflater)
    }

    override fun initView(savedInstanceState: Bundle?) {
        showUser()
        binding.layoutAvatar.setOnClickListener {
            startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_AVATAR)
        }
        binding.layoutNickname.setOnClickListener {
            UserNameEditDialog(this).setOnAgreeAction { name ->
                userViewModel.updateUserInfo("name", name) { userViewModel.getUserData() }
            }.show(binding.tvNickname.text.toString())
        }
        binding.btnLogout.setOnClickListener {
            UserManager.logout()
            finish()
        }
        binding.btnDelete.setOnClickListener {
            LogoutDialog(this) {
                userViewModel.deleteAccount {
                    ToastUtil.show(this, "账号已注销")
                    UserManager.logout()
                    finish()
                }
            }.show()
        }
    }

    // BaseActivity stores the user fetched on resume or after a change, then calls this.
    override fun handleUserInfoUpdate() {
        showUser()
    }

    private fun showUser() {
        // Nothing is drawn when no user is stored, for example after logout.
        val user = UserManager.getCurrentUser()?.user ?: return
        binding.tvNickname.text = user.name
        binding.tvMobile.text = if (user.mobile.isNullOrEmpty()) "未绑定" else user.mobile
        Glide.with(this).load(user.avatar).placeholder(R.drawable.ic_avatar).into(binding.ivAvatar)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // A cancelled pick, another request code or a missing uri ends here with nothing changed.
        if (requestCode != PICK_AVATAR || resultCode != RESULT_OK || uri == null) return
        // uploadFile sends a file, so the picked image is copied into the cache first.
        val file = File(cacheDir, "avatar.jpg")
        // The same cache file is overwritten on each pick; if the stream cannot be opened, nothing
        // is uploaded.
        contentResolver.openInputStream(uri)?.use { input -> file.outputStream().use { input.copyTo(it) } } ?: return
        // The url field of the upload reply becomes the new avatar, and the user is then fetched
        // again.
        userViewModel.uploadFile(file.path) { json ->
            userViewModel.updateUserInfo("avatar", json.get("url").asString) { userViewModel.getUserData() }
        }
    }

    companion object {
        private const val PICK_AVATAR = 3400
    }
}
