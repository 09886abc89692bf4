/*
 * Reads whether signing is in progress from the view model state.
 */
package com.selvivex.sign.plugin.viewpdf.sign

internal object SignPdfViewIsSigningSelector : (SignPdfViewModel.State) -> Boolean {
    override fun invoke(state: SignPdfViewModel.State) = state.isSigning
}
