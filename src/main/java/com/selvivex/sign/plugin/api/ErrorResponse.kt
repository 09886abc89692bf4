/*
 * Carries the error code and text read from a verification fault and derives whether the code is
 * known and which localized title to show. Both derived values are computed once at construction.
 * title needs a Context from the sign Koin context, so that context must be started before any
 * ErrorResponse is created.
 */
package com.selvivex.sign.plugin.api

import android.content.Context

import com.selvivex.sign.plugin.R
import com.selvivex.sign.plugin.koin.signKoinContext

/**
 * Error details taken from a SOAP fault of the verification service.
 */
internal class ErrorResponse(
    val errorCode: Int = ERROR_CODE_PARSE_ERROR,
    val info: String = INFO_PARSE_ERROR,
) {
    companion object {
        const val KEY = "ErrorResponse"
        /**
         * -1 matches no entry in ErrorCodes, so a default instance is never an expected error.
         */
        const val ERROR_CODE_PARSE_ERROR = -1
        const val INFO_PARSE_ERROR = "Could not determine soap error."
    }

    val isExpectedErrorCode: Boolean = ErrorCodes.values().any { it.code == errorCode }
    /**
     * Code 2100 gets the no-verifiable-signatures title; every other code, including -1, gets the
     * generic error title.
     */
    val title: String = if (errorCode == ErrorCodes.NO_VERIFIABLE_SIGNATURES.code) {
        signKoinContext.get().get<Context>().getString(R.string.check_signature_result_tvResultTitle_no_verifiable_signatures)
    } else {
        signKoinContext.get().get<Context>().getString(R.string.check_signature_result_tvResultTitle_error)
    }

    private val ERROR_CODE = "ErrorCode"
    private val INFO = "Info"

    override fun toString() =
        "ErrorResponse(errorCode=$errorCode, info='$info')"

    /**
     * Apart from NO_VERIFIABLE_SIGNATURES, which picks the title, the entries here only decide
     * isExpectedErrorCode by matching code.
     */
    internal enum class ErrorCodes(val code: Int) {
        METHOD_NOT_AVAILABLE(1900),
        NO_DOCUMENT_FOUND(1901),
        ERROR_BASE64_ENCODING(1902),
        TRUST_PROFILE_NOT_SUPPORTED(1903),
        LANGUAGE_NOT_SUPPORTED(1904),
        PDF_VERIFICATION_REPORT_NOT_SUPPORTED(1905),
        VERSION_NOT_SUPPORTED(1906),
        NO_VERIFIABLE_SIGNATURES(2100),
        CHECK_SIGNATURE_PROFILE(2101),
        SIGNATURES_MAYBE_CHANGED(2102),
        FILETYPE_NOT_SUPPORTED(2103),
        DOCUMENT_PROTECTED(2200),
        PDF_CHANGED_AFTER_SIGNING(2201),
        SIGNATURE_NOT_BINARY(2202),
        PDF_SIGNATURE_TYPE_NOT_SUPPORTED(2203),
        DOCUMENT_COULD_NOT_BE_PROCESSED(2204),
        SIGNATURE_VERSION_NOT_SUPPORTED(2205),
        SIGNATURE_VERIFICATION_ERROR(2206),
        SIGNATURE_NOT_SUPPORTED(2207),
        CRIMINAL_RECORD_VERSION_NOT_SUPPORTED(2208),
        FILETYPE_NOT_SUPPORTING_SEPARATE_SIGNATURES(2209),
        VERIFICATION_REPORT_SIGNING_FAILED(3900),
        FILE_TOO_BIG(4900),
        INTERNAL_ERROR(4999)
    }
}
