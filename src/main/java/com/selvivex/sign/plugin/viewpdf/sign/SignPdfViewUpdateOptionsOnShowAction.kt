/*
 * Callback that, for any argument, moves the options card directly above the given block.
 */
package com.selvivex.sign.plugin.viewpdf.sign

import com.google.android.material.card.MaterialCardView

internal class SignPdfViewUpdateOptionsOnShowAction(
    private val block: MaterialCardView,
    private val signPdfView: SignPdfView,
    private val visible: Boolean
) : (Any) -> Unit {
    override fun invoke(it: Any) {
        signPdfView.updateOptionsToBlock(block)
    }
}
