/*
 * Holds the top-level verification response that ksoap2 builds by index: 0 is the version number,
 * 1 the nested VerificationReport, 2 the PDF document text and 3 a raw SoapObject signature.
 * getPropertyInfo gives ksoap2 the element name and type for each index, setProperty stores the
 * parsed value, and getProperty reads it back through the same index mapping.
 */
package com.selvivex.sign.plugin.result.model

import org.ksoap2.serialization.KvmSerializable
import org.ksoap2.serialization.PropertyInfo
import org.ksoap2.serialization.SoapObject
import java.util.Hashtable

class VerifyDocumentResponse : KvmSerializable {

    /**
     * Stays -1 until index 0 is set.
     */
    var version: Int = -1
        private set
    /**
     * Reading this, including through getProperty(1), before setProperty(1) has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var verificationReport: VerificationReport
        private set
    var pdfDocument: String = ""
        private set
    var signature: SoapObject? = null
        private set

    private val VERSION = "Version"
    private val VERIFICATION_REPORT = "VerificationReport"
    private val PDF_DOCUMENT = "PDFDocument"
    private val SIGNATURE = "Signature"


    override fun getProperty(index: Int): Any? = when (index) {
        0 -> version
        1 -> verificationReport
        2 -> pdfDocument
        3 -> signature
        else -> null
    }

    override fun getPropertyCount() = 4

    override fun getPropertyInfo(index: Int, properties: Hashtable<*, *>?, info: PropertyInfo?) {
        when (index) {
            0 -> {
                info!!.name = VERSION
                info.type = PropertyInfo.INTEGER_CLASS
            }
            1 -> {
                info!!.name = VERIFICATION_REPORT
                info.type = VerificationReport::class.java
            }
            2 -> {
                info!!.name = PDF_DOCUMENT
                info.type = String::class.java
            }
            3 -> {
                info!!.name = SIGNATURE
                info.type = SoapObject::class.java
            }
        }
    }

    override fun setProperty(index: Int, value: Any?) {
        when (index) {
            // The value is converted through its string form, so non-numeric text, including a
            // null value rendered as "null", throws NumberFormatException.
            0 -> version = "$value".toInt()
            1 -> verificationReport = value as VerificationReport
            2 -> pdfDocument = "$value"
            3 -> signature = value as SoapObject?
        }
    }

    override fun toString() =
        "VerifyDocumentResponse(version=$version, verificationReport=$verificationReport, pdfDocument='$pdfDocument', signature=$signature)"

    companion object {
        const val KEY = "VerifyDocumentResponse"
    }
}
