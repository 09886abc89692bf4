package com.selvivex.sign.plugin.viewpdf.sign

import android.view.View
import com.google.android.material.card.MaterialCardView

/**
 * Deferred action that makes the card visible once it is invoked.
 */
internal class SignPdfViewShowSignatureBlock13(
    private val thisApply: MaterialCardView
) : () -> Unit {
    override fun invoke() {
        thisApply.visibility = View.VISIBLE
    }
}
