/*
 * Touch, scroll and loading helpers for views. makeDraggable installs a touch listener that moves
 * the view with the finger inside container bounds, can snap it to the horizontal centre, and
 * turns short touches into clicks. addOnScrollOver and removeOnScrollOver share the top-level
 * decor, so removal acts on whichever decorator was set up last. The bindLoading overloads map an
 * Async state onto a progress view and an extended FAB.
 */
package com.selvivex.sign.plugin.util

import android.app.Activity
import android.graphics.drawable.Drawable
import android.util.DisplayMetrics
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.selvivex.androidutil.async.Async
import me.everything.android.ui.overscroll.IOverScrollDecor
import me.everything.android.ui.overscroll.IOverScrollState
import me.everything.android.ui.overscroll.IOverScrollUpdateListener
import me.everything.android.ui.overscroll.OverScrollDecoratorHelper
import timber.log.Timber
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Pixels a touch may move in each axis between down and up and still count as a click.
 */
const val DRAG_TOLERANCE = 16

const val OVERSCROLL_TRESHOLD_DEFAULT = 275.0f

const val OVERSCROLL_TRESHOLD_PERCENTAGE = .1f

fun View.makeDraggable(
    containerView: View,
    maxYView: View,
    stickyAxis: STICKY = STICKY.NONE,
    draggableListener: ((view: View) -> Unit)? = null,
    scrollListener: ((view: View) -> Unit)? = null,
    dragStop: (() -> Unit)? = null
) {
    // These locals persist across touch events through the listener closure; ACTION_DOWN must set
    // them before ACTION_MOVE uses them.
    var widgetInitialX = 0f
    var widgetDX = 0f
    var widgetInitialY = 0f
    var widgetDY = 0f
    val containerPos = IntArray(2)
    containerView.getLocationOnScreen(containerPos)
    // Read once at setup, so later moves of the container do not change the left limit.
    val xMin = containerPos[0]
    val velocityTracker = VelocityTracker.obtain()
    var hasSnapped = false

    setOnTouchListener { view, event ->
        val xTotal = (view.parent as View).width

        val xMax = containerPos[0] + containerView.width - view.width
        // Centres the view in its parent, e.g. parent 1080 wide and view 200 wide gives 440.
        val snapXPosition = xTotal / 2 - view.width / 2

        val yMax = maxYView.y + maxYView.height - view.height

        // Half-width of the snap zone around snapXPosition, e.g. 900 / 30 = 30 px on each side.
        val stickLimit = containerView.width / 30

        val action = event.actionMasked

        when (action) {
            MotionEvent.ACTION_DOWN -> {
                // Offset from finger to view, so adding it to later rawX values keeps the grab
                // point under the finger.
                widgetDX = view.x - event.rawX
                widgetDY = view.y - event.rawY
                widgetInitialX = view.x
                widgetInitialY = view.y
                velocityTracker.clear()
                velocityTracker.addMovement(event)
            }
            MotionEvent.ACTION_MOVE -> {
                velocityTracker.addMovement(event)
                val x = widgetDX + event.rawX
                // Clamps x into [xMin, xMax]; with xMin 0 and xMax 880, a computed x of -50
                // becomes 0.
                val xLimited = min(xMax.toFloat(), max(xMin.toFloat(), x))
                if (stickyAxis == STICKY.CENTER_HORIZONTAL && xLimited >= snapXPosition - stickLimit && xLimited <= snapXPosition + stickLimit) {
                    // Snap to the horizontal center only while moving slowly near it
                    if (!hasSnapped) {
                        // Velocity is in pixels per 120 ms; a snap happens only when
                        // abs(xVelocity) is strictly between 1 and 2, so fast drags pass through
                        // the centre.
                        velocityTracker.computeCurrentVelocity(120)
                        val velocityX = velocityTracker.xVelocity
                        val velocityY = velocityTracker.yVelocity
                        Timber.d("velocityX: $velocityX velocityY: $velocityY")
                        if (abs(velocityX) > 1 && abs(velocityX) < 2) {
                            hasSnapped = true
                            view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                            view.x = snapXPosition.toFloat()
                        } else {
                            view.x = xLimited
                        }
                    } else {
                        Timber.d("already snapped")
                    }
                } else {
                    view.x = xLimited
                    hasSnapped = false
                }

                val y = widgetDY + event.rawY
                // Vertical position is held between the top of maxYView and its bottom minus this
                // view's height.
                view.y = min(yMax, max(maxYView.y, y))
                draggableListener?.invoke(view)
                scrollListener?.invoke(view)
            }
            MotionEvent.ACTION_UP -> {
                dragStop?.invoke()
                // A release within DRAG_TOLERANCE of the down position on both axes is treated as
                // a tap.
                if (abs(view.x - widgetInitialX) <= DRAG_TOLERANCE && abs(view.y - widgetInitialY) <= DRAG_TOLERANCE) {
                    this.performClick()
                }
            }
            else -> return@setOnTouchListener false
        }
        true
    }
}

enum class STICKY {
    NONE,
    CENTER_HORIZONTAL
}

lateinit var decor: IOverScrollDecor

fun RecyclerView.addOnScrollOver(onOverScroll: () -> Unit, overscrollTreshold: Float = OVERSCROLL_TRESHOLD_DEFAULT) {
    // Each update with an offset below -overscrollTreshold calls onOverScroll, e.g. with the
    // default 275 an offset of -300 triggers it, and it fires again on every further update past
    // that point.
    OverScrollDecoratorHelper.setUpOverScroll(this, OverScrollDecoratorHelper.ORIENTATION_VERTICAL)?.apply {
        setOverScrollUpdateListener(IOverScrollUpdateListener { _, _, offset ->
            if (offset < -overscrollTreshold) onOverScroll()
        })
        decor = this
    }
}

fun RecyclerView.removeOnScrollOver() {
    if (::decor.isInitialized) {
        // Detaching mid-bounce is deferred: the listener is replaced by one that detaches when the
        // state returns to idle, which also stops onOverScroll calls.
        if (decor.currentState == IOverScrollState.STATE_IDLE)
            decor.detach()
        else
            decor.setOverScrollUpdateListener { decor, state, _ ->

                if (state == IOverScrollState.STATE_IDLE) {
                    decor.detach()
                }
            }
    }
}

fun <T> Async<T>.bindLoading(progressView: View, loadingMapper: (Boolean) -> Unit) {
    val isLoading = this is Async.Loading
    // Only Async.Loading shows the progress view; every other state hides it with GONE.
    progressView.visibility = if (isLoading) View.VISIBLE else View.GONE
    loadingMapper.invoke(isLoading)
}

fun <T> Async<T>.bindLoading(progressView: View, efab: ExtendedFloatingActionButton, @StringRes buttonText: Int) =
    bindLoading(progressView) { isLoading ->
        if (isLoading) {
            efab.shrink()
            // The icon is stashed in the tag while loading so it can be restored; if the tag is
            // null the icon is left unset.
            efab.tag = efab.icon
            efab.icon = null
            efab.text = null
        } else {
            if (efab.tag != null) {
                efab.icon = efab.tag as Drawable
            }
            efab.setText(buttonText)
            efab.extend()
        }
    }

fun Activity.getScreenHeightPixelFromPercentage(percentage: Float): Float? {
    // Returns null for percentages outside 0..1.
    if (!(percentage >= 0 && percentage <= 1))
        return null
    else {
        val displayMetrics = DisplayMetrics()
        // If windowManager or its display is null, metrics stay at zero and the result is 0;
        // otherwise 0.5 on a 2000 px display gives 1000.
        windowManager?.defaultDisplay?.getMetrics(displayMetrics)
        return percentage * displayMetrics.heightPixels
    }
}

fun View.onSingleLayoutChangeEvent(action: (view: View) -> Unit) {
    addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
        override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
            action(v)
            // Removing the listener after the first callback makes action run exactly once.
            removeOnLayoutChangeListener(this)
        }
    })
}
