package com.selvivex.sign.plugin.viewpdf.sign

import at.telrozo.signaturelibrary.Activity.SignatureApi

/**
 * Selector that picks the signature language out of the view state.
 */
internal object SignPdfViewOnViewCreated9 : (SignPdfViewModel.State) -> SignatureApi.Language {
    override fun invoke(it: SignPdfViewModel.State) = it.signatureLanguage
}
