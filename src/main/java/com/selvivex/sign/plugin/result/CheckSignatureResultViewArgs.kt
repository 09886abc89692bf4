/*
 * Carries the result screen's single required PDF Uri as navigation arguments, stored in and read
 * back from a Bundle under the key "localPdfUri". toBundle and fromBundle must use the same key,
 * and fromBundle rejects a missing or null value instead of falling back to a default.
 */
package com.selvivex.sign.plugin.result

import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import java.io.Serializable

data class CheckSignatureResultViewArgs(
  val localPdfUri: Uri
) : NavArgs {
  fun toBundle(): Bundle {
    val __result = Bundle()
    // android.net.Uri implements Parcelable, so this branch is the one taken; the Serializable and
    // exception branches only apply to other argument types.
    if (Parcelable::class.java.isAssignableFrom(Uri::class.java)) {
      __result.putParcelable("localPdfUri", this.localPdfUri as Parcelable)
    } else if (Serializable::class.java.isAssignableFrom(Uri::class.java)) {
      __result.putSerializable("localPdfUri", this.localPdfUri as Serializable)
    } else {
      throw UnsupportedOperationException(Uri::class.java.name +
          " must implement Parcelable or Serializable or must be an Enum.")
    }
    return __result
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): CheckSignatureResultViewArgs {
      // Setting the class loader lets the Bundle unparcel the Uri with this app's classes before
      // get() reads it.
      bundle.classLoader = CheckSignatureResultViewArgs::class.java.classLoader
      val __localPdfUri : Uri?
      if (bundle.containsKey("localPdfUri")) {
        if (Parcelable::class.java.isAssignableFrom(Uri::class.java) ||
            Serializable::class.java.isAssignableFrom(Uri::class.java)) {
          __localPdfUri = bundle.get("localPdfUri") as Uri?
        } else {
          throw UnsupportedOperationException(Uri::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
        // A key that is present but holds null still fails, because the property is non-null.
        if (__localPdfUri == null) {
          throw IllegalArgumentException("Argument \"localPdfUri\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"localPdfUri\" is missing and does not have an android:defaultValue")
      }
      return CheckSignatureResultViewArgs(__localPdfUri)
    }
  }
}
