package com.selvivex.sign.plugin.viewpdf.share.snapshot

import android.net.Uri
import androidx.navigation.fragment.navArgs
import com.selvivex.sign.plugin.R
import com.selvivex.sign.plugin.viewpdf.share.BaseShareView
import com.selvivex.sign.plugin.viewpdf.share.pdfsigned.PdfSignedPdfViewArgs

/**
 * Shows the data a signature covers (the signed revision of the PDF), to be saved or shared.
 */
class PdfSnapshotPdfView : BaseShareView(R.string.share) {
    override val args by navArgs<PdfSignedPdfViewArgs>()

    override val pdfUri: Uri by lazy { args.pdfUri }
}
