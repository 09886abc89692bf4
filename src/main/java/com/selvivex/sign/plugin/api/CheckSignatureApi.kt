/*
 * Declares the verification call that takes a PDF uri and returns its result.
 */
package com.selvivex.sign.plugin.api

import android.net.Uri

import com.selvivex.sign.plugin.result.CheckSignatureResultViewModel

internal interface CheckSignatureApi {

    fun verifyDocument(pdfUri: Uri): CheckSignatureResultViewModel.Result
}
