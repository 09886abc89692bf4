/*
 * Base fragment that opens the PDF at pdfUri read-only with Pdfium and lists its pages in a
 * RecyclerView through a Koin-provided PdfAdapter, which gets the open document and the screen's
 * real pixel size. Subclasses supply the URI, the navigation args and the bottom button's click
 * action, while the constructor flags switch the positioning hint, the signature panels and the
 * bottom button on or off. The document opens the first time the adapter is used, which happens in
 * onViewCreated. If opening fails, an error dialog appears, dismissing it pops the back stack, and
 * the adapter gets a null document. onDestroy closes the document.
 */
package com.selvivex.sign.plugin.viewpdf.base

import android.graphics.Point
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.net.toFile
import androidx.fragment.app.Fragment
import androidx.navigation.NavArgs
import androidx.navigation.NavController
import androidx.navigation.fragment.findNavController
import com.google.android.material.button.MaterialButton
import com.shockwave.pdfium.PdfDocument
import com.shockwave.pdfium.PdfPasswordException
import com.shockwave.pdfium.PdfiumCore
import com.selvivex.sign.plugin.R
import com.selvivex.sign.plugin.baseui.viewBinding
import com.selvivex.sign.plugin.databinding.FragmentBasePdfViewBinding
import com.selvivex.sign.plugin.util.CustomLinearLayoutManager
import org.koin.android.ext.android.get
import org.koin.core.parameter.parametersOf
import timber.log.Timber
import java.io.IOException

/**
 * Passing NO_BUTTON_TEXT as btnText hides the bottom button, and btnIcon is used only when a text
 * is given.
 */
abstract class BasePdfView(
    open val btnText: Int = NO_BUTTON_TEXT,
    val btnIcon: Int = NO_BUTTON_ICON,
    open val btnColor: Int = R.color.ps_colorPrimary,
    val showClPositioningHint: Boolean = false,
    val showGSignature: Boolean = false,
) : Fragment(R.layout.fragment_base_pdf_view) {

    abstract val pdfUri: Uri
    protected abstract val args: NavArgs?

    abstract val onClick: () -> Unit

    /**
     * Passed to the error dialog so that dismissing it leaves this screen.
     */
    protected val onDismissExceptionDialogFragment: () -> Unit = { navController.popBackStack() }
    private val pdfiumCore by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { get<PdfiumCore>() }

    protected val TAG_PDF_ERROR = "pdf_error"
    protected val navController by lazy { findNavController() }
    /**
     * The lazy holder keeps whatever the block returns, null included, so after a failure later
     * reads get null without opening the file or showing the dialog again.
     */
    private val pdfDocument by lazy {
        var fd: ParcelFileDescriptor? = null
        try {
            fd = ParcelFileDescriptor.open(
                pdfUri.toFile(),
                ParcelFileDescriptor.MODE_READ_ONLY
            )
            pdfiumCore.newDocument(fd)
        } catch (e: Exception) {
            try {
                // The descriptor is closed only here on failure; after a successful open it stays
                // open for the document.
                fd?.close()
            } catch (closeError: IOException) {
                Timber.w(closeError, "pdf descriptor close failed")
            }
            Timber.e(e, "pdf opening failed")

            // A password exception maps to the encrypted message, and an IOException with exactly
            // this Pdfium text maps to not-a-PDF. Any other IOException text, or any other
            // exception type, maps to the unknown message.
            val message = (when (e) {
                is PdfPasswordException ->
                    ExceptionDialogFragment.ExceptionMessage(
                        getString(R.string.tvTitle_pdf_exception_encrypted),
                        getString(R.string.tvMessage_pdf_exception_encrypted)
                    )
                is IOException ->
                    when (e.message) {
                        "cannot create document: File not in PDF format or corrupted." ->
                            ExceptionDialogFragment.ExceptionMessage(
                                getString(R.string.tvTitle_pdf_exception_not_a_pdf),
                                getString(R.string.tvMessage_pdf_exception_not_a_pdf)
                            )
                        else ->
                            ExceptionDialogFragment.ExceptionMessage(
                                getString(R.string.tvTitle_pdf_exception_unknown),
                                getString(R.string.tvMessage_pdf_exception_unknown)
                            )
                    }
                else ->
                    ExceptionDialogFragment.ExceptionMessage(
                        getString(R.string.tvTitle_pdf_exception_unknown),
                        getString(R.string.tvMessage_pdf_exception_unknown)
                    )
            })
            ExceptionDialogFragment(
                message,
                onDismissExceptionDialogFragment
            ).show(parentFragmentManager, TAG_PDF_ERROR)
            null
        }
    }

    /**
     * The document may be null here. Reading this property is what forces pdfDocument to open.
     */
    protected val adapter: PdfAdapter by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        get { parametersOf(pdfDocument, getRealDisplaySize()) }
    }

    /**
     * getRealSize gives the full display size, system bars included.
     */
    private fun getRealDisplaySize(): Point = Point().apply {
        @Suppress("DEPRECATION")
        requireActivity().windowManager.defaultDisplay.getRealSize(this)
    }

    val binding by viewBinding(FragmentBasePdfViewBinding::bind)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.rvPdfPages.apply {
            // In normal use this is the first read of the adapter, so PDF opening errors appear
            // while the view is being created.
            adapter = this@BasePdfView.adapter
            layoutManager = CustomLinearLayoutManager(requireContext())
        }

        binding.clPositioningHint.visibility =
            if (showClPositioningHint) View.VISIBLE else View.GONE

        binding.cvSignatureOptions.visibility =
            if (showGSignature) View.VISIBLE else View.GONE

        binding.cvSignatureBlock.visibility =
            if (showGSignature) View.VISIBLE else View.GONE

        binding.btnBottom.apply {
            // For example, btnText -1 gives a GONE button and ignores icon and color.
            if (btnText != NO_BUTTON_TEXT) {
                if (btnIcon != NO_BUTTON_ICON) {
                    iconGravity = MaterialButton.ICON_GRAVITY_TEXT_START
                    setIconResource(btnIcon)
                }

                backgroundTintList = ContextCompat.getColorStateList(requireContext(), btnColor)
                visibility = View.VISIBLE
                setText(btnText)
                setOnClickListener { onClick() }
            } else {
                visibility = View.GONE
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // A null document, meaning opening failed, is skipped.
        pdfDocument?.also { pdfiumCore.closeDocument(it) }
    }
}
