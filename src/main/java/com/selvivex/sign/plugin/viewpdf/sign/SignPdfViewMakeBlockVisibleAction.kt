/*
 * Callback that makes the given signature card visible when invoked.
 */
package com.selvivex.sign.plugin.viewpdf.sign

import android.view.View
import com.google.android.material.card.MaterialCardView

internal class SignPdfViewMakeBlockVisibleAction(
    private val block: MaterialCardView
) : () -> Unit {
    override fun invoke() {
        block.visibility = View.VISIBLE
    }
}
