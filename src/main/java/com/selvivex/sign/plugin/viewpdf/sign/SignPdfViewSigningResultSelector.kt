/*
 * Reads the nullable signing result from the view model state.
 */
package com.selvivex.sign.plugin.viewpdf.sign

internal object SignPdfViewSigningResultSelector : (SignPdfViewModel.State) -> SigningResult? {
    override fun invoke(state: SignPdfViewModel.State) = state.signingResult
}
