/*
 * Ends scrolling, then rescales the signature block and clears the invalid-position hint when the
 * block's new position is valid, in that order.
 */
package com.selvivex.sign.plugin.viewpdf.sign

import kotlin.jvm.internal.Ref

internal class SignPdfViewStopScrollAction(
    private val coroutine: SignPdfViewOnCreatedBlock,
    private val madeDraggable: Ref.BooleanRef
) : () -> Unit {
    override fun invoke() {
        coroutine.signPdfView.scrollManager.stopScrolling()
        coroutine.signPdfView.scaleSignatureBlock()
        coroutine.signPdfView.hideHintIfInvalidPosHintIsShownAndPosIsValid()
    }
}
