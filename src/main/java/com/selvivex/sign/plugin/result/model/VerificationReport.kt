/*
 * Holds a verification report that ksoap2 fills through indexed setProperty calls: index 0
 * supplies the file info and every later index appends one signature entry to a shared vector.
 * getResult reduces the stored signatures' categories to one success, warning or error result for
 * CheckSignatureResultViewModel. It uses title and message to choose string resources by category
 * and by whether more than one signature is present.
 */
package com.selvivex.sign.plugin.result.model

import com.selvivex.sign.plugin.R
import com.selvivex.sign.plugin.result.CheckSignatureResultViewModel
import com.selvivex.sign.plugin.result.model.VerificationCategory.INVALID
import com.selvivex.sign.plugin.result.model.VerificationCategory.VALID
import com.selvivex.sign.plugin.result.model.VerificationCategory.WARNING
import com.selvivex.sign.plugin.util.StringOrResInt.ResInt
import org.ksoap2.serialization.KvmSerializable
import org.ksoap2.serialization.PropertyInfo
import java.util.Hashtable
import java.util.Vector

class VerificationReport : KvmSerializable {

    var fileInfo: FileInfo? = null
        private set
    /**
     * Starts as an empty vector so setProperty can append signatures at once; the order of
     * appending decides which entry getResult treats as the last one.
     */
    var signatureInfo: Vector<SignatureInfo>? = Vector()
        private set

    private val FILE_INFO = "FileInfo"
    private val SIGNATURE_INFO = "SignatureInfo"

    override fun getPropertyInfo(index: Int, properties: Hashtable<*, *>?, info: PropertyInfo?) {
        when (index) {
            0 -> {
                info!!.name = FILE_INFO
                info.type = FileInfo::class.java
            }
            else -> {
                info!!.name = SIGNATURE_INFO
                info.type = SignatureInfo::class.java
            }
        }
    }

    override fun setProperty(index: Int, value: Any?) {
        when (index) {
            0 -> fileInfo = value as FileInfo?
            // every further property is one more signature
            else -> signatureInfo?.add(value as SignatureInfo)
        }
    }

    /**
     * Index 1 maps to the first stored signature because index 0 is taken by the file info; an
     * index past the vector's end makes Vector.get throw.
     */
    override fun getProperty(index: Int): Any? = when (index) {
        0 -> fileInfo
        else -> signatureInfo?.get(index - 1)
    }

    override fun getPropertyCount() = 2

    override fun toString() = "VerificationReport(fileInfo=$fileInfo, signatureInfo=$signatureInfo)"

    // All signatures invalid -> error, none invalid -> outcome of the last signature, mixed -> warning
    internal fun getResult(
        verifyDocumentResponse: VerifyDocumentResponse = VerifyDocumentResponse()
    ): CheckSignatureResultViewModel.Result {
        // Copied into a local val because a mutable property cannot be smart-cast to non-null
        // after the check below.
        val signatureInfo = this.signatureInfo

        return if (signatureInfo != null) {
            // Category of the last stored signature, or INVALID when the list is empty.
            val category = signatureInfo.lastOrNull()?.verificationCategory ?: INVALID
            val categories = signatureInfo.map { it.verificationCategory }
            val multipleSignatures = signatureInfo.size > 1

            when {
                // all() is true for an empty list, so a report with no signatures ends here as an
                // error; [INVALID, INVALID] gets the multiple-signature error strings.
                categories.all { it == INVALID }
                -> CheckSignatureResultViewModel.Result.ERROR(
                    verifyDocumentResponse = verifyDocumentResponse,
                    title = ResInt(title(INVALID, multipleSignatures)),
                    description = ResInt(message(INVALID, multipleSignatures))
                )
                // Example: [VALID, WARNING] has no INVALID, so the last entry, WARNING, yields a
                // warning with the multiple-signature message, while [VALID] alone yields success
                // with single-signature strings; a mixed list such as [VALID, INVALID] falls to
                // the final branch.
                categories.none { it == INVALID } -> when (category) {
                    VALID -> CheckSignatureResultViewModel.Result.SUCCESS(
                        verifyDocumentResponse = verifyDocumentResponse,
                        title = ResInt(title(category, multipleSignatures)),
                        description = ResInt(message(category, multipleSignatures))
                    )
                    // Warning results are built with only a description and no title.
                    WARNING -> CheckSignatureResultViewModel.Result.WARNING(
                        verifyDocumentResponse = verifyDocumentResponse,
                        description = ResInt(message(category, multipleSignatures))
                    )
                    INVALID -> CheckSignatureResultViewModel.Result.ERROR(
                        verifyDocumentResponse = verifyDocumentResponse,
                        title = ResInt(title(category, multipleSignatures)),
                        description = ResInt(message(category, multipleSignatures))
                    )
                }
                else -> CheckSignatureResultViewModel.Result.WARNING(
                    verifyDocumentResponse = verifyDocumentResponse,
                    description = ResInt(message(WARNING, multipleSignatures))
                )
            }
        } else {
            // A null signature list is handled as one invalid signature and gets the
            // single-signature error title and message.
            CheckSignatureResultViewModel.Result.ERROR(
                verifyDocumentResponse = verifyDocumentResponse,
                title = ResInt(title(INVALID, false)),
                description = ResInt(message(INVALID, false))
            )
        }
    }

    /**
     * Maps category and signature count to a title resource; WARNING returns the same resource
     * whether or not there are several signatures.
     */
    fun title(category: VerificationCategory, multipleSignatures: Boolean) = when (category) {
        VALID -> if (multipleSignatures) R.string.check_signature_result_success_multiple
            else R.string.check_signature_result_success
        WARNING -> R.string.check_signature_result_warning
        INVALID -> if (multipleSignatures) R.string.check_signature_result_error_multiple
            else R.string.check_signature_result_error
    }
    fun message(category: VerificationCategory, multipleSignatures: Boolean) = when (category) {
        VALID -> if (multipleSignatures) R.string.check_signature_result_success_multiple_message
            else R.string.check_signature_result_success_message
        WARNING -> if (multipleSignatures) R.string.check_signature_result_warning_multiple_message
            else R.string.check_signature_result_warning_message
        INVALID -> if (multipleSignatures) R.string.check_signature_result_error_multiple_message
            else R.string.check_signature_result_error_message
    }

    companion object {
        const val KEY = "VerificationReport"
    }
}
