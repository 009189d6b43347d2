package com.drasalio.zhineng.view

import android.app.AlertDialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.drasalio.zhineng.databinding.DialogUpdateBinding
import com.drasalio.zhineng.entity.VersionBean

class UpdateDialog(context: Context) : AlertDialog(context) {
    private var onAgree: (() -> Unit)? = null
    var binding: DialogUpdateBinding? = null
    private var versionBean: VersionBean? = null

    /**
     * Layout is built on each show, so binding is null until the first show and setProgress throws
     * before then. setVersionBean must be called first, because androidVersion is read with !!.
     * setView only takes effect before the first show, so a later show swaps the new layout into
     * the dialog's custom panel.
     */
    override fun show() {
        binding = DialogUpdateBinding.inflate(layoutInflater)
        super.setView(binding!!.root)
        findViewById<FrameLayout>(android.R.id.custom)?.apply { removeAllViews(); addView(binding!!.root) }
        window?.setBackgroundDrawable(ColorDrawable())
        window?.setDimAmount(0.9f)
        window?.decorView?.layoutParams?.apply {
            height = ViewGroup.LayoutParams.WRAP_CONTENT
            width = ViewGroup.LayoutParams.WRAP_CONTENT
        }
        super.setCancelable(false)
        super.setCanceledOnTouchOutside(false)

        // A forced update can't be dismissed.
        if (versionBean?.forceUpdate == 1) {
            binding?.closeBtn?.visibility = View.GONE
        }
        binding!!.closeBtn.setOnClickListener {
            dismiss()
        }
        binding!!.tvVersion.text = "v${versionBean!!.androidVersion}"
        binding!!.descTv.text = versionBean?.describe
        binding!!.descTv.movementMethod = ScrollingMovementMethod.getInstance()
        window?.setBackgroundDrawable(null)
        // The dialog stays open after the tap. Progress views appear and are then updated through
        // setProgress.
        binding!!.btnUpdate.setOnClickListener {
            onAgree?.invoke()
            binding!!.progressBar.visibility = View.VISIBLE
            binding!!.progressTv.visibility = View.VISIBLE
        }
        super.show()
    }

    fun setVersionBean(versionBean: VersionBean?): UpdateDialog {
        this.versionBean = versionBean
        return this
    }

    fun setProgress(progress: Int): UpdateDialog {
        // For example, 42 gives "升级中42%". Here %% is a literal percent sign.
        binding!!.progressTv.text = String.format("升级中%d%%", progress)
        binding!!.progressBar.progress = progress
        return this
    }

    fun setOnAgreeAction(onAgree: () -> Unit): UpdateDialog {
        this.onAgree = onAgree
        return this
    }
}
