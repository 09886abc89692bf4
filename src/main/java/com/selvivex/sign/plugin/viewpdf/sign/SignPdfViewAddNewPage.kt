/*
 * Runs checkIfSignatureIsAboveNewPage on the given fragment.
 */
package com.selvivex.sign.plugin.viewpdf.sign

private suspend fun SignPdfView.checkAddNewPageSignature(pageIndex: Int, showAddPage: Boolean) {
    checkIfSignatureIsAboveNewPage()
}
