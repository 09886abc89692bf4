/*
 * Lets the user pick a PDF, either through the picker button or as a URI pushed through the
 * injected InitialUriProvider, and hands the file to SelectPdfViewModel to be copied into a cache
 * file. Every URI goes through checkUri, which checks the MIME type and the scheme: content URIs
 * go straight to computePdf, while file URIs first pass the storage read permission flow in
 * startPermissionCheck. computePdf opens an input stream and dispatches CopyPdf. The state
 * collector watches copyResult, navigates to the viewer on Success and then dispatches ResetPdf. A
 * one-shot layout listener halves the guideline when the button overlaps the lowest text view.
 */
package com.selvivex.sign.plugin.selectpdf

import android.app.Activity
import android.app.Activity.RESULT_OK
import android.content.ContentResolver
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.ViewTreeObserver
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import at.florianschuster.control.bind
import at.florianschuster.control.distinctMap
import com.fondesa.kpermissions.PermissionStatus
import com.fondesa.kpermissions.coroutines.sendSuspend
import com.fondesa.kpermissions.extension.permissionsBuilder
import com.selvivex.androidutil.async.Async
import com.selvivex.androidutil.permissions.Permission
import com.selvivex.sign.plugin.R
import com.selvivex.sign.plugin.baseui.viewBinding
import com.selvivex.sign.plugin.databinding.FragmentSelectPdfBinding
import com.selvivex.sign.plugin.util.PDF_SELECTION_CODE
import com.selvivex.sign.plugin.util.bindLoading
import com.selvivex.sign.plugin.util.createCachePdfFile
import com.selvivex.sign.plugin.util.getMimeType
import com.selvivex.sign.plugin.util.selectPdfFromStorage
import com.selvivex.sign.plugin.viewpdf.base.ExceptionDialogFragment
import java.io.FileNotFoundException
import kotlin.coroutines.resume
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.suspendCancellableCoroutine
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.getViewModel
import selmedor.flowbinding.android.view.clicks
import timber.log.Timber

class SelectPdfView : Fragment(R.layout.fragment_select_pdf) {

    private val binding by viewBinding(FragmentSelectPdfBinding::bind)
    private val navController by lazy { findNavController() }
    /**
     * Resolved without synchronization on first use, which happens in the state collection set up
     * in onViewCreated.
     */
    private val viewModel by lazy(LazyThreadSafetyMode.NONE) { getViewModel<SelectPdfViewModel>() }
    private val args: SelectPdfViewArgs by navArgs()
    /**
     * Each non-null URI it emits is checked, and then clear() is called on the provider.
     */
    private val uriProvider: InitialUriProvider by inject()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // In check-signature mode the login hint is hidden, so the description becomes the lowest
        // text view used for the overlap check; otherwise the login hint is.
        if(args.isCheckSignature) {
            binding.tvTitle.setText(R.string.check_signature_title)
            binding.tvDescription.setText(R.string.selectpdf_tv_description_check_signature)
            binding.tvLoginHint.visibility = View.GONE
            setUpGlobalLayoutListener(binding.tvDescription)
        } else {
            setUpGlobalLayoutListener(binding.tvLoginHint)
        }

        // A pick made this way is handled in onActivityResult when its request code matches
        // PDF_SELECTION_CODE.
        binding.efabChoosePdf.clicks().bind {
            selectPdfFromStorage(requireActivity())
        }.launchIn(viewLifecycleOwner.lifecycleScope)

        // distinctMap passes a copyResult on only when it differs from the previous one, so an
        // unchanged Success does not navigate twice.
        viewModel.controller.state.distinctMap { it.copyResult }.bind { result ->
            if (result is Async.Success) {
                navController.navigate(
                    SelectPdfViewDirections
                        .selectPdfToView(pdfUri = result.element)
                )
                // Dispatched after navigate, so the reset follows the navigation that used
                // result.element.
                viewModel.dispatch(SelectPdfViewModel.Action.ResetPdf)
            }
            if (result is Async.Error) {
                Timber.e(result.error)
            }
            // Runs for every result kind, including Success and Error, so the progress bar and the
            // button follow each state change.
            result.bindLoading(
                binding.pbLoading, binding.efabChoosePdf, R.string.select_pdf
            )
        }.launchIn(viewLifecycleOwner.lifecycleScope)


        uriProvider.uriFlow.filterNotNull().bind { uri ->
            checkUri(uri)
            uriProvider.clear()
        }.launchIn(viewLifecycleOwner.lifecycleScope)

        // Runs once, when the fragment first reaches resumed; the button is collapsed and then
        // extend() starts after a 200 ms delay.
        lifecycleScope.launchWhenResumed {
            binding.efabChoosePdf.isExtended = false
            delay(200)
            binding.efabChoosePdf.extend()
        }
    }

    /**
     * Runs once, after the next layout pass, and compares the on-screen rectangles of the button
     * and lowestView. If they overlap, the guideline percent is halved, so 0.6 becomes 0.3. The
     * listener removes itself at the end; without that, every later layout pass, including the one
     * caused by moving the guideline, would halve it again.
     */
    private fun setUpGlobalLayoutListener(lowestView: View) {
        binding.root.viewTreeObserver.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    val efabRect = Rect()
                    val lowestViewRect = Rect()

                    binding.efabChoosePdf.getGlobalVisibleRect(efabRect)
                    lowestView.getGlobalVisibleRect(lowestViewRect)

                    Timber.d("efabRect: $efabRect")
                    Timber.d("lowestViewRect: $lowestViewRect")

                    // Rect.intersect returns true only when the rectangles overlap, and it
                    // overwrites efabRect with the overlap, which is not read afterwards.
                    if (efabRect.intersect(lowestViewRect)) {
                        Timber.d("efabRect and lowestViewRect intersect")
                        val guidelinePercent =
                            (binding.guide.layoutParams as ConstraintLayout.LayoutParams).guidePercent
                        Timber.d("guidelinePercent: $guidelinePercent")
                        binding.guide.setGuidelinePercent(guidelinePercent / 2)
                    }
                    binding.root.viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
            }
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only successful results for PDF_SELECTION_CODE carrying data are handled; cancelled picks
        // fall through.
        if (requestCode == PDF_SELECTION_CODE && resultCode == RESULT_OK && data != null) {
            // A result with a null data URI is ignored.
            data.data?.let { uri ->
                checkUri(uri)
            }
        }
    }

    /**
     * A null MIME type does nothing. Any MIME type other than application/pdf shows the "not
     * supported" dialog. For a PDF, only the content and file schemes are acted on; any other
     * scheme falls through both branches and nothing happens.
     */
    private fun checkUri(uri: Uri) {
        Timber.d("uri: $uri")
        Timber.d("uri.scheme: ${uri.scheme}")

        val contentResolver = requireActivity().contentResolver

        val mimeType = uri.getMimeType(contentResolver)
        Timber.d("mimeType: $mimeType")
        if (mimeType != null) {
            when (mimeType) {
                "application/pdf" -> {
                    when (uri.scheme) {
                        ContentResolver.SCHEME_CONTENT -> {
                            computePdf(uri)
                        }
                        ContentResolver.SCHEME_FILE -> {
                            // Waits until the fragment is resumed before the permission request
                            // and its dialogs run; onActivityResult is delivered before onResume.
                            lifecycleScope.launchWhenResumed {
                                startPermissionCheck(uri)
                            }
                        }
                    }
                }
                else -> {
                    Timber.d("mimeType, $mimeType not supported")
                    ExceptionDialogFragment(
                        title = getString(R.string.tvTitle_file_type_not_supported),
                        message = getString(R.string.tvMessage_file_type_not_supported)
                    ).show(parentFragmentManager, "file_type_not_supported")
                }
            }
        }
    }

    /**
     * Requests only the storage read permission, then acts on its status: Granted copies the PDF,
     * a rationale denial asks again, and a permanent denial offers the app settings. Each dialog
     * is turned into a suspending Boolean answer through suspendCancellableCoroutine, where the
     * success callback resumes with true and the cancel callback with false.
     */
    private suspend fun startPermissionCheck(uri: Uri) {
        val request = permissionsBuilder(Permission.Storage.Read.manifestPermission).build()
        val result = request.sendSuspend()
        // Only one permission is requested, so the first entry is its status.
        when (val status = result[0]) {
            is PermissionStatus.Granted -> {
                computePdf(uri)
            }
            is PermissionStatus.Denied.ShouldShowRationale -> {
                //user has denied requested permission so we show alert dialog and ask again
                //if user chooses reconsider
                val doReconsider = suspendCancellableCoroutine<Boolean> { cont ->
                    ExceptionDialogFragment(
                        title = getString(R.string.tvTitle_storage_permission_denied),
                        message = getString(R.string.tvMessage_storage_permission_denied),
                        onCanceled = { cont.resume(false) },
                        onSuccess = { cont.resume(true) }
                    ).show(parentFragmentManager, "storage_permission_denied")
                }
                // Each "reconsider" sends a new request, so the loop repeats for as long as the
                // user keeps denying with rationale and then choosing to reconsider.
                if (doReconsider) startPermissionCheck(uri)
            }
            is PermissionStatus.Denied.Permanently -> {
                //user has denied permission and checked 'don't ask again' so we show alert dialog and open
                //app settings if user chooses positive action
                val goToAppSettings = suspendCancellableCoroutine<Boolean> { cont ->
                    ExceptionDialogFragment(
                        title = getString(R.string.tvTitle_storage_permission_denied_permanently),
                        message = getString(R.string.tvMessage_storage_permission_denied_permanently),
                        onCanceled = { cont.resume(false) },
                        onSuccess = { cont.resume(true) }
                    ).show(parentFragmentManager, "storage_permission_denied")
                }
                // After the settings screen is opened, this function ends; the PDF is not
                // processed here on return.
                if (goToAppSettings) {
                    // This local uri shadows the parameter and points to this app's details page,
                    // not to the PDF.
                    val uri = Uri.parse("package:${requireActivity().packageName}")
                    val action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                    val intent = Intent(action, uri)
                    intent.addCategory(Intent.CATEGORY_DEFAULT)
                    // Replaces all existing flags with FLAG_ACTIVITY_NEW_TASK rather than adding
                    // it to them.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(intent)
                }
            }
            else -> {}
        }
    }

    /**
     * Opens the URI and dispatches CopyPdf with the stream and a cache file from
     * createCachePdfFile(uri). The stream is not closed here; it is handed to the action. A null
     * stream is only logged.
     */
    private fun computePdf(uri: Uri) {
        try {
            requireActivity().contentResolver.openInputStream(uri)?.let { inputStream ->
                viewModel.dispatch(
                    SelectPdfViewModel.Action.CopyPdf(
                        pdfUriInputStream = inputStream,
                        output = createCachePdfFile(uri)
                    )
                )
            } ?: Timber.w("Error opening input stream for file $uri")
        } catch (e: FileNotFoundException) {
            // A missing file is logged and also shown to the user in a dialog.
            Timber.e(e, "FileNotFoundException")

            ExceptionDialogFragment(
                title = getString(R.string.tvTitle_file_not_found),
                message = getString(R.string.tvMessage_file_not_found)
            ).show(parentFragmentManager, "file_not_found")
        } catch (e: SecurityException) {
            // A SecurityException is only logged; no dialog is shown.
            Timber.e(e, "SecurityException")
        }
    }
}
