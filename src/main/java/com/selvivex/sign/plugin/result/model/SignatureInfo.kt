/*
 * A ksoap2 KvmSerializable model of one signature's verification result, filled by index:
 * getPropertyInfo gives the element name and type for each index 0 to 9, setProperty stores the
 * parsed value at that index, and getProperty reads it back. These three methods and
 * getPropertyCount must stay in step, so adding a field means adding the same index to all of
 * them. The fields can only be written through setProperty. CN and verificationCategory are worked
 * out on each read from the stored fields and are never stored.
 */
package com.selvivex.sign.plugin.result.model

import com.selvivex.sign.plugin.result.detail.SignatureDetailEntry
import java.io.Serializable
import java.util.Hashtable
import org.ksoap2.serialization.KvmSerializable
import org.ksoap2.serialization.PropertyInfo

class SignatureInfo : KvmSerializable, Serializable {
    /**
     * The element names reported by getPropertyInfo; they are instance fields, so every object
     * carries its own copy, and equals, hashCode and toString include them.
     */
    private val INPUT_DATA = "InputData"
    private val SIGNER_NAME = "SignerName"
    private val SIGNATURE_CHECK = "SignatureCheck"
    private val CERTIFICATE_CHECK = "CertificateCheck"
    private val MANIFEST_CHECK = "ManifestCheck"
    private val ANNOTATIONS = "Annotations"
    private val SIGNER_CERTIFICATE = "SignerCertificate"
    private val SIGNATURE_TYPE = "SignatureType"
    private val ISSUER_COUNTRY_CODE = "IssuerCountryCode"
    private val TSL_INFORMATION = "TSLInformation"

    /**
     * Every field starts as null and stays null if the response never sets that index.
     */
    var inputData: InputData? = null
        private set
    var signerName: String? = null
        private set
    var signatureCheck: SignatureCheck? = null
        private set
    var certificateCheck: CertificateCheck? = null
        private set
    var manifestCheck: String? = null
        private set
    var annotations: Annotations? = null
        private set
    var signerCertificate: String? = null
        private set
    var signatureType: String? = null
        private set
    var issuerCountryCode: String? = null
        private set
    var tslInformation: TSLInformation? = null
        private set

    /**
     * Must equal the number of indexes handled below (0 to 9).
     */
    override fun getPropertyCount(): Int = 10

    /**
     * Indexes outside 0..9 leave info untouched; info must not be null or the !! throws, and the
     * properties table is never read.
     */
    override fun getPropertyInfo(index: Int, properties: Hashtable<*, *>?, info: PropertyInfo?) {
        when (index) {
            0 -> {
                info!!.apply {
                    name = INPUT_DATA
                    // Nested results are declared by their class, while plain text fields use
                    // PropertyInfo.STRING_CLASS.
                    type = InputData::class.java
                }
            }
            1 -> {
                info!!.name = SIGNER_NAME
                info.type = PropertyInfo.STRING_CLASS
            }
            2 -> {
                info!!.name = SIGNATURE_CHECK
                info.type = SignatureCheck::class.java
            }
            3 -> {
                info!!.name = CERTIFICATE_CHECK
                info.type = CertificateCheck::class.java
            }
            4 -> {
                info!!.name = MANIFEST_CHECK
                info.type = PropertyInfo.STRING_CLASS
            }
            5 -> {
                info!!.name = ANNOTATIONS
                info.type = Annotations::class.java
            }
            6 -> {
                info!!.name = SIGNER_CERTIFICATE
                info.type = PropertyInfo.STRING_CLASS
            }
            7 -> {
                info!!.name = SIGNATURE_TYPE
                info.type = PropertyInfo.STRING_CLASS
            }
            8 -> {
                info!!.name = ISSUER_COUNTRY_CODE
                info.type = PropertyInfo.STRING_CLASS
            }
            9 -> {
                info!!.name = TSL_INFORMATION
                info.type = TSLInformation::class.java
            }
        }
    }

    /**
     * The text branches call toString() on a nullable value, so a null value is stored as the text
     * "null"; the typed branches cast and throw ClassCastException for any other type, and unknown
     * indexes are ignored.
     */
    override fun setProperty(index: Int, value: Any?) {
        when (index) {
            0 -> inputData = value as InputData?
            1 -> signerName = value.toString()
            2 -> signatureCheck = value as SignatureCheck?
            3 -> certificateCheck = value as CertificateCheck?
            4 -> manifestCheck = value.toString()
            5 -> annotations = value as Annotations?
            6 -> signerCertificate = value.toString()
            7 -> signatureType = value.toString()
            8 -> issuerCountryCode = value.toString()
            9 -> tslInformation = value as TSLInformation?

        }
    }

    /**
     * Returns null for any index outside 0..9, the same result as an unset field.
     */
    override fun getProperty(index: Int): Any? {
        return when (index) {
            0 -> inputData
            1 -> signerName
            2 -> signatureCheck
            3 -> certificateCheck
            4 -> manifestCheck
            5 -> annotations
            6 -> signerCertificate
            7 -> signatureType
            8 -> issuerCountryCode
            9 -> tslInformation
            else -> null
        }
    }

    // Extracts the common name value (after "CN=") from the signer's distinguished name.
    val CN: String get() {
        // Starts three characters after the first "CN" found anywhere in signerName, skipping
        // "CN="; if there is no "CN", it starts at 0, so the text up to the first comma is used.
        val indexOfCN = signerName?.indexOf("CN")?.takeIf { it >= 0 }?.plus(3) ?: 0
        // Ends at the next comma after the start, or at the end of the string; for "CN=Test, O=X"
        // the start is 3 and the end is 7, giving "Test".
        val indexOfKomma = signerName?.indexOf(",", indexOfCN)?.takeIf { it >= 0 } ?: signerName?.length ?: 0
        // A null signerName gives an empty string.
        return signerName?.substring(indexOfCN, indexOfKomma) ?: ""
    }

    /**
     * Each read builds a new entry whose category is always VALID, and its info reads CN again on
     * every access.
     */
    val CNSignatureDetailEntry: SignatureDetailEntry get() {
        return object : SignatureDetailEntry {
            override val verificationCategory: VerificationCategory
                get() = VerificationCategory.VALID
            override val info: String
                get() = CN
        }
    }


    companion object {
        const val KEY = "SignatureInfo"
    }

    /**
     * Equal when every name constant and every field value is equal; nested values use their own
     * equals, and TSLInformation as shown does not override it, so it matches only the same
     * instance.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as SignatureInfo

        if (INPUT_DATA != other.INPUT_DATA) return false
        if (SIGNER_NAME != other.SIGNER_NAME) return false
        if (SIGNATURE_CHECK != other.SIGNATURE_CHECK) return false
        if (CERTIFICATE_CHECK != other.CERTIFICATE_CHECK) return false
        if (MANIFEST_CHECK != other.MANIFEST_CHECK) return false
        if (ANNOTATIONS != other.ANNOTATIONS) return false
        if (SIGNATURE_TYPE != other.SIGNATURE_TYPE) return false
        if (ISSUER_COUNTRY_CODE != other.ISSUER_COUNTRY_CODE) return false
        if (TSL_INFORMATION != other.TSL_INFORMATION) return false
        if (inputData != other.inputData) return false
        if (signerName != other.signerName) return false
        if (signatureCheck != other.signatureCheck) return false
        if (certificateCheck != other.certificateCheck) return false
        if (manifestCheck != other.manifestCheck) return false
        if (annotations != other.annotations) return false
        if (signerCertificate != other.signerCertificate) return false
        if (signatureType != other.signatureType) return false
        if (issuerCountryCode != other.issuerCountryCode) return false
        if (tslInformation != other.tslInformation) return false

        return true
    }

    /**
     * Combines the same members that equals compares, with a multiplier of 31, and a null field
     * adds 0, so equal objects get equal hashes.
     */
    override fun hashCode(): Int {
        var result = INPUT_DATA.hashCode()
        result = 31 * result + SIGNER_NAME.hashCode()
        result = 31 * result + SIGNATURE_CHECK.hashCode()
        result = 31 * result + CERTIFICATE_CHECK.hashCode()
        result = 31 * result + MANIFEST_CHECK.hashCode()
        result = 31 * result + ANNOTATIONS.hashCode()
        result = 31 * result + SIGNATURE_TYPE.hashCode()
        result = 31 * result + ISSUER_COUNTRY_CODE.hashCode()
        result = 31 * result + TSL_INFORMATION.hashCode()
        result = 31 * result + (inputData?.hashCode() ?: 0)
        result = 31 * result + (signerName?.hashCode() ?: 0)
        result = 31 * result + (signatureCheck?.hashCode() ?: 0)
        result = 31 * result + (certificateCheck?.hashCode() ?: 0)
        result = 31 * result + (manifestCheck?.hashCode() ?: 0)
        result = 31 * result + (annotations?.hashCode() ?: 0)
        result = 31 * result + (signerCertificate?.hashCode() ?: 0)
        result = 31 * result + (signatureType?.hashCode() ?: 0)
        result = 31 * result + (issuerCountryCode?.hashCode() ?: 0)
        result = 31 * result + (tslInformation?.hashCode() ?: 0)
        return result
    }

    /**
     * Prints the element names followed by the current field values.
     */
    override fun toString(): String {
        return "SignatureInfo(INPUT_DATA='$INPUT_DATA', SIGNER_NAME='$SIGNER_NAME', SIGNATURE_CHECK='$SIGNATURE_CHECK', CERTIFICATE_CHECK='$CERTIFICATE_CHECK', MANIFEST_CHECK='$MANIFEST_CHECK', ANNOTATIONS='$ANNOTATIONS', SIGNER_CERTIFICATE='$SIGNER_CERTIFICATE', SIGNATURE_TYPE='$SIGNATURE_TYPE', ISSUER_COUNTRY_CODE='$ISSUER_COUNTRY_CODE', TSL_INFORMATION='$TSL_INFORMATION', inputData=$inputData, signerName=$signerName, signatureCheck=$signatureCheck, certificateCheck=$certificateCheck, manifestCheck=$manifestCheck, annotations=$annotations, signerCertificate=$signerCertificate, signatureType=$signatureType, issuerCountryCode=$issuerCountryCode, tslInformation=$tslInformation)"
    }

    /**
     * Returns the worst result found: any INVALID gives INVALID, otherwise any WARNING gives
     * WARNING, otherwise VALID.
     */
    val verificationCategory: VerificationCategory get() {
        val signatureCheckCategory = signatureCheck?.result?.verificationCategory
        val certificateCheckCategory = certificateCheck?.result?.verificationCategory
        val annotationCategories =
            annotations?.filterNotNull()?.map { it.status.verificationCategory } ?: emptyList()

        val verificationCategories =
            listOf(signatureCheckCategory, certificateCheckCategory) + annotationCategories
        return when {
            verificationCategories.contains(VerificationCategory.INVALID) -> VerificationCategory.INVALID
            verificationCategories.contains(VerificationCategory.WARNING) -> VerificationCategory.WARNING
            else -> VerificationCategory.VALID
        }
    }

}
