/*
 * Handles the drop of a dragged view by rescaling the signature block, checking it against a new
 * page and hiding the positioning hint.
 */
package com.selvivex.sign.plugin.viewpdf.sign

import android.view.View
import kotlin.jvm.internal.Ref

internal class SignPdfViewAfterDropAction(
    private val coroutine: SignPdfViewOnCreatedBlock,
    private val madeDraggable: Ref.BooleanRef
) : (View) -> Unit {
    override fun invoke(it: View) {
        coroutine.signPdfView.scaleSignatureBlock()
        coroutine.signPdfView.checkIfSignatureIsAboveNewPage()
        coroutine.signPdfView.hideHintIfPositioningHintIsShown()

        // Transparency is applied only once the scroll manager has stopped scrolling.
        if (!coroutine.signPdfView.scrollManager.isScrolling()) {
            coroutine.signPdfView.makeBlockTransparent()
        }
    }
}
