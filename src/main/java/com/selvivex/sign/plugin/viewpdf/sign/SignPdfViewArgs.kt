/*
 * Navigation arguments that carry the PDF's Uri into the signing screen. toBundle stores the Uri
 * under the key "pdfUri", choosing Parcelable or Serializable storage by checking the Uri type at
 * runtime. fromBundle reads it back and rejects a bundle that lacks the key or holds null there.
 */
package com.selvivex.sign.plugin.viewpdf.sign

import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import java.io.Serializable

public data class SignPdfViewArgs(
    public val pdfUri: Uri
) : NavArgs {
  public fun toBundle(): Bundle {
    val result = Bundle()
    // android.net.Uri implements Parcelable, so this branch is the one taken.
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

  public companion object {
    @JvmStatic
    public fun fromBundle(bundle: Bundle): SignPdfViewArgs {
      // The class loader is set before reading, so the parcelled Uri can be rebuilt from the
      // bundle.
      bundle.classLoader = SignPdfViewArgs::class.java.classLoader
      val __pdfUri : Uri?
      if (bundle.containsKey("pdfUri")) {
        if (Parcelable::class.java.isAssignableFrom(Uri::class.java) ||
            Serializable::class.java.isAssignableFrom(Uri::class.java)) {
          __pdfUri = bundle.get("pdfUri") as Uri?
        } else {
          throw UnsupportedOperationException(Uri::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"pdfUri\" is missing and does not have an android:defaultValue")
      }
      // A key that is present but holds null is rejected just like a missing key.
      if (__pdfUri == null) {
        throw IllegalArgumentException("Argument \"pdfUri\" is marked as non-null but was passed a null value.")
      }
      return SignPdfViewArgs(__pdfUri)
    }
  }
}
