/*
 * Callback that starts the signature view's scroll manager scrolling with the view it receives,
 * pairing with the stop-scroll action.
 */
package com.selvivex.sign.plugin.viewpdf.sign

import android.view.View
import kotlin.jvm.internal.Ref

internal class SignPdfViewStartScrollAction(
    private val coroutine: SignPdfViewOnCreatedBlock,
    private val madeDraggable: Ref.BooleanRef
) : (View) -> Unit {
    override fun invoke(it: View) {
        coroutine.signPdfView.scrollManager.startScrolling(it)
    }
}
