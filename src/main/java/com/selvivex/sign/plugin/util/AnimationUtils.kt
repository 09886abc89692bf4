/*
 * Provides small view animation helpers: a fade-in, a cycling dots label, a move to a point and a
 * horizontal wiggle. The wiggle is guarded by the shared bouncer set, which is non-null while one
 * runs and is set to null from its end callback, so only one wiggle plays at a time across all
 * views.
 */
package com.selvivex.sign.plugin.util

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.widget.TextView
import kotlin.Pair
import kotlinx.coroutines.delay

const val DURATION_MILLIS = 50L
var bouncer: AnimatorSet? = null

fun animateViewAlpha(vararg views: View, duration: Long = 1000L) {
    // One AlphaAnimation instance is shared by all the given views, so they fade from transparent
    // to opaque together over duration.
    val anim = AlphaAnimation(0.0f, 1.0f)
    anim.duration = duration
    anim.startOffset = 0L
    for (view in views)
        view.startAnimation(anim)
}

// Adds one dot after the delay, starting over with a single dot once three are shown.
suspend fun TextView.animateDots(
        dots: String,
        delay: Long = (DURATION_MILLIS * 12)
) : String {
    // With the default, 50 × 12 = 600 ms pass before the text changes; the caller passes the
    // returned string back in for the next step.
    delay(delay)
    val maxCount = 3
    // Example: "" becomes ".", ".." becomes "...", and "..." starts over as ".".
    val dotsItr = if (dots.length < maxCount) "$dots." else "."
    this.text = dotsItr
    return dotsItr
}

fun View.animateXY(target: Pair<Float, Float>,
           duration: Long = DURATION_MILLIS,
           startDelay: Long = 0L,
           onUpdate: (Any) -> Unit = {},
           onEnd: () -> Unit = {}
) {
    this.animate()
            .x(target.first)
            .y(target.second)
            .setDuration(duration)
            .setStartDelay(startDelay)
            .setInterpolator(AccelerateInterpolator())
            .setUpdateListener { onUpdate(it) }
            .withEndAction { onEnd() }
            .start()
}

fun View.wiggleAnimation(onUpdateAction: () -> Unit) {
    // While any wiggle is already running, this call does nothing.
    if(bouncer != null) return

    // Captured so returnAnimator can return the view to where it started.
    val originalX = x

    val jiggleIntervalPx = 20f
    val jiggleDuration = DURATION_MILLIS * 1.5
    val jiggleRepeatCount = 5

    // Swings between x − 20 and x + 20 pixels at 75 ms per leg; a repeat count of 5 with REVERSE
    // gives six legs in all.
    val jiggleAnimator = ObjectAnimator.ofPropertyValuesHolder(this,
            PropertyValuesHolder.ofFloat(View.X, x - jiggleIntervalPx, x + jiggleIntervalPx))
            .apply {
                duration = jiggleDuration.toLong()
                repeatMode = ValueAnimator.REVERSE
                repeatCount = jiggleRepeatCount
                addUpdateListener { onUpdateAction() }
            }
    // Runs from wherever the jiggle stops back to originalX, calling onUpdateAction on each frame
    // just as the jiggle does.
    val returnAnimator = ObjectAnimator.ofFloat(this, "x", originalX)
            .apply {
                duration = jiggleDuration.toLong()
                addUpdateListener { onUpdateAction() }
            }

    bouncer = AnimatorSet().apply {
        playSequentially(jiggleAnimator, returnAnimator)
        addListener(object : Animator.AnimatorListener {
            override fun onAnimationEnd(animation: Animator) {
                bouncer = null
            }
            override fun onAnimationCancel(animation: Animator) { }
            override fun onAnimationRepeat(animation: Animator) { }
            override fun onAnimationStart(animation: Animator) { }
        })
        start()
    }
}
