/*
 * Lets callers implement only onAnimationRepeat by giving the other Animator listener callbacks
 * empty defaults.
 */
package com.selvivex.sign.plugin.util

import android.animation.Animator

interface AnimationOnRepeatListener : Animator.AnimatorListener {
    override fun onAnimationCancel(animation: Animator) {}

    override fun onAnimationEnd(animation: Animator) {}

    override fun onAnimationStart(animation: Animator) {}
}
