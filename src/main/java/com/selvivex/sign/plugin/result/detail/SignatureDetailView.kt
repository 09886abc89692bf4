/*
 * Shows the details of one signature received through navigation arguments and lets the user open
 * the signed PDF or save or share the signer's certificate. onViewCreated fills the detail list,
 * wires the PDF button, and subscribes to app-bar and share-dialog flows for as long as the view
 * exists. The certificate is decoded from Base64 and written to a file each time certUri is read.
 * FileSharingManager shows the share dialog and the failure messages, and it also receives the
 * activity results.
 */
package com.selvivex.sign.plugin.result.detail

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.selvivex.sign.plugin.R
import com.selvivex.sign.plugin.baseui.viewBinding
import com.selvivex.sign.plugin.databinding.FragmentSignatureDetailBinding
import com.selvivex.sign.plugin.nav.customAppBarClicks
import com.selvivex.sign.plugin.result.model.SignatureInfo
import com.selvivex.sign.plugin.result.model.VerificationCategory
import com.selvivex.sign.plugin.util.FileSharingManager
import com.selvivex.sign.plugin.util.base64ToFile
import com.selvivex.sign.plugin.util.byteArrayToFile
import com.selvivex.sign.plugin.util.createCerFileInSharedStorage
import com.selvivex.sign.plugin.util.getFileName
import com.selvivex.sign.plugin.util.shareCert
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import org.koin.core.parameter.parametersOf

internal class SignatureDetailView : Fragment(R.layout.fragment_signature_detail) {

    private val binding: FragmentSignatureDetailBinding by viewBinding(
        FragmentSignatureDetailBinding::bind
    )
    internal val navController by lazy { findNavController() }
    private val adapter: SignatureDetailAdapter by inject()
    internal val args: SignatureDetailViewArgs by navArgs()
    /**
     * Koin's inject resolves lazily on first access, so the getString and requireActivity calls
     * inside run only then and need the fragment to be attached. The parameters are failure title
     * and message pairs for saving and for sharing, a success string resource, and the activity's
     * fragment manager.
     */
    internal val fileSharingManager: FileSharingManager by inject {
        parametersOf(
            FileSharingManager.FileSharingManagerParams(
                getString(R.string.tvTitle_cert_exception_saving_failed),
                getString(R.string.tvMessage_cert_exception_saving_failed),
                getString(R.string.tvTitle_cert_exception_sharing_failed),
                getString(R.string.tvMessage_cert_exception_sharing_failed),
                R.string.cert_saved_successfully,
                requireActivity().supportFragmentManager
            )
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setUpView(args.signatureInfo)

        with(binding) {
            btnShowPdf.setOnClickListener {
                // Nothing happens when inputData or base64Content is null. The file write runs in
                // the fragment's lifecycleScope, not the view's, and a null result from
                // base64ToFile means no navigation.
                args.signatureInfo.inputData?.base64Content?.let { base64Content ->
                    lifecycleScope.launch {
                        requireContext().base64ToFile(
                            base64Content,
                            args.filename
                        )?.let {
                            navController.navigate(
                                SignatureDetailViewDirections.showSignedPdf(pdfUri = it)
                            )
                        }
                    }
                }
            }
        }

        // map is used only for its side effect here. launchIn on the view lifecycle scope stops
        // the collection when the view is destroyed, so re-created views do not stack
        // subscriptions.
        customAppBarClicks.filter { it.icon == R.drawable.ic_certificate }
            .map { fileSharingManager.showSharePdfDialog() }
            .launchIn(viewLifecycleOwner.lifecycleScope)

        fileSharingManager.sharePdfDialogFragment.onSaveToDeviceClick
            .map {
                // Reading certUri writes the certificate file again. Saving falls back to the
                // failure dialog when there is no certificate or no file name can be taken from
                // the URI.
                val uri = certUri
                if (uri != null) {
                    val cerName = uri.getFileName(requireContext())
                    if (cerName != null) {
                        createCerFileInSharedStorage(
                            filename = cerName
                        )
                    } else fileSharingManager.showSavingFailed()
                } else fileSharingManager.showSavingFailed()
            }
            .launchIn(viewLifecycleOwner.lifecycleScope)

        fileSharingManager.sharePdfDialogFragment.onShareExternalClick
            .map {
                val uri = certUri
                if (uri != null) {
                    // Sharing needs only the URI. A missing certificate shows the sharing failure
                    // instead.
                    shareCert(uri)
                } else fileSharingManager.showSharingFailed()
            }
            .launchIn(viewLifecycleOwner.lifecycleScope)
    }

    /**
     * Null when signerCertificate is null; otherwise the decoded bytes go to a file named from CN,
     * for example CN "Signer" gives "Signer.cer". Base64.decode throws IllegalArgumentException on
     * malformed input.
     */
    internal val certUri: Uri?
        get() = args.signatureInfo.signerCertificate?.let { signerCertificate ->
            requireContext().byteArrayToFile(
                Base64.decode(signerCertificate, Base64.DEFAULT),
                args.signatureInfo.CN + ".cer"
            )
        }

    private fun setUpView(signatureInfo: SignatureInfo) {
        // Rows come in a fixed order: signer name without an icon, then the signature check, the
        // certificate check, and the annotations. A row appears only when its info is non-empty,
        // and listOfNotNull drops the skipped ones. For example, an empty CN entry, a present
        // signatureCheck, a null certificateCheck, and annotations of one VALID and one other
        // category give two rows.
        val details: List<SignatureDetailEntryItem> =
            listOfNotNull(
                signatureInfo.CNSignatureDetailEntry.takeIf { it.info.isNotEmpty() }
                    ?.let { sigEntry ->
                        SignatureDetailEntryItem(
                            titleRes = R.string.signature_detail_tvSignerNameTitle,
                            signatureDetailEntry = sigEntry,
                            showIcon = false
                        )
                    },
                signatureInfo.signatureCheck?.takeIf { it.info.isNotEmpty() }?.let { sigEntry ->
                    SignatureDetailEntryItem(
                        titleRes = R.string.signature_detail_signature_title,
                        signatureDetailEntry = sigEntry
                    )
                },
                signatureInfo.certificateCheck?.takeIf { it.info.isNotEmpty() }?.let { sigEntry ->
                    SignatureDetailEntryItem(
                        titleRes = R.string.signature_detail_certificate_title,
                        signatureDetailEntry = sigEntry
                    )
                }
            ).plus(
                signatureInfo.annotations?.filterNotNull()?.filter {
                    // VALID annotations are left out, so only non-valid ones appear under the
                    // important-notice title. An annotations list that is null or filtered to
                    // nothing adds no rows.
                    it.info.isNotEmpty() && it.status.verificationCategory != VerificationCategory.VALID
                }
                    ?.map { annotation ->
                        SignatureDetailEntryItem(
                            titleRes = R.string.signature_detail_important_notice,
                            signatureDetailEntry = annotation
                        )
                    }?.toTypedArray().orEmpty()
            )

        with(binding) {
            // The injected adapter is attached on each view creation before the list is submitted.
            rvCheckDetail.adapter = adapter
            adapter.submitList(details)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Results are forwarded only when a certificate exists; the certificate is decoded again
        // here and passed with the current root view.
        args.signatureInfo.signerCertificate?.let { signerCertificate ->
            requireContext().let { context ->
                fileSharingManager.handleOnActivityResult(
                    requestCode,
                    resultCode,
                    data,
                    context,
                    Base64.decode(signerCertificate, Base64.DEFAULT),
                    binding.root
                )
            }
        }
    }
}
