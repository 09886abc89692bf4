/*
 * Builds NavDirections for the two actions leaving the result screen: opening one signature's
 * detail along with its filename, and showing a report PDF. Callers use only the companion
 * factories. The private data classes pair an action id with a Bundle that is rebuilt each time
 * arguments is read. Destinations must read the same keys written here.
 */
package com.selvivex.sign.plugin.result

import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavDirections
import com.selvivex.sign.plugin.R
import com.selvivex.sign.plugin.result.model.SignatureInfo
import java.io.Serializable

class CheckSignatureResultViewDirections private constructor() {
  private data class OpenSignatureDetail(
    val signatureInfo: SignatureInfo,
    val filename: String
  ) : NavDirections {
    override val actionId: Int get() = R.id.open_signature_detail

    @Suppress("CAST_NEVER_SUCCEEDS")
    override val arguments: Bundle get() {
      val __result = Bundle()
      // Whether SignatureInfo is stored as Parcelable or Serializable is decided at runtime from
      // its class. If it implements neither, reading arguments throws, so navigation fails at that
      // point rather than when the directions object is built.
      if (Parcelable::class.java.isAssignableFrom(SignatureInfo::class.java)) {
        __result.putParcelable("signatureInfo", this.signatureInfo as Parcelable)
      } else if (Serializable::class.java.isAssignableFrom(SignatureInfo::class.java)) {
        __result.putSerializable("signatureInfo", this.signatureInfo as Serializable)
      } else {
        throw UnsupportedOperationException(SignatureInfo::class.java.name +
            " must implement Parcelable or Serializable or must be an Enum.")
      }
      // The filename is stored as a plain string under "filename" next to the signature info.
      __result.putString("filename", this.filename)
      return __result
    }
  }

  private data class ShowReportPdfView(
    val pdfUri: Uri
  ) : NavDirections {
    override val actionId: Int get() = R.id.show_report_pdf_view

    @Suppress("CAST_NEVER_SUCCEEDS")
    override val arguments: Bundle get() {
      val __result = Bundle()
      if (Parcelable::class.java.isAssignableFrom(Uri::class.java)) {
        __result.putParcelable("pdfUri", this.pdfUri as Parcelable)
      } else if (Serializable::class.java.isAssignableFrom(Uri::class.java)) {
        __result.putSerializable("pdfUri", this.pdfUri as Serializable)
      } else {
        throw UnsupportedOperationException(Uri::class.java.name +
            " must implement Parcelable or Serializable or must be an Enum.")
      }
      return __result
    }
  }

  companion object {
    /**
     * Returning the NavDirections interface keeps callers off the private classes, and equality
     * comes from the data class fields.
     */
    fun openSignatureDetail(signatureInfo: SignatureInfo, filename: String): NavDirections =
        OpenSignatureDetail(signatureInfo, filename)

    fun showReportPdfView(pdfUri: Uri): NavDirections = ShowReportPdfView(pdfUri)
  }
}
