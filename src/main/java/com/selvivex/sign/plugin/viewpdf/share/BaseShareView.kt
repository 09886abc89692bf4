/*
 * Adds a share button to a PDF view. Tapping it opens a share dialog through FileSharingManager.
 * The dialog's save-to-device and share-externally taps, collected in onViewCreated, save the PDF
 * to shared storage or pass it to sharePdf. A successful save sets the flag in
 * hasUserSharedPdfManager, and activity results are passed to the manager with the PDF's bytes.
 */
package com.selvivex.sign.plugin.viewpdf.share

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.net.toFile
import androidx.lifecycle.lifecycleScope
import com.selvivex.sign.plugin.R
import com.selvivex.sign.plugin.util.FileSharingManager
import com.selvivex.sign.plugin.util.createPdfFileInSharedStorage
import com.selvivex.sign.plugin.util.getFileName
import com.selvivex.sign.plugin.util.sharePdf
import com.selvivex.sign.plugin.viewpdf.base.BasePdfView
import com.selvivex.sign.plugin.viewpdf.base.NO_BUTTON_TEXT
import com.selvivex.sign.plugin.viewpdf.share.pdfsigned.HasUserSharedPdfManager
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import org.koin.android.ext.android.inject
import org.koin.core.parameter.parametersOf

abstract class BaseShareView(
    override val btnText: Int = NO_BUTTON_TEXT,
    override val btnColor: Int = R.color.ps_colorPrimary
) : BasePdfView(
    btnText = btnText,
    btnIcon = R.drawable.ic_share,
    btnColor = btnColor
) {
    /**
     * Passed as the second argument to sharePdf; subclasses can override it.
     */
    protected open val withShareReceiver = false

    internal val hasUserSharedPdfManager: HasUserSharedPdfManager by inject()

    override val onClick: () -> Unit = {
        fileSharingManager.showSharePdfDialog()
    }

    /**
     * Koin builds this lazily, so getString and requireActivity run on first use and need an
     * attached fragment, as in onViewCreated or the click.
     */
    private val fileSharingManager: FileSharingManager by inject {
        parametersOf(
            FileSharingManager.FileSharingManagerParams(
                titleSavingFailed = getString(R.string.tvTitle_pdf_exception_saving_failed),
                messageSavingFailed = getString(R.string.tvMessage_pdf_exception_saving_failed),
                titleSharingFailed = getString(R.string.tvTitle_pdf_exception_sharing_failed),
                messageSharingFailed = getString(R.string.tvMessage_pdf_exception_sharing_failed),

                snackbarMsgSavedSuccessfully = R.string.pdf_saved_successfully,

                fragmentManager = requireActivity().supportFragmentManager
            )
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Each new view starts as not shared until onSuccessfullySaved fires.
        hasUserSharedPdfManager.hasUserSharedPdf = false

        // Each map here is used only for its side effect. The collection is tied to the view
        // lifecycle, so it stops when the view is destroyed and is set up again for a new view.
        fileSharingManager.sharePdfDialogFragment.onSaveToDeviceClick
            .map {
                val fileName = pdfUri.getFileName(requireContext())
                // A null name skips saving and shows the failure dialog instead.
                if(fileName != null)
                    createPdfFileInSharedStorage(filename = fileName)
                else
                    fileSharingManager.showSavingFailed()
            }
            .launchIn(viewLifecycleOwner.lifecycleScope)

        fileSharingManager.sharePdfDialogFragment.onShareExternalClick
            .map {
                sharePdf(pdfUri, withShareReceiver)
            }
            .launchIn(viewLifecycleOwner.lifecycleScope)

        fileSharingManager.onSuccessfullySaved
            .map {
                hasUserSharedPdfManager.hasUserSharedPdf = true
            }
            .launchIn(viewLifecycleOwner.lifecycleScope)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result is passed on whatever its request code. toFile throws unless pdfUri has the
        // file scheme, and the whole PDF is read into memory on each call.
        fileSharingManager.handleOnActivityResult(
            requestCode = requestCode,
            resultCode = resultCode,
            data = data,
            context = requireContext(),
            fileContent = pdfUri.toFile().readBytes(),
            view = binding.root
        )
    }
}
