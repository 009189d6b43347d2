package com.drasalio.zhineng.view

import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import com.binioter.guideview.Component
import com.drasalio.zhineng.R
import com.drasalio.zhineng.databinding.GuideSkipBinding

/** Home chat guide, step 1: under the starter tips, says a tip can be tapped to ask it. */
class FirstGuideComponent : Component {
    private var view: View? = null

    override fun getView(inflater: LayoutInflater): View =
        inflater.inflate(R.layout.guide_first, null).also { view = it }

    override fun getAnchor() = Component.ANCHOR_BOTTOM

    override fun getFitPosition() = Component.FIT_CENTER

    override fun getXOffset() = 0

    override fun getYOffset() = 10

    fun startAnim() {
        view?.startAnimation(bounce())
    }
}

/** Home chat guide, step 2: above the input, says questions are typed here. */
class SecondGuideComponent : Component {
    private var view: View? = null

    override fun getView(inflater: LayoutInflater): View =
        inflater.inflate(R.layout.guide_second, null).also { view = it }

    override fun getAnchor() = Component.ANCHOR_TOP

    override fun getFitPosition() = Component.FIT_CENTER

    override fun getXOffset() = 0

    override fun getYOffset() = -10

    fun startAnim() {
        view?.startAnimation(bounce())
    }
}

/** A transparent layer over the whole screen with a skip button, shown on top of each guide step. */
class SkipGuideComponent : Component {
    private var listener: View.OnClickListener? = null

    override fun getView(inflater: LayoutInflater): View {
        val binding = GuideSkipBinding.inflate(inflater)
        binding.btnSkip.setOnClickListener { listener?.onClick(it) }
        return binding.root
    }

    override fun getAnchor() = Component.ANCHOR_OVER

    override fun getFitPosition() = Component.FIT_CENTER

    override fun getXOffset() = 0

    override fun getYOffset() = 0

    fun setOnClickListener(listener: View.OnClickListener) {
        this.listener = listener
    }
}

/** A small endless up-and-down move that draws the eye to a guide's text. */
private fun bounce() = TranslateAnimation(
    Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
    Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0.1f
).apply {
    duration = 400
    repeatMode = Animation.REVERSE
    repeatCount = Animation.INFINITE
}
