/*
 * Reads the page-too-small flag from the view model state.
 */
package com.selvivex.sign.plugin.viewpdf.sign

internal object SignPdfViewPageTooSmallSelector : (SignPdfViewModel.State) -> Boolean {
    override fun invoke(state: SignPdfViewModel.State) = state.pageTooSmall
}
