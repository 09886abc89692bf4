package com.selvivex.sign.plugin.viewpdf.sign

/**
 * The sign of the distance carries the direction: ScrollUp holds negative values and ScrollDown
 * holds positive ones.
 */
sealed class ShouldScroll {
  // the amount of pixels which are scrolled in 20 milliseconds
  open class Scroll(open val scrollDistance: Int) : ShouldScroll()
  data class ScrollUp(override val scrollDistance: Int) : Scroll(scrollDistance)
  data class ScrollDown(override val scrollDistance: Int) : Scroll(scrollDistance)
  object DoNotScroll : ShouldScroll()
}
