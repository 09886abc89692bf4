/*
 * Holds one annotation code and its text, filled by ksoap2 through the KvmSerializable index
 * protocol, where index 0 is the code and index 1 is the info. The status property maps the
 * numeric code to an AnnotationStatus. The verification category shown in the signature detail
 * comes from that status. A code that matches no entry falls back to UNKNOWN, which counts as
 * VALID.
 */
package com.selvivex.sign.plugin.result.model

import com.selvivex.sign.plugin.result.detail.SignatureDetailEntry
import java.io.Serializable
import java.util.Hashtable
import org.ksoap2.serialization.KvmSerializable
import org.ksoap2.serialization.PropertyInfo

class Annotation : KvmSerializable, Serializable, SignatureDetailEntry {
    private val CODE = "Code"
    private val INFO = "Info"

    /**
     * Stays -1 until setProperty(0, ...) runs, and -1 matches only UNKNOWN.
     */
    var code: Int = -1
        private set
    override var info: String = ""
        private set

    override val verificationCategory: VerificationCategory get() = status.verificationCategory

    /**
     * The index order must match getPropertyInfo and setProperty: 0 is code, 1 is info, and any
     * other index yields null.
     */
    override fun getProperty(index: Int): Any? {
        return if (index == 0) {
            code
        } else if (index == 1) {
            info
        } else {
            null
        }
    }

    override fun getPropertyCount(): Int = 2

    /**
     * Describes each slot to the serializer. Indexes other than 0 and 1 leave info untouched, and
     * a null info throws on the !! for indexes 0 and 1.
     */
    override fun getPropertyInfo(index: Int, properties: Hashtable<*, *>?, info: PropertyInfo?) {
        if (index == 0) {
            info!!.name = CODE
            info.type = PropertyInfo.INTEGER_CLASS
        } else if (index == 1) {
            info!!.name = INFO
            info.type = PropertyInfo.STRING_CLASS
        }
    }

    /**
     * The code is parsed from the value's string form, so a null or non-numeric value throws
     * NumberFormatException. Indexes other than 0 and 1 are ignored.
     */
    override fun setProperty(index: Int, value: Any?) {
        if (index == 0) {
            code = value.toString().toInt()
        } else if (index == 1) {
            this.info = value.toString()
        }
    }

    override fun toString(): String {
        return "Annotation(CODE='$CODE', INFO='$INFO', code=$code, info='$info')"
    }

    /**
     * Searches the enum linearly on each read. For example, code 8812 gives
     * DOCUMENT_MODIFIED_AFTER_SIGNING and so WARNING, while 1234 matches nothing and gives
     * UNKNOWN.
     */
    val status: AnnotationStatus
        get() = AnnotationStatus.values().firstOrNull { annotationStatus ->
            annotationStatus.code == code
        } ?: AnnotationStatus.UNKNOWN

    /**
     * Only DOCUMENT_MODIFIED_AFTER_SIGNING and PARTIALLY_SIGNED map to WARNING; every other entry,
     * UNKNOWN included, maps to VALID.
     */
    enum class AnnotationStatus(
        val code: Int, val verificationCategory: VerificationCategory
    ) {
        SUPPORTED_FOR_FEDERAL_ADMINISTRATION(8800, VerificationCategory.VALID),
        NOT_SUPPORTED_FOR_FEDERALADMINISTRATION(
            8801,
            VerificationCategory.VALID
        ),
        INVOICE_PROVIDER_INELIGIBLE(8802, VerificationCategory.VALID),
        INVOICE_PROVIDER_NOT_CHECKED(8803, VerificationCategory.VALID),
        SIGNATURES_ALL_CRITERIA_MET(8804, VerificationCategory.VALID),
        SIGNATURES_NOT_ALL_CRITERIA_MET(8805, VerificationCategory.VALID),
        SIGNATURE_CRITERIA_MET(8806, VerificationCategory.VALID),
        SIGNATURE_CRITERIA_NOT_MET(8807, VerificationCategory.VALID),
        TECHNICAL_REQUIREMENTS_MET(8808, VerificationCategory.VALID),
        TECHNICAL_REQUIREMENTS_NOT_MET_UNKNOWN(
            8809,
            VerificationCategory.VALID
        ),
        TECHNICAL_REQUIREMENTS_NOT_MET_UNKNOWN_UNTRUSTED(
            8810,
            VerificationCategory.VALID
        ),
        TECHNICAL_REQUIREMENTS_NOT_MET_UNTRUSTED(
            8811,
            VerificationCategory.VALID
        ),
        DOCUMENT_MODIFIED_AFTER_SIGNING(8812, VerificationCategory.WARNING),
        PARTIALLY_SIGNED(8813, VerificationCategory.WARNING),
        COMMON_CERTIFICATE(8814, VerificationCategory.VALID),
        QUALIFIED_CERTIFICATE(8815, VerificationCategory.VALID),
        SECURE_SIGNATURE_CREATION(8816, VerificationCategory.VALID),
        QUALIFIED_CERTIFICATE_TSL(8817, VerificationCategory.VALID),
        QUALIFIED_CERTIFICATE_EXTERNAL(8818, VerificationCategory.VALID),
        UNKNOWN(-1, VerificationCategory.VALID),
    }

    companion object {
        const val KEY = "Annotation"
    }
}
