package com.selvivex.sign.plugin.viewpdf.sign

/**
 * Reads only isSignatureVisible from State, so that flag can be observed alone.
 */
internal object SignPdfViewIsSignatureVisibleSelector : (SignPdfViewModel.State) -> Boolean {
    override fun invoke(state: SignPdfViewModel.State) = state.isSignatureVisible
}
