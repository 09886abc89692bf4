/*
 * Carries the detail screen's arguments, a SignatureInfo and a filename, to and from a Bundle
 * under the keys "signatureInfo" and "filename". toBundle stores SignatureInfo as a Parcelable if
 * its class implements Parcelable, and otherwise as a Serializable. fromBundle reads both values
 * back and validates them, so the key names in the two methods must match. Missing or null values,
 * or a SignatureInfo class that is neither type, raise exceptions instead of falling back to
 * defaults.
 */
package com.selvivex.sign.plugin.result.detail

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import com.selvivex.sign.plugin.result.model.SignatureInfo
import java.io.Serializable

data class SignatureDetailViewArgs(
        val signatureInfo: SignatureInfo,
        val filename: String
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        // Parcelable is checked first, so a class that implements both interfaces is stored as a
        // Parcelable.
        if (Parcelable::class.java.isAssignableFrom(SignatureInfo::class.java)) {
            result.putParcelable("signatureInfo", this.signatureInfo as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(SignatureInfo::class.java)) {
            result.putSerializable("signatureInfo", this.signatureInfo as Serializable)
        } else {
            throw UnsupportedOperationException(SignatureInfo::class.java.name + " must implement Parcelable or Serializable or must be an Enum.")
        }

        result.putString("filename", this.filename)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): SignatureDetailViewArgs {
            // Setting the class loader lets the Bundle resolve the SignatureInfo class when it
            // unpacks the stored object.
            bundle.classLoader = SignatureDetailViewArgs::class.java.classLoader
            val signatureInfo: SignatureInfo?
            if (bundle.containsKey("signatureInfo")) {
                if (Parcelable::class.java.isAssignableFrom(SignatureInfo::class.java) || Serializable::class.java.isAssignableFrom(SignatureInfo::class.java)) {
                    signatureInfo = bundle.get("signatureInfo") as SignatureInfo?
                    if (signatureInfo == null) {
                        throw IllegalArgumentException("Argument \"signatureInfo\" is marked as non-null but was passed a null value.")
                    } else {
                        val filename: String
                        if (bundle.containsKey("filename")) {
                            filename = bundle.getString("filename") ?: throw IllegalArgumentException("Argument \"filename\" is marked as non-null but was passed a null value.")
                            return SignatureDetailViewArgs(signatureInfo, filename)
                        } else {
                            throw IllegalArgumentException("Required argument \"filename\" is missing and does not have an android:defaultValue")
                        }
                    }
                } else {
                    throw UnsupportedOperationException(SignatureInfo::class.java.name + " must implement Parcelable or Serializable or must be an Enum.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"signatureInfo\" is missing and does not have an android:defaultValue")
            }
        }
    }
}
