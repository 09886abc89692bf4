/*
 * Reads the current hint from the view model state.
 */
package com.selvivex.sign.plugin.viewpdf.sign

internal object SignPdfViewHintSelector : (SignPdfViewModel.State) -> SignPdfViewModel.Hint {
    override fun invoke(state: SignPdfViewModel.State) = state.hint
}
