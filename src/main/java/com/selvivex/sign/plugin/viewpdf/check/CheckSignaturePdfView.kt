/*
 * A PDF viewer screen that takes its Uri from the navigation arguments on first use and shows it
 * through BasePdfView. Its button opens the check result destination and passes that same Uri
 * along as arguments.
 */
package com.selvivex.sign.plugin.viewpdf.check

import android.net.Uri
import androidx.navigation.fragment.navArgs
import com.selvivex.sign.plugin.R
import com.selvivex.sign.plugin.result.CheckSignatureResultViewArgs
import com.selvivex.sign.plugin.viewpdf.base.BasePdfView
import com.selvivex.sign.plugin.viewpdf.share.pdfsigned.PdfSignedPdfViewArgs

/**
 * Shows the chosen PDF; its bottom button starts the signature check.
 */
class CheckSignaturePdfView : BasePdfView(btnText = R.string.check_signature_title) {
    override val args by navArgs<PdfSignedPdfViewArgs>()

    override val pdfUri: Uri by lazy { args.pdfUri }

    override val onClick: () -> Unit = {
        navController.navigate(R.id.check_signature_result, CheckSignatureResultViewArgs(pdfUri).toBundle())
    }
}
