/*
 * Builds the navigation action that opens the signed PDF. The only entry point is the companion
 * factory, since the constructor is private. It wraps the Uri in a NavDirections that targets
 * show_signed_pdf and puts the Uri under "pdfUri" in its arguments.
 */
package com.selvivex.sign.plugin.viewpdf.sign

import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavDirections
import com.selvivex.sign.plugin.R
import java.io.Serializable

public class SignPdfViewDirections private constructor() {
  private data class ShowSignedPdf(
    public val pdfUri: Uri
  ) : NavDirections {
    public override val actionId: Int get() = R.id.show_signed_pdf

    /**
     * The bundle is rebuilt on every read, storing the Uri as a Parcelable.
     */
    public override val arguments: Bundle get() {
      val result = Bundle()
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
  }

  public companion object {
    public fun showSignedPdf(pdfUri: Uri): NavDirections = ShowSignedPdf(pdfUri)
  }
}
