/*
 * Carries the single required pdfUri navigation argument and converts it to and from a Bundle
 * under the key "pdfUri". toBundle stores it as Parcelable if Uri implements that interface, and
 * otherwise as Serializable. fromBundle reads it back and throws IllegalArgumentException if the
 * key is missing or holds null.
 */
package com.selvivex.sign.plugin.viewpdf.share.pdfsigned

import android.net.Uri
import android.os.Bundle
import android.os.Parcelable

import androidx.navigation.NavArgs

import java.io.Serializable

data class PdfSignedPdfViewArgs(
    val pdfUri: Uri,
) : NavArgs {

    @Suppress("CAST_NEVER_SUCCEEDS")
    fun toBundle(): Bundle {
        val result = Bundle()
        // Uri is Parcelable on Android, so this first branch is taken. The other branches only
        // cover types that are not Parcelable.
        if (Parcelable::class.java.isAssignableFrom(Uri::class.java)) {
            result.putParcelable("pdfUri", this.pdfUri as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(Uri::class.java)) {
            result.putSerializable("pdfUri", this.pdfUri as Serializable)
        } else {
            throw UnsupportedOperationException(Uri::class.java.name +
                    " must implement Parcelable or Serializable or must be an Enum.")
        }
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): PdfSignedPdfViewArgs {
            // Sets the class loader so the bundle can unparcel the stored Uri.
            bundle.setClassLoader(PdfSignedPdfViewArgs::class.java.classLoader)
            val __pdfUri : Uri?
            if (bundle.containsKey("pdfUri")) {
                if (Parcelable::class.java.isAssignableFrom(Uri::class.java) ||
                        Serializable::class.java.isAssignableFrom(Uri::class.java)) {
                    __pdfUri = bundle.get("pdfUri") as Uri?
                } else {
                    throw UnsupportedOperationException(Uri::class.java.name +
                            " must implement Parcelable or Serializable or must be an Enum.")
                }
                // A key that is present but holds null is rejected like a missing key, which keeps
                // pdfUri non-null.
                if (__pdfUri == null) {
                    throw IllegalArgumentException("Argument \"pdfUri\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"pdfUri\" is missing and does not have an android:defaultValue")
            }
            return PdfSignedPdfViewArgs(__pdfUri)
        }
    }
}
