package com.selvivex.sign.plugin.viewpdf.sign

import android.animation.ValueAnimator
import android.view.View
import android.view.animation.AccelerateInterpolator
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.recyclerview.widget.RecyclerView
import com.selvivex.sign.plugin.util.dpToPx
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ScrollManager(private val lifecycleScope: LifecycleCoroutineScope, private val rv: RecyclerView) {
  companion object {
    // the minimum height in dp from the top or bottom of the recyclerview, which will make the app autoscroll, if the block is dragged there
    private const val SCROLL_AREA_DISTANCE_DP = 15

    // the maximum distance in pixels to scroll in 20ms
    private const val MAX_SCROLL_DISTANCE = 250
  }

  private val valueAnimator = ValueAnimator.ofFloat(.15f, 1f).apply {
    interpolator = AccelerateInterpolator()
    duration = 5000
  }

  private var blockScrollJob: Job? = null
  private var isFingerOnBlock = false
  private var animationStarted = false

  fun isScrolling() = animationStarted

  fun stopScrolling() {
    isFingerOnBlock = false
    animationStarted = false
    blockScrollJob?.run {
      if (isActive) cancel()
    }
  }

  fun startScrolling(block: View) {
    isFingerOnBlock = true
    if (block.getShouldScroll() !is ShouldScroll.Scroll) return

    // Only one loop runs at a time; further calls while it is active only set the finger flag
    // again.
    if (blockScrollJob?.isActive != true) {
      if (isFingerOnBlock.not()) return

      blockScrollJob = lifecycleScope.launch {
        // reset the acceleration state, so each new scroll loop starts the acceleration from the beginning
        animationStarted = false

        while (isFingerOnBlock) {
          val shouldScroll = block.getShouldScroll()
          when (shouldScroll) {
            is ShouldScroll.Scroll -> {
              if (animationStarted.not()) {
                animationStarted = true
                valueAnimator.start()
              }
              rv.scrollBy(0, shouldScroll.scrollDistance)
            }

            is ShouldScroll.DoNotScroll -> {
              // Leaving the edge zone clears the flag, so re-entering it restarts the animator
              // from 0.15.
              if (animationStarted) animationStarted = false
            }
          }
          delay(20)
        }
      }
    }
  }

  /**
   * Scrolls the list back by the height of its last item (the new-page slot), so that the pages
   * end at the bottom of the list.
   */
  fun scrollAbove() {
    val last = (rv.adapter?.itemCount ?: 0) - 1
    rv.findViewHolderForAdapterPosition(last)?.itemView?.let { rv.smoothScrollBy(0, -it.height) }
  }

  private fun View.getShouldScroll(): ShouldScroll {
    // the progress factor of the value animator for the acceleration effect on scrolling
    val progress = if (valueAnimator.isStarted) (valueAnimator.animatedValue as Float) else 1f
    val recyclerViewHeight = rv.height
    // autoscroll within a range of 15 dp
    val scrollAreaDistance = dpToPx(SCROLL_AREA_DISTANCE_DP)
    val blockYOnList = y
    val blockHeight = height
    return when {
      // Because y is a Float, this is float division: with a 40 px zone and y = 10, the result is
      // -(0.75 × 250 × progress), so -187 at full progress.
      blockYOnList <= scrollAreaDistance ->
        ShouldScroll.ScrollUp(
          -1 * (((1 - blockYOnList / scrollAreaDistance) * MAX_SCROLL_DISTANCE) * progress).toInt()
        )

      // The bottom zone starts scrollAreaDistance above where the block would touch the bottom
      // edge, and the speed grows as that gap shrinks, relative to scrollAreaDistance plus
      // blockHeight.
      blockYOnList >= recyclerViewHeight - scrollAreaDistance - blockHeight ->
        ShouldScroll.ScrollDown(
          (((1 - (recyclerViewHeight - blockYOnList - blockHeight) / (scrollAreaDistance + blockHeight)) * MAX_SCROLL_DISTANCE) * progress).toInt()
        )

      else -> ShouldScroll.DoNotScroll
    }
  }
}
