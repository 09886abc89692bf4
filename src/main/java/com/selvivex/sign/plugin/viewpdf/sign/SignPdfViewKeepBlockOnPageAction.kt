/*
 * Callback that clamps a view's x between xMin and the point where its right edge meets the page
 * image's right edge, then realigns the options card above the signature block. Example: container
 * at 40, page 1000, view 460 gives xMax 580.
 */
package com.selvivex.sign.plugin.viewpdf.sign

import android.view.View
import android.widget.ImageView

internal class SignPdfViewKeepBlockOnPageAction(
    private val containerPos: IntArray,
    private val ivPage: ImageView,
    private val xMin: Float,
    private val signPdfView: SignPdfView
) : (View) -> Unit {
    override fun invoke(v: View) {
        val xMax = containerPos[0] + ivPage.width - v.width
        v.x = v.x.coerceIn(xMin, xMax.toFloat())
        signPdfView.updateOptionsToBlock(signPdfView.binding.cvSignatureBlock)
    }
}
