package com.obravik.app

import android.content.Context
import android.util.AttributeSet
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.ScaleAnimation
import androidx.appcompat.widget.AppCompatImageView

/** The app logo of the splash screen. */
class SplashView(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs) {
    init {
        setImageResource(R.mipmap.ic_launcher)
    }

    /** Grows the logo from half size while fading it in. */
    fun runAnimation() {
        val set = AnimationSet(true)
        set.addAnimation(ScaleAnimation(0.5f, 1f, 0.5f, 1f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f))
        set.addAnimation(AlphaAnimation(0f, 1f))
        set.duration = 800
        startAnimation(set)
    }
}
