/*
 * Lets callers learn that a PDF is encrypted or failed.
 */
package com.selvivex.sign.plugin.viewpdf.base

interface PdfStateCallback {
    fun handlePdfState(pdfState: PdfState)

    enum class PdfState {
        ENCRYPTED, EXCEPTION
    }
}
