package com.selvivex.sign.plugin.viewpdf.sign

import at.telrozo.signaturelibrary.Activity.SignatureApi

/**
 * Reads only signatureLanguage from State, so it can be observed alone.
 */
internal object SignPdfViewSignatureLanguageSelector : (SignPdfViewModel.State) -> SignatureApi.Language {
    override fun invoke(state: SignPdfViewModel.State) = state.signatureLanguage
}
