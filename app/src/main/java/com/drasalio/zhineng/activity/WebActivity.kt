/*
 * Opens a page in an in-app WebView: toThis packs the url and title as extras, and initView shows
 * the title and loads the url with JavaScript on.
 */
package com.drasalio.zhineng.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.webkit.WebViewClient
import com.drasalio.zhineng.base.BaseActivity
import com.drasalio.zhineng.databinding.ActivityWebBinding

/** A web page (agreements, policies) with its title and a back button. */
class WebActivity : BaseActivity<ActivityWebBinding>() {
    companion object {
        fun toThis(context: Context, url: String, title: String) {
            val intent = Intent(context, WebActivity::class.java)
            intent.putExtra("url", url)
            intent.putExtra("title", title)
            // A context that is not an Activity, such as the Application, has no task to start
            // into, so Android requires FLAG_ACTIVITY_NEW_TASK.
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    override fun viewInflater(inflater: LayoutInflater): ActivityWebBinding {
        return ActivityWebBinding.inflate(inflater)
    }

    override fun initView(savedInstanceState: Bundle?) {
        binding.tvTitle.text = intent.getStringExtra("title")
        binding.webView.settings.javaScriptEnabled = true
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser.
        binding.webView.webViewClient = WebViewClient()
        binding.webView.loadUrl(intent.getStringExtra("url") ?: "")
    }
}
