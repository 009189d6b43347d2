package com.drasalio.zhineng.view

import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import com.binioter.guideview.Component
import com.drasalio.zhineng.R
import com.drasalio.zhineng.databinding.GuideSkipBinding

/** A home chat guide step: its text beside the target, which bounces to draw the eye. */
open class BouncingGuideComponent(private val layout: Int, private val anchor: Int, private val yOffset: Int) : Component {
    private var view: View? = null

    override fun getView(inflater: LayoutInflater): View =
        inflater.inflate(layout, null).also { view = it }

    override fun getAnchor() = anchor

    override fun getFitPosition() = Component.FIT_CENTER

    override fun getXOffset() = 0

    override fun getYOffset() = yOffset

    fun startAnim() {
        view?.startAnimation(bounce())
    }
}

/** Home chat guide, step 1: under the starter tips, says a tip can be tapped to ask it. */
class FirstGuideComponent : BouncingGuideComponent(R.layout.guide_first, Component.ANCHOR_BOTTOM, 10)

/** Home chat guide, step 2: above the input, says questions are typed here. */
class SecondGuideComponent : BouncingGuideComponent(R.layout.guide_second, Component.ANCHOR_TOP, -10)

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
