/*
 * Models the outcome of a signing attempt as success, cancellation or error, and maps each outcome
 * to the screen action through the action property. A success whose status is SUCCESS or null
 * shows the PDF. An ERROR status or an Error result shows a dialog with the default error title
 * and message. A cancellation leads to no action.
 */
package com.selvivex.sign.plugin.viewpdf.sign

import at.telrozo.signaturelibrary.Activity.SignatureApi

import com.selvivex.sign.plugin.R
import com.selvivex.sign.plugin.util.StringOrResInt

sealed class SigningResult {

    data class Success(val signatureStatus: SignatureApi.SignatureStatus?): SigningResult()
    data class Cancelled(val reason: String?): SigningResult()
    data class Error(val throwable: Throwable?) : SigningResult()

    sealed class Action {
        object Nothing: Action()
        object ShowPdf: Action()
        /**
         * Both texts default to the generic signing error resources, so callers may override only
         * the title or only the message.
         */
        data class ShowDialog(
            val title: StringOrResInt = StringOrResInt.ResInt(R.string.signing_error_title),
            val message: StringOrResInt = StringOrResInt.ResInt(R.string.signing_error_message)
        ): Action()
    }

    val action: Action get() = when (this) {
        is Success -> when (signatureStatus) {
            SignatureApi.SignatureStatus.SUCCESS -> Action.ShowPdf
            SignatureApi.SignatureStatus.ERROR -> Action.ShowDialog()
            null -> Action.ShowPdf
        }
        is Error -> Action.ShowDialog()
        is Cancelled -> Action.Nothing
    }

}
