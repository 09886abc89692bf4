/*
 * Holds a certificate check result code and its text, filled by ksoap2 through index 0 for the
 * code and index 1 for the info. The result property turns the code into a CertificateCheckResults
 * entry, and that entry's category drives the signature detail view. A code that matches nothing,
 * including the initial -1, falls back to GENERAL_ERROR and so reads as INVALID.
 */
package com.selvivex.sign.plugin.result.model

import com.selvivex.sign.plugin.result.detail.SignatureDetailEntry
import java.io.Serializable
import java.util.Hashtable
import org.ksoap2.serialization.KvmSerializable
import org.ksoap2.serialization.PropertyInfo

class CertificateCheck : KvmSerializable, Serializable, SignatureDetailEntry {
    private val CODE = "Code"
    private val INFO = "Info"

    var code: Int = -1
        private set
    override var info: String = ""
        private set

    override val verificationCategory: VerificationCategory get() = result.verificationCategory

    /**
     * The slot order matches getPropertyInfo and setProperty, and indexes past 1 yield null.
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

    override fun getPropertyInfo(index: Int, properties: Hashtable<*, *>?, info: PropertyInfo?) {
        if (index == 0) {
            info!!.name = CODE
            info.type = PropertyInfo.STRING_CLASS
        } else if (index == 1) {
            info!!.name = INFO
            info.type = PropertyInfo.STRING_CLASS
        }
    }

    /**
     * Parses the code from the value's string form, so null or non-numeric input throws
     * NumberFormatException.
     */
    override fun setProperty(index: Int, value: Any?) {
        if (index == 0) {
            code = value.toString().toInt()
        } else if (index == 1) {
            this.info = value.toString()
        }
    }

    override fun toString(): String {
        return "CertificateCheck(code=$code, info='$info')"
    }

    /**
     * For example, code 4 gives ONE_CERTIFICATE_REVOKED, while 7 matches nothing and gives
     * GENERAL_ERROR.
     */
    val result: CertificateCheckResults
        get() = CertificateCheckResults.values().firstOrNull { checkResults ->
            checkResults.code == code
        } ?: CertificateCheckResults.GENERAL_ERROR

    /**
     * Only SUCCESS, with code 0, counts as VALID; every other outcome is INVALID.
     */
    enum class CertificateCheckResults(
        val code: Int, val verificationCategory: VerificationCategory
    ) {
        SUCCESS(0, VerificationCategory.VALID),
        NO_CERTIFICATE_CHAIN(1, VerificationCategory.INVALID),
        ONE_CERTIFICATE_DATE_INVALID(2, VerificationCategory.INVALID),
        ONE_STATE_UNKOWN(3, VerificationCategory.INVALID),
        ONE_CERTIFICATE_REVOKED(4, VerificationCategory.INVALID),
        ONE_CERTIFICATE_LOCKED(5, VerificationCategory.INVALID),
        GENERAL_ERROR(99, VerificationCategory.INVALID),;
    }

    companion object {
        const val KEY = "CertificateCheck"
    }
}
