/*
 * Shows the app name from resources and the installed version name read from the package manager,
 * both set once in initView after BaseActivity inflates the binding returned by viewInflater.
 */
package com.drasalio.zhineng.activity

import android.os.Bundle
import android.view.LayoutInflater
import com.drasalio.zhineng.R
import com.drasalio.zhineng.base.BaseActivity
import com.drasalio.zhineng.databinding.ActivityAboutUsBinding

/** The app's name and version. */
class AboutUsActivity : BaseActivity<ActivityAboutUsBinding>() {

    override fun viewInflater(inflater: LayoutInflater): ActivityAboutUsBinding {
        return ActivityAboutUsBinding.inflate(inflater)
    }

    override fun initView(savedInstanceState: Bundle?) {
        binding.tvAppName.text = getString(R.string.app_name)
        binding.tvVersion.text = "版本 " + packageManager.getPackageInfo(packageName, 0).versionName
    }
}
