/*
 * Builds the navigation action from the PDF selection screen to the viewer, packing the chosen Uri
 * into the action's argument Bundle under the key pdfUri.
 */
package com.selvivex.sign.plugin.selectpdf

import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavDirections
import com.selvivex.sign.plugin.R
import java.io.Serializable

/**
 * Never instantiated; callers get directions only through the companion factory.
 */
class SelectPdfViewDirections private constructor() {
    private data class SelectPdfToView(
        val pdfUri: Uri
    ) : NavDirections {
        override val actionId: Int get() = R.id.select_pdf_to_view

        override val arguments: Bundle get() {
            val result = Bundle()
            // The Uri is stored as a Parcelable when its class implements Parcelable, as
            // android.net.Uri does, and as a Serializable otherwise.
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

    companion object {
        fun selectPdfToView(pdfUri: Uri): NavDirections = SelectPdfToView(pdfUri)
    }
}
