/*
 * A ksoap2 KvmSerializable holder for four text values, filled by index: getPropertyInfo names
 * each index 0 to 3 as a string element, setProperty stores the parsed value and getProperty
 * returns it. The four methods must keep the same indexes. It does not override equals or
 * hashCode, so two instances are equal only when they are the same object.
 */
package com.selvivex.sign.plugin.result.model

import java.io.Serializable
import java.util.Hashtable
import org.ksoap2.serialization.KvmSerializable
import org.ksoap2.serialization.PropertyInfo

class TSLInformation : KvmSerializable, Serializable {

    private val TSL_ISSUER_COUNTRY_CODE = "TSLIssuerCountryCode"
    private val SERVICE_TYPE_STATUS = "ServiceTypeStatus"
    private val SERVICE_TYPE_IDENTIFIER = "ServiceTypeIdentifier"
    private val ADDITIONAL_SERVICE_INFORMATION = "AdditionalServiceInformation"

    /**
     * Fields start as empty strings, so they are never null even if the response does not set
     * them.
     */
    var tslIssuerCountryCode: String = ""
        private set
    var serviceTypeStatus: String = ""
        private set
    var serviceTypeIdentifier: String = ""
        private set
    var additionalServiceInformation: String = ""
        private set

    /**
     * Must equal the number of indexes handled below (0 to 3).
     */
    override fun getPropertyCount(): Int = 4

    /**
     * Any other index leaves info unchanged; info must not be null or the !! throws.
     */
    override fun getPropertyInfo(index: Int, properties: Hashtable<*, *>?, info: PropertyInfo?) {
        when(index) {
            0 -> {
                info!!.name = TSL_ISSUER_COUNTRY_CODE
                info.type = PropertyInfo.STRING_CLASS
            }
            1 -> {
                info!!.name = SERVICE_TYPE_STATUS
                info.type = PropertyInfo.STRING_CLASS
            }
            2 -> {
                info!!.name = SERVICE_TYPE_IDENTIFIER
                info.type = PropertyInfo.STRING_CLASS
            }
            3 -> {
                info!!.name = ADDITIONAL_SERVICE_INFORMATION
                info.type = PropertyInfo.STRING_CLASS
            }
        }
    }

    /**
     * A null value is stored as the text "null" because toString() is called on it; unknown
     * indexes are ignored.
     */
    override fun setProperty(index: Int, value: Any?) {
        when(index){
            0 -> tslIssuerCountryCode = value.toString()
            1 -> serviceTypeStatus = value.toString()
            2 -> serviceTypeIdentifier = value.toString()
            3 -> additionalServiceInformation = value.toString()
        }
    }

    override fun getProperty(index: Int): Any? {
        // Returns null for any index outside 0..3.
        return when(index){
            0 -> tslIssuerCountryCode
            1 -> serviceTypeStatus
            2 -> serviceTypeIdentifier
            3 -> additionalServiceInformation
            else -> null
        }
    }

    companion object {
        const val KEY = "TSLInformation"
    }

    /**
     * Prints only the four values, not the element names.
     */
    override fun toString(): String {
        return "TSLInformation(" +
                "tslIssuerCountryCode='$tslIssuerCountryCode', " +
                "serviceTypeStatus='$serviceTypeStatus', " +
                "serviceTypeIdentifier='$serviceTypeIdentifier', " +
                "additionalServiceInformation='$additionalServiceInformation')"
    }
}
