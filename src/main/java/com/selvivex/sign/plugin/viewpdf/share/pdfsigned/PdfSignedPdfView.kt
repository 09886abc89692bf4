/*
 * Shows a signed PDF for sharing and sends both the system back button and the app bar's end
 * action to one close handler. If the base class's shared flag is set, the handler closes the
 * plugin at once. Otherwise it shows a warning dialog, where "back" dismisses the dialog and
 * "leave" closes the plugin. The dialog is fetched lazily from the injector, with those two
 * callbacks passed as parameters.
 */
package com.selvivex.sign.plugin.viewpdf.share.pdfsigned

import android.net.Uri
import android.os.Bundle
import android.view.View

import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.navArgs

import com.selvivex.sign.plugin.R
import com.selvivex.sign.plugin.core.WorkflowManager
import com.selvivex.sign.plugin.nav.customAppBarEndClicks
import com.selvivex.sign.plugin.viewpdf.share.BaseShareView
import com.selvivex.sign.plugin.viewpdf.share.WarningPdfNotSavedDialogFragment

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

import org.koin.android.ext.android.inject
import org.koin.core.parameter.parametersOf

class PdfSignedPdfView : BaseShareView(R.string.share_signed_pdf) {
    override val withShareReceiver = true
    override val args by navArgs<PdfSignedPdfViewArgs>()

    /**
     * Read on first access, once navigation arguments are available.
     */
    override val pdfUri: Uri by lazy { args.pdfUri }

    private val workflowManager: WorkflowManager by inject()

    // Dialog callbacks: "back" dismisses the dialog, "leave" closes the plugin
    private val warningPdfNotSavedDialogFragment: WarningPdfNotSavedDialogFragment by inject {
        parametersOf(
            { warningPdfNotSavedDialogFragment.dismiss() },
            { workflowManager.closePlugin(requireActivity()) },
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This fragment is the lifecycle owner, so the callback is removed when the fragment is
        // destroyed.
        activity?.onBackPressedDispatcher?.addCallback(this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    onCloseClick()
                }
            }
        )
    }

    @ExperimentalCoroutinesApi
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Collected in the view lifecycle scope, so clicks stop being handled once the view is
        // destroyed.
        customAppBarEndClicks
            .onEach { onCloseClick() }
            .launchIn(viewLifecycleOwner.lifecycleScope)
    }

    private fun onCloseClick() {
        if (hasUserSharedPdfManager.hasUserSharedPdf) {
            workflowManager.closePlugin(requireActivity())
        } else {
            warningPdfNotSavedDialogFragment.show(parentFragmentManager, "warning_pdf_not_saved")
        }
    }
}
