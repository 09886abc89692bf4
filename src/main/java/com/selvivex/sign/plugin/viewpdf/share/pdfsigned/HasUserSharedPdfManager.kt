/*
 * Holds one mutable flag, initially false, recording whether the PDF was shared.
 */
package com.selvivex.sign.plugin.viewpdf.share.pdfsigned

class HasUserSharedPdfManager() {
    var hasUserSharedPdf: Boolean = false
}
