/*
 * Builds the navigation action that opens a signed PDF, putting the given Uri into the argument
 * Bundle under the key "pdfUri" for the destination to read.
 */
package com.selvivex.sign.plugin.result.detail

import android.net.Uri
import android.os.Bundle
import androidx.navigation.NavDirections
import com.selvivex.sign.plugin.R

/**
 * The private constructor leaves the companion factory as the only way to get directions.
 */
class SignatureDetailViewDirections private constructor() {
  private data class ShowSignedPdf(val pdfUri: Uri) : NavDirections {
    override val actionId: Int get() = R.id.show_signed_pdf

    override val arguments: Bundle get() {
      val result = Bundle()
      result.putParcelable("pdfUri", pdfUri)
      return result
    }
  }

  companion object {
    fun showSignedPdf(pdfUri: Uri) : NavDirections = ShowSignedPdf(pdfUri)
  }
}
