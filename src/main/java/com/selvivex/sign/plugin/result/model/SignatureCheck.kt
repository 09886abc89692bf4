/*
 * Holds one verification result, a numeric code plus a text. ksoap2 fills it by index through
 * setProperty, and the class exposes it as a SignatureDetailEntry. The code is mapped to a Result,
 * and from there to a VerificationCategory, on every read, so the category always follows the
 * latest code.
 */
package com.selvivex.sign.plugin.result.model

import com.selvivex.sign.plugin.result.detail.SignatureDetailEntry

import java.io.Serializable
import java.util.Hashtable

import org.ksoap2.serialization.KvmSerializable
import org.ksoap2.serialization.PropertyInfo

class SignatureCheck : KvmSerializable, Serializable, SignatureDetailEntry {
    companion object {
        const val KEY = "SignatureCheck"
    }

    private val CODE = "Code"
    private val INFO = "Info"

    var code: Int = -1
        private set

    override var info: String = ""
        private set

    /**
     * Codes without a matching Result fall back to ERROR. The default -1, or a code of 2, both
     * give ERROR and so INVALID; only 0 gives SUCCESS.
     */
    val result: Result
        get() = Result.values().find { result ->
            result.code == code
        } ?: Result.ERROR

    override val verificationCategory: VerificationCategory
        get() = result.verificationCategory

    enum class Result(val code: Int, val verificationCategory: VerificationCategory) {
        SUCCESS(0, VerificationCategory.VALID),
        ERROR(1, VerificationCategory.INVALID)
    }

    override fun getProperty(index: Int): Any? {
        return when (index) {
            0 -> code
            1 -> info
            else -> null
        }
    }

    override fun getPropertyCount() = 2

    override fun getPropertyInfo(index: Int, properties: Hashtable<*, *>?, info: PropertyInfo?) {
        when (index) {
            0 -> {
                info!!.name = CODE
                info.type = PropertyInfo.STRING_CLASS
            }
            1 -> {
                info!!.name = INFO
                info.type = PropertyInfo.STRING_CLASS
            }
        }
    }

    override fun setProperty(index: Int, value: Any?) {
        when (index) {
            // The code arrives as text, matching the STRING_CLASS type declared for it. toInt
            // throws NumberFormatException on non-numeric input, and a null value also throws
            // because it becomes "null".
            0 -> code = value.toString().toInt()
            1 -> info = value.toString()
            else -> { /*
                Nothing to do here
             */
            }
        }
    }

    override fun toString() = "SignatureCheck(code=$code, info='$info')"
}
