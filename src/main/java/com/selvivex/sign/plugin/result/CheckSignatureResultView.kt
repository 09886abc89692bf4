/*
 * Shows the outcome of checking a PDF's signatures and drives the whole screen from the view
 * model's controller state. On view creation it wires the click and scroll listeners, builds the
 * scroll-hint animator and binds three state streams: the result (loading, retry or a final
 * result) picks the Lottie frame range and which view groups appear, the response flow fills the
 * signers list, and showScrollHint toggles the pulsing hint. It then dispatches LoadData. Scroll
 * position goes back into the state through SetScrollViewOnTop and SetCanScrollDown. A coroutine
 * animates the loading dots and runs until the job is cancelled, either when a result is shown or
 * when the view is destroyed.
 */
package com.selvivex.sign.plugin.result

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import at.florianschuster.control.bind
import at.florianschuster.control.distinctMap
import com.airbnb.lottie.LottieAnimationView
import com.selvivex.sign.plugin.R
import com.selvivex.sign.plugin.baseui.viewBinding
import com.selvivex.sign.plugin.core.WorkflowManager
import com.selvivex.sign.plugin.databinding.FragmentCheckSignatureResultBinding
import com.selvivex.sign.plugin.util.AnimationOnRepeatListener
import com.selvivex.sign.plugin.util.animateDots
import com.selvivex.sign.plugin.util.animateViewAlpha
import com.selvivex.sign.plugin.util.base64ToFile
import com.selvivex.sign.plugin.util.getTextFromStringOrResInt
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flatMapConcat
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

class CheckSignatureResultView : Fragment(R.layout.fragment_check_signature_result) {

    /**
     * Used only to close the plugin from the close button.
     */
    private val workflowManager: WorkflowManager by inject()

    private val binding: FragmentCheckSignatureResultBinding by viewBinding(
        FragmentCheckSignatureResultBinding::bind
    )

    internal val navController by lazy { findNavController() }
    /**
     * Assigned only in playLoadingAnimation, so readers that may run before any loading started
     * check isInitialized first.
     */
    private lateinit var animatedDotsJob: Job
    internal val viewModel: CheckSignatureResultViewModel by viewModel()
    /**
     * Created in setupScrollHintAnimation, which runs before the showScrollHint stream is bound,
     * so showScrollHintView always finds it initialized.
     */
    private lateinit var scrollHintAnimation: ObjectAnimator
    private val signersAdapter: SignaturesAdapter by inject()
    /**
     * Carries the dots text from one animateDots call to the next so each call continues from the
     * previous frame.
     */
    private var dots = ""

    internal val args: CheckSignatureResultViewArgs by navArgs()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.btnClose.setOnClickListener {
            workflowManager.closePlugin(requireActivity())
        }
        // The same button means either "retry" or "show report"; the branch is chosen by comparing
        // its current label with the retry string, which showErrorView sets only for a server
        // timeout.
        binding.btnShowReport.setOnClickListener {
            val buttonText = binding.btnShowReport.text
            if (buttonText == getString(R.string.check_signature_result_btnShowReport_retry)) {
                // forceLoading = true asks for a new load even though a result is already present
                // in the state.
                viewModel.controller.dispatch(
                    CheckSignatureResultViewModel.Action.LoadData(
                        pdfUri = args.localPdfUri,
                        forceLoading = true,
                    )
                )
            } else {
                // When the current result has no response, the tap does nothing.
                val pdfInfoResponse = viewModel.currentState.result.verifyDocumentResponse
                pdfInfoResponse?.let { response ->
                    lifecycleScope.launch {
                        // The file name is fileId without its last extension plus "
                        // Prüfbericht.pdf", e.g. "vertrag.pdf" becomes "vertrag Prüfbericht.pdf".
                        // A fileId without a dot is kept whole, and a null fileId is appended by
                        // StringBuilder as the text "null".
                        requireContext().base64ToFile(
                            fileContent = response.pdfDocument,
                            filename = StringBuilder()
                                .append(response.verificationReport.fileInfo?.fileId?.substringBeforeLast("."))
                                .append(" Prüfbericht.pdf")
                                .toString(),
                        ).let {
                            // Navigation happens only when base64ToFile returned a file.
                            if (it != null) {
                                navController.navigate(CheckSignatureResultViewDirections.showReportPdfView(it))
                            }
                        }
                    }
                }
            }
        }

        // Opens the detail screen for the tapped signature and passes the document's fileId as its
        // name, or "signiertesPdf.pdf" when the response or fileId is missing.
        signersAdapter.onClick = {
            val response = viewModel.currentState.result.verifyDocumentResponse
            val fileName =
                response?.verificationReport?.fileInfo?.fileId ?: "signiertesPdf.pdf"

            val directions = CheckSignatureResultViewDirections.openSignatureDetail(it, fileName)
            navController.navigate(directions)
        }

        binding.rvSigners.adapter = signersAdapter

        // Fires on every scroll step, so each flag is dispatched only when it differs from the
        // stored state. This avoids a stream of identical actions.
        binding.nSV.setOnScrollChangeListener { _, _, scrollY, _, _ ->
            val scrollViewOnTop = scrollY == 0
            // A positive direction asks whether the content can still move downward, i.e. more
            // lies below the visible area.
            val canScrollDown = binding.nSV.canScrollVertically(1)

            if (viewModel.currentState.scrollViewOnTop != scrollViewOnTop) {
                viewModel.controller.dispatch(
                    CheckSignatureResultViewModel.Action.SetScrollViewOnTop(
                        scrollViewOnTop
                    )
                )
            }
            if (viewModel.currentState.canScrollDown != canScrollDown) {
                viewModel.controller.dispatch(
                    CheckSignatureResultViewModel.Action.SetCanScrollDown(
                        canScrollDown
                    )
                )
            }
        }

        // Must run before the showScrollHint binding below, because showScrollHintView uses the
        // lateinit animator.
        setupScrollHintAnimation()

        // flatMapConcat collects the response flows one after another, so the flow of a newer
        // result is read only after the previous one completes. A response without signatureInfo
        // leaves the list as it was.
        viewModel.controller.state
            .distinctMap { it.result }
            .flatMapConcat { it.verifyDocumentResponseFlow }
            .bind {
                if (it.verificationReport.signatureInfo != null) {
                    signersAdapter.submitList(it.verificationReport.signatureInfo)
                }
            }
            .launchIn(viewLifecycleOwner.lifecycleScope)

        viewModel.controller.state
            .distinctMap { it.result }
            .bind(::adaptViewToResult)
            .launchIn(viewLifecycleOwner.lifecycleScope)

        viewModel.controller.state
            .distinctMap { it.showScrollHint }
            .bind(::showScrollHintView)
            .launchIn(viewLifecycleOwner.lifecycleScope)

        // Initial load without forceLoading, dispatched after all observers are bound.
        viewModel.controller.dispatch(CheckSignatureResultViewModel.Action.LoadData(pdfUri = args.localPdfUri))
    }

    override fun onDestroyView() {
        // The dots job runs in the fragment's lifecycleScope, not the view's, so it would outlive
        // the view unless it is cancelled here.
        if (::animatedDotsJob.isInitialized) animatedDotsJob.cancel()
        super.onDestroyView()
    }

    private fun setupScrollHintAnimation() {
        // With a single value, the scale holders animate from the view's current scale to 1.15.
        // Combined with a 10-unit drop and a fade from 0.5 to 1 over 2500 ms, reversed and
        // repeated forever, this makes the hint bob and pulse.
        val scaleXHolder = PropertyValuesHolder.ofFloat("scaleX", 1.15f)
        val scaleYHolder = PropertyValuesHolder.ofFloat("scaleY", 1.15f)
        val translationYHolder = PropertyValuesHolder.ofFloat("translationY", 0f, 10f)
        val alphaHolder = PropertyValuesHolder.ofFloat("alpha", 0.5f, 1f)

        scrollHintAnimation = ObjectAnimator.ofPropertyValuesHolder(
            binding.iVScrollHint,
            scaleXHolder,
            scaleYHolder,
            translationYHolder,
            alphaHolder
        ).apply {
            duration = 2500
            repeatMode = ObjectAnimator.REVERSE
            repeatCount = ObjectAnimator.INFINITE
        }
    }

    /**
     * Showing fades both hint views in and starts the animator; hiding hides them, clears any view
     * animation and pauses the animator.
     */
    private fun showScrollHintView(showScrollHint: Boolean) {
        if (showScrollHint) {
            animateViewAlpha(binding.iVScrollHint, binding.iVScrollHintBG)

            binding.iVScrollHint.isVisible = true
            binding.iVScrollHintBG.isVisible = true
            scrollHintAnimation.start()
        } else {
            binding.iVScrollHint.apply {
                isVisible = false
                clearAnimation()
            }

            binding.iVScrollHintBG.apply {
                isVisible = false
                clearAnimation()
            }

            scrollHintAnimation.pause()
        }
    }

    /**
     * Loops the loader's LOADING frame range endlessly and shows the loading text with animated
     * dots.
     */
    private fun playLoadingAnimation() {
        binding.avResult.apply {
            repeatMode = ValueAnimator.RESTART
            repeatCount = ValueAnimator.INFINITE

            setAnimation(R.raw.loader)
            setMinAndMaxFrame(
                CheckSignatureResultViewModel.Result.LOADING.startPosition,
                CheckSignatureResultViewModel.Result.LOADING.endPosition
            )
            playAnimation()
        }
        binding.tvResultLoading.isVisible = true
        binding.tvResultLoadingDots.isVisible = true
        binding.tvResultLoading.text =
            getText(R.string.check_signature_result_tvResultDescription_loading)

        // The loop has no exit and stops only when animatedDotsJob is cancelled.
        animatedDotsJob = lifecycleScope.launch {
            while (true) {
                dots = binding.tvResultLoadingDots.animateDots(dots, 600)
            }
        }
    }

    /**
     * Plays the RETRY frame segment once (repeatCount 0); when it ends, the listener switches to
     * the endless loading loop. The listener stays attached until setupResultView removes all
     * listeners.
     */
    private fun playRetryAndLoadingAnimation() {
        val avResult = binding.avResult
        avResult.repeatCount = 0
        avResult.setAnimation(R.raw.loader)
        avResult.setMinAndMaxFrame(
            CheckSignatureResultViewModel.Result.RETRY.startPosition,
            CheckSignatureResultViewModel.Result.RETRY.endPosition
        )
        avResult.playAnimation()
        avResult.addAnimatorListener(object : AnimationOnRepeatListener {
            override fun onAnimationRepeat(animation: Animator) {}
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)

                playLoadingAnimation()
            }
        })
    }

    /**
     * Loading hides every group, including the loading texts. playLoadingAnimation shows those
     * texts again, which for a retry happens only after the retry segment has finished.
     */
    private fun setLoadingAnimation(isLoading: Boolean, retry: Boolean = false) {
        if (isLoading) {
            binding.loadingGroup.isVisible = true
            binding.resultGroup.isVisible = false
            binding.signaturesGroup.isVisible = false
            binding.btnClose.isVisible = false
            binding.btnShowReport.isVisible = false
            binding.groupBtnArea.isVisible = false
            binding.tvResultLoading.isVisible = false
            binding.tvResultLoadingDots.isVisible = false
            if (retry) playRetryAndLoadingAnimation() else playLoadingAnimation()
        } else {
            // Leaving the loading state stops the dots coroutine.
            animatedDotsJob.cancel()
        }
    }

    /**
     * LOADING and RETRY keep the loader running; every other result goes to the final result view.
     */
    private fun adaptViewToResult(result: CheckSignatureResultViewModel.Result) {
        when (result) {
            is CheckSignatureResultViewModel.Result.LOADING ->
                setLoadingAnimation(true)
            is CheckSignatureResultViewModel.Result.RETRY ->
                setLoadingAnimation(true, true)
            else -> showResultView(result)
        }
    }

    /**
     * While the loader is still looping, the result is applied on the next loop repeat, so the
     * result animation starts at a loop boundary and not mid-frame.
     */
    private fun showResultView(result: CheckSignatureResultViewModel.Result) {
        val avResult = binding.avResult
        if (avResult.isAnimating) {
            setLoadingAnimation(false)
            avResult.addAnimatorListener(object : AnimationOnRepeatListener {
                override fun onAnimationRepeat(animation: Animator) {
                    setupResultView(avResult, result)
                }
            })
        } else {
            setupResultView(avResult, result)
        }
    }

    internal fun setupResultView(
        avResult: LottieAnimationView,
        result: CheckSignatureResultViewModel.Result
    ) {
        // A result can arrive without any loading having been shown, so the job may not exist yet.
        if (::animatedDotsJob.isInitialized) animatedDotsJob.cancel()
        // The result animation plays once, over the frame range that belongs to the result.
        avResult.repeatCount = 0
        avResult.setAnimation(result.animation)
        avResult.setMinAndMaxFrame(
            result.startPosition,
            result.endPosition
        )
        avResult.playAnimation()
        // Clears the repeat listener from showResultView and the retry onAnimationEnd listener, so
        // neither fires again and restarts setup or loading.
        avResult.removeAllAnimatorListeners()
        binding.tvResultTitle.apply {
            text = resources.getTextFromStringOrResInt(result.title)
            setTextColor(
                ContextCompat.getColor(
                    context,
                    result.color
                )
            )
        }

        binding.tvResultDescription.text =
            avResult.resources.getTextFromStringOrResInt(result.description)

        when (result) {
            is CheckSignatureResultViewModel.Result.SUCCESS -> {
                showSuccessView()
            }

            is CheckSignatureResultViewModel.Result.ERROR -> {
                // The signer list is shown only when the error still carries a response, and the
                // retry button only when the description equals the server-timeout message.
                val shouldShowList = result.verifyDocumentResponse != null
                val isShouldShowRetryButton =
                    avResult.resources.getTextFromStringOrResInt(result.description) ==
                            getString(R.string.server_timeout_msg)
                showErrorView(
                    shouldShowList = shouldShowList,
                    shouldShowRetryButton = isShouldShowRetryButton,
                )
            }
            is CheckSignatureResultViewModel.Result.WARNING -> {
                showWarningView()
            }
            else -> {
                // Not happening
            }
        }

        // Showing a result changes the content height without any scroll event. After a one-second
        // wait the downward scrollability is checked again and dispatched only if it changed.
        lifecycleScope.launch {
            delay(1000)
            val canScrollDown = binding.nSV.canScrollVertically(1)

            if (viewModel.currentState.canScrollDown != canScrollDown) {
                viewModel.controller.dispatch(
                    CheckSignatureResultViewModel.Action.SetCanScrollDown(
                        canScrollDown
                    )
                )
            }
        }
    }

    /**
     * Warning shows all groups and fades them in. The report button keeps whatever label it had
     * before.
     */
    private fun showWarningView() {
        binding.resultGroup.isVisible = true
        binding.signaturesGroup.isVisible = true
        binding.loadingGroup.isVisible = false
        binding.btnClose.isVisible = true
        binding.btnShowReport.isVisible = true
        binding.groupBtnArea.isVisible = true
        animateViewAlpha(
            binding.tvResultTitle,
            binding.tvResultDescription,
            binding.tvSignaturesTitle,
            binding.rvSigners,
            binding.btnShowReport,
            binding.btnClose,
            binding.separator,
            binding.vButtonAreaBg,
        )
    }

    /**
     * When both flags are true, the retry label wins because it is set last; the click handler
     * then reloads instead of opening the report.
     */
    private fun showErrorView(shouldShowList: Boolean, shouldShowRetryButton: Boolean) {
        binding.resultGroup.isVisible = true
        binding.loadingGroup.isVisible = false
        binding.btnClose.isVisible = true
        binding.groupBtnArea.isVisible = true
        if (shouldShowList) {
            binding.signaturesGroup.isVisible = true
            binding.btnShowReport.isVisible = true
            binding.btnShowReport.text = getText(R.string.check_signature_result_btnShowReport_show_report)

            animateViewAlpha(
                binding.rvSigners,
                binding.btnShowReport,
                binding.tvSignaturesTitle,
            )
        } else {
            binding.btnShowReport.isVisible = false
            binding.signaturesGroup.isVisible = false
        }
        if (shouldShowRetryButton) {
            binding.btnShowReport.isVisible = true
            binding.btnShowReport.text =
                getText(R.string.check_signature_result_btnShowReport_retry)
        }
        animateViewAlpha(
            binding.tvResultTitle,
            binding.tvResultDescription,
            binding.btnClose,
            binding.separator,
            binding.vButtonAreaBg,
        )
    }

    /**
     * Success shows all groups and explicitly resets the button to the show-report label, so an
     * earlier retry label does not survive.
     */
    private fun showSuccessView() {
        binding.resultGroup.isVisible = true
        binding.signaturesGroup.isVisible = true
        binding.loadingGroup.isVisible = false
        binding.btnClose.isVisible = true
        binding.btnShowReport.isVisible = true
        binding.groupBtnArea.isVisible = true
        binding.btnShowReport.text = getText(R.string.check_signature_result_btnShowReport_show_report)

        animateViewAlpha(
            binding.tvResultTitle,
            binding.tvResultDescription,
            binding.tvSignaturesTitle,
            binding.rvSigners,
            binding.btnShowReport,
            binding.btnClose,
            binding.separator,
            binding.vButtonAreaBg,
        )
    }
}
