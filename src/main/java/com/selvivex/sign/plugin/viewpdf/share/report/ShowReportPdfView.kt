package com.selvivex.sign.plugin.viewpdf.share.report

import android.net.Uri
import androidx.navigation.fragment.navArgs
import com.selvivex.sign.plugin.R
import com.selvivex.sign.plugin.viewpdf.share.BaseShareView
import com.selvivex.sign.plugin.viewpdf.share.pdfsigned.PdfSignedPdfViewArgs

/**
 * Shows the verification report PDF, to be saved or shared.
 */
class ShowReportPdfView : BaseShareView(R.string.share) {
    override val args by navArgs<PdfSignedPdfViewArgs>()

    override val pdfUri: Uri by lazy { args.pdfUri }
}
