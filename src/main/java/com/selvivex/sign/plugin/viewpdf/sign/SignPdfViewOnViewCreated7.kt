package com.selvivex.sign.plugin.viewpdf.sign

/**
 * Selector that picks out whether the signature block should be visible.
 */
internal object SignPdfViewOnViewCreated7 : (SignPdfViewModel.State) -> Boolean {
    override fun invoke(it: SignPdfViewModel.State) = it.isSignatureVisible
}
