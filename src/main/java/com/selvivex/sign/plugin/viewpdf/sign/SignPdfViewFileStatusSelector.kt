/*
 * Reads the PDF file status from the view model state for observers.
 */
package com.selvivex.sign.plugin.viewpdf.sign

import at.telrozo.signaturelibrary.Activity.SignatureApi

internal object SignPdfViewFileStatusSelector : (SignPdfViewModel.State) -> SignatureApi.FileStatus {
    override fun invoke(state: SignPdfViewModel.State) = state.pdfFileStatus
}
