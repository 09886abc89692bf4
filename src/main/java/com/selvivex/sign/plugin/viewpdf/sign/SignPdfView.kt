/*
 * Shows a PDF's pages in a RecyclerView with a draggable signature-block card on top, converts the
 * card's screen position into PDF point coordinates and a page number, and dispatches signing to
 * SignPdfViewModel. Clicks become view-model actions, and each watched field of the controller
 * state is bound to one view update, so the UI only follows state. Once the fragment is resumed it
 * waits for a page image under the block, derives pointsToPxRatio, frees the block from its layout
 * constraints and makes it draggable. scaleSignatureBlock then resizes and clamps the block after
 * drags, scrolls and layout changes. isSignatureBlockOnValidPosAndPageIndex decides whether the
 * block lies fully on one page, and that answer gates signing, transparency and hint clearing.
 */
package com.selvivex.sign.plugin.viewpdf.sign

import android.graphics.Point
import android.graphics.Rect
import android.graphics.drawable.Animatable
import android.net.Uri
import android.os.Bundle
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import at.telrozo.signaturelibrary.Activity.SignatureApi
import at.telrozo.signaturelibrary.Activity.SignatureApi.FileStatus
import at.florianschuster.control.bind
import at.florianschuster.control.distinctMap

import com.google.android.material.button.MaterialButton
import com.selvivex.sign.plugin.R
import com.selvivex.sign.plugin.util.CustomLinearLayoutManager
import com.selvivex.sign.plugin.util.OVERSCROLL_TRESHOLD_DEFAULT
import com.selvivex.sign.plugin.util.OVERSCROLL_TRESHOLD_PERCENTAGE
import com.selvivex.sign.plugin.util.STICKY
import com.selvivex.sign.plugin.util.addOnScrollOver
import com.selvivex.sign.plugin.util.animateXY
import com.selvivex.sign.plugin.util.createInternalPdfFile
import com.selvivex.sign.plugin.util.getScreenHeightPixelFromPercentage
import com.selvivex.sign.plugin.util.getTextFromStringOrResInt
import com.selvivex.sign.plugin.util.isFragmentShown
import com.selvivex.sign.plugin.util.makeDraggable
import com.selvivex.sign.plugin.util.onSingleLayoutChangeEvent
import com.selvivex.sign.plugin.util.removeOnScrollOver
import com.selvivex.sign.plugin.util.wiggleAnimation
import com.selvivex.sign.plugin.viewpdf.base.BasePdfView
import com.selvivex.sign.plugin.viewpdf.base.ExceptionDialogFragment
import com.selvivex.sign.plugin.viewpdf.base.PageViewHolder
import com.selvivex.sign.plugin.viewpdf.base.PdfAdapter
import com.selvivex.sign.plugin.viewpdf.base.PdfAdapter.LastPage
import com.selvivex.sign.plugin.viewpdf.base.TYPE_ADDED_PAGE
import com.selvivex.sign.plugin.viewpdf.base.TYPE_NEW_PAGE
import com.selvivex.sign.plugin.viewpdf.sign.SignPdfViewModel.Action.CheckIfPdfIsSigned
import com.selvivex.sign.plugin.viewpdf.sign.SignPdfViewModel.Action.SetHint
import com.selvivex.sign.plugin.viewpdf.sign.SignPdfViewModel.Action.SetPageTooSmall
import com.selvivex.sign.plugin.viewpdf.sign.SignPdfViewModel.Action.SignPdf
import com.selvivex.sign.plugin.viewpdf.sign.SignPdfViewModel.Action.ToggleSignatureLanguage
import com.selvivex.sign.plugin.viewpdf.sign.SignPdfViewModel.Action.ToggleSignatureVisibility
import com.selvivex.sign.plugin.viewpdf.sign.SignPdfViewModel.Hint
import com.selvivex.sign.plugin.viewpdf.sign.SignPdfViewModel.State
import com.selvivex.sign.plugin.viewpdf.sign.SigningResult.Action.Nothing
import com.selvivex.sign.plugin.viewpdf.sign.SigningResult.Action.ShowDialog
import com.selvivex.sign.plugin.viewpdf.sign.SigningResult.Action.ShowPdf
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle

import java.io.File

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach

import org.koin.androidx.viewmodel.ext.android.viewModel

import selmedor.flowbinding.android.view.clicks
import selmedor.flowbinding.recyclerview.scrollEvents
import selmedor.flowbinding.recyclerview.scrollStateChanges

import timber.log.Timber

/**
 * Page width in PDF points. It is the divisor that turns the on-screen page width into
 * pointsToPxRatio, and the factor by which BLOCK_WIDTH is rescaled for other page widths.
 */
private const val A4_WIDTH = 595f

/**
 * Block width in PDF points on a page 595 points wide. scaleSignatureBlock scales it inversely
 * with the real page width, so the block keeps the same share of the page.
 */
private const val BLOCK_WIDTH = 230f

/**
 * Horizontal coordinate sent together with page index 0 when signing without a visible block.
 */
private const val DEFAULT_BLOCK_POS_X = 0

/**
 * Vertical coordinate sent together with page index 0 when signing without a visible block.
 */
private const val DEFAULT_BLOCK_POS_Y = 0

@ExperimentalCoroutinesApi
@FlowPreview
internal class SignPdfView : BasePdfView(
    btnText = R.string.sign_pdf_title,
    showClPositioningHint = true,
    showGSignature = true
) {
    private val viewModel: SignPdfViewModel by viewModel()
    override val args: SignPdfViewArgs by navArgs()
    override val pdfUri: Uri by lazy { args.pdfUri }
    /**
     * Set in onClick just before SignPdf is dispatched and read when the ShowPdf result arrives,
     * so navigation always points at the file of the latest signing.
     */
    private lateinit var outputFile: File

    /** whether the layout constraints of the signature block were already removed */
    private var signatureBlockConstraintsDeleted = false

    /**
     * Card elevation saved the first time the block is flattened on an invalid spot and restored
     * once it is valid again. It stays null until then, so restoring does nothing before any
     * flattening.
     */
    private var startElevation: Float? = null
    /** position of the signature block before it was hidden */
    private lateinit var savedSignatureBlockPos: Pair<Float, Float>
    /** ratio between pdf points and screen pixels */
    private var pointsToPxRatio: Float = 1f
    /**
     * Lower bound for the X coordinate handed to signing: a computed finalX below 1 is raised to
     * 1.
     */
    private val MIN_FINAL_X = 1f

    /**
     * Created on first use, so binding.rvPdfPages is only read once a drag, scroll or hide needs
     * the auto-scroller.
     */
    private val scrollManager by lazy {
        ScrollManager(lifecycleScope, binding.rvPdfPages)
    }

    /**
     * With a visible block, signing goes ahead only when the block lies entirely on a page;
     * otherwise the invalid-position hint is raised instead. The output file name gets the suffix
     * " signiert" in the visible case.
     */
    override val onClick: () -> Unit = {
        when {
            viewModel.currentState.isSignatureVisible -> {
                val blockPosition = getSignaturePosition()
                val isSignatureBlockValid = isSignatureBlockOnValidPosAndPageIndex()
                // The check returns an adapter index counted from 0, and the pre-increment below
                // turns it into a page number counted from 1. Example: a block on the third item
                // gives index 2 and sends page 3.
                var pageIndex = isSignatureBlockValid.second

                if (isSignatureBlockValid.first) {
                    Timber.d("sign api call - signatureblock visible")
                    viewModel.dispatch(SetHint(Hint.NONE))
                    // Coordinates are truncated to whole points. If no page lies under the block's
                    // corner, both fall back to 0.
                    val blockPos = Point(blockPosition?.first?.toInt() ?: 0, blockPosition?.second?.toInt() ?: 0)
                    Timber.d("blockPos: $blockPos")
                    outputFile = createInternalPdfFile(uri = args.pdfUri, suffix = " signiert")
                    viewModel.controller.dispatch(SignPdf(args.pdfUri, ++pageIndex, blockPos, outputFile))
                } else {
                    // Setting INVALID_POSITION also makes showHint wiggle the block.
                    viewModel.dispatch(SetHint(Hint.INVALID_POSITION))
                }
            }
            else -> {
                Timber.d("sign api call - signatureblock invisible")
                outputFile = createInternalPdfFile(uri = args.pdfUri)
                // Page 0 and the default position ask for a signature without a visible block.
                viewModel.controller.dispatch(SignPdf(args.pdfUri, 0, Point(DEFAULT_BLOCK_POS_X, DEFAULT_BLOCK_POS_Y), outputFile))
            }
        }
    }

    /**
     * Looks up the list child under the given coordinates and returns its page image together with
     * its adapter position. This works for real PDF pages and added pages. It returns null when
     * there is no child, for the new-page placeholder, and for any other holder type.
     */
    private fun getImageViewAndPositionBelowPos(pos: Pair<Float, Float>): Pair<ImageView, Int>? {
        val posOnScreen = binding.rvPdfPages.findChildViewUnder(pos.first, pos.second)

        return if (posOnScreen != null) {
            val vh = binding.rvPdfPages.findContainingViewHolder(posOnScreen)
            when {
                vh == null || vh is PageViewHolder.NewPageViewHolder -> null
                vh is PageViewHolder.PdfPageViewHolder -> vh.viewBinding.ivPdf to vh.adapterPosition
                vh is PageViewHolder.AddedPageViewHolder -> vh.viewBinding.ivPdf to vh.adapterPosition
                else -> null
            }
        } else null
    }

    private fun getImageViewAndPositionBelowBlock(): Pair<ImageView, Int>? {
        // Probes the block's top-left corner (its x and y). A block whose corner hangs off a page
        // therefore finds no page, even if most of the block covers one.
        return binding.cvSignatureBlock.run { x to y }.let(::getImageViewAndPositionBelowPos)
    }

    /**
     * calculates the position of the signature block aligned on the pdf.
     * @return Pair of the X and Y position the block started on the pdf.
     */
    fun getSignaturePosition(): Pair<Float, Float>? =
        getImageViewAndPositionBelowBlock()?.let { (view, position) ->
            val pageLocation = IntArray(2)
            val blockLocation = IntArray(2)
            view.getLocationOnScreen(pageLocation)
            binding.cvSignatureBlock.getLocationOnScreen(blockLocation)

            // Each offset is the block's distance from the page image's top-left corner as a
            // fraction of the image size, clamped to 0..1. Example: image at screen x 100 and
            // width 1000, block at x 350, gives 0.25, which on a 595-point page becomes finalX
            // 148.75.
            val xPercentage = ((blockLocation[0] - pageLocation[0]) / view.width.toFloat()).coerceIn(0f, 1f)
            val yPercentage = ((blockLocation[1] - pageLocation[1]) / view.height.toFloat()).coerceIn(0f, 1f)
            Timber.i("xPercentage: $xPercentage, yPercentage: $yPercentage")

            // An adapter position of -1 means the holder has no current position; the last page of
            // the loaded PDF document is used in that case.
            val pageIndex = if (position == -1) adapter.pdfiumCore.getPageCount(adapter.pdfDocument) - 1
                            else position
            // While the adapter's last page is ADDED_PAGE, the A4 size is used for whichever page
            // lies under the block. Otherwise the page size is read from the document in points.
            val (pageWidth, pageHeight) = when {
                adapter.lastPage == PdfAdapter.LastPage.ADDED_PAGE -> {
                    Timber.d("adapter.lastPage == PdfAdapter.LastPage.ADDED_PAGE"); PDRectangle.A4.width to PDRectangle.A4.height }
                else -> {
                    Timber.d("adapter.lastPage != PdfAdapter.LastPage.ADDED_PAGE")
                    adapter.pdfiumCore.getPageWidthPoint(adapter.pdfDocument, pageIndex).toFloat() to adapter.pdfiumCore.getPageHeightPoint(adapter.pdfDocument, pageIndex).toFloat() }
            }
            Timber.i("pageWidth: $pageWidth pageHeight: $pageHeight")
            val finalX = (xPercentage * pageWidth)
            // The PDF Y axis grows upward from the bottom, so the fraction measured from the top
            // is flipped. Example: yPercentage 0.5 on an 842-point page gives 842 - 421 = 421.
            val finalY = pageHeight - (yPercentage * pageHeight)

            (MIN_FINAL_X to finalY)
                .copy(first = finalX.coerceAtLeast(MIN_FINAL_X)) //TODO: When does a negative value occur?
            .also { Timber.i("Page $position, X: ${it.first}, Y: ${it.second}") }
        }

    @FlowPreview
    @ExperimentalCoroutinesApi
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Each click stream is mapped to an action and dispatched. The streams are collected in
        // the view's lifecycle scope, so they end with the view.
        binding.ivVisibility.clicks().map { ToggleSignatureVisibility }.onEach(viewModel.controller::dispatch)
            .launchIn(viewLifecycleOwner.lifecycleScope)
        binding.ivLanguage.clicks().map { ToggleSignatureLanguage }.onEach(viewModel.controller::dispatch)
            .launchIn(viewLifecycleOwner.lifecycleScope)
        binding.clPositioningHint.clicks().map { SetHint(Hint.NONE) }.onEach(viewModel.controller::dispatch)
            .launchIn(viewLifecycleOwner.lifecycleScope)

        // distinctMap passes on a field only when it changes, so each binding runs once per change
        // instead of on every state emission.
        viewModel.controller.state.distinctMap(State::isSignatureVisible).bind(::showSignatureBlock)
            .launchIn(viewLifecycleOwner.lifecycleScope)
        viewModel.controller.state.distinctMap(State::signatureLanguage).bind(::setSignatureLanguageView)
            .launchIn(viewLifecycleOwner.lifecycleScope)
        // OPEN offers the add-page slot and SIGNED removes it. LOCKED shows an error dialog,
        // unless a fragment tagged TAG_PDF_ERROR is already shown.
        viewModel.controller.state.distinctMap(State::pdfFileStatus).bind { status ->
            when (status) {
                FileStatus.OPEN -> setAddNewPageView(true)
                FileStatus.SIGNED -> setAddNewPageView(false)
                FileStatus.LOCKED ->
                    if (parentFragmentManager.isFragmentShown(TAG_PDF_ERROR).not()) {
                        val title = resources.getString(R.string.filestatus_locked_title)
                        val message = resources.getString(R.string.filestatus_locked_message)
                        ExceptionDialogFragment(title, message, onDismissExceptionDialogFragment)
                                .show(parentFragmentManager, "signing_error")
                    }
            }
        }.launchIn(viewLifecycleOwner.lifecycleScope)
        // isSigning drives the loading button here and the visibility toggle below, so the block
        // cannot be hidden while signing runs.
        viewModel.controller.state.distinctMap(State::isSigning).bind(::setLoadingView)
            .launchIn(viewLifecycleOwner.lifecycleScope)
        viewModel.controller.state.distinctMap(State::hint).bind(::showHint)
            .launchIn(viewLifecycleOwner.lifecycleScope)
        viewModel.controller.state.distinctMap(State::isSigning).bind {
            binding.ivVisibility.isEnabled = !it
        }.launchIn(viewLifecycleOwner.lifecycleScope)

        // A null result counts as Nothing. ShowPdf opens the signed copy through outputFile, which
        // onClick set before the signing began.
        viewModel.controller.state.distinctMap(State::signingResult).bind { result ->
            when (val action = result?.action ?: Nothing) {
                is ShowDialog -> {
                    ExceptionDialogFragment(resources.getTextFromStringOrResInt(action.title),
                                            resources.getTextFromStringOrResInt(action.message))
                            .show(parentFragmentManager, "signing_error")
                }
                ShowPdf -> navController.navigate(
                        SignPdfViewDirections.showSignedPdf(Uri.fromFile(outputFile)))
                Nothing -> Unit
            }
        }.launchIn(viewLifecycleOwner.lifecycleScope)
        // Asks for the file status once each time the view is created. The answer comes back
        // through the pdfFileStatus binding above.
        viewModel.controller.dispatch(CheckIfPdfIsSigned(args.pdfUri))

        // Vibrates when an overscroll or a drag turns the last list item into an added page.
        adapter.lastPageFlow.bind {
            if (it == PdfAdapter.LastPage.ADDED_PAGE) {
                binding.rvPdfPages.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            }
        }.launchIn(viewLifecycleOwner.lifecycleScope)

        //TODO: when is the best point in time to start and when to stop?
        lifecycleScope.launchWhenResumed {
            // After the block's next layout pass it is rescaled, so its size matches its current
            // page.
            binding.cvSignatureBlock.onSingleLayoutChangeEvent { scaleSignatureBlock() }
            // Polls every 25 ms until a page image lies below the block, giving up after 21 tries
            // (about 525 ms). A 1190 px page gives 2 px per point.
            var page: ImageView? = null
            for (count in 0..20) {
                delay(25)
                page = getImageViewAndPositionBelowBlock()?.first
                if (page != null) break
            }
            // If no page turned up while polling, the block keeps its layout constraints and never
            // becomes draggable.
            page?.let {
                // The ratio is set before scaleSignatureBlock runs, so scaling converts points
                // with the real page size and not with the initial 1f.
                pointsToPxRatio = it.width / A4_WIDTH
                scaleSignatureBlock()
                deleteSignatureBlockLayoutConstraints()
                // While dragging, the auto-scroller moves the list whenever the drag reports a
                // scroll need. When the drag stops, the scroller is halted, the block is rescaled,
                // and the invalid-position hint is cleared if the drop point is valid.
                binding.cvSignatureBlock.makeDraggable(it, binding.rvPdfPages, STICKY.CENTER_HORIZONTAL,
                    draggableListener = {
                        // After a drop the block is rescaled and its page rechecked before the
                        // hint changes; while scrolling is still active, it is not made transparent.
                        scaleSignatureBlock()
                        checkIfSignatureIsAboveNewPage()
                        hideHintIfPositioningHintIsShown()
                        if (!scrollManager.isScrolling()) makeBlockTransparent()
                    },
                    scrollListener = { block -> scrollManager.startScrolling(block) },
                    dragStop = {
                        scrollManager.stopScrolling()
                        scaleSignatureBlock()
                        hideHintIfInvalidPosHintIsShownAndPosIsValid()
                    })
            }
        }

        (binding.rvPdfPages.layoutManager as LinearLayoutManager)
            .apply {
                // The list is anchored to its end and scrolled to the last item, so it opens at
                // the end of the document. The itemCount guard avoids scrolling to position -1 on
                // an empty list.
                stackFromEnd = true
                if (adapter.itemCount > 0) scrollToPosition(adapter.itemCount - 1)
            }

        // keep the signature block scaled and its state up to date while scrolling
        binding.rvPdfPages.scrollEvents()
            .debounce(50)
            .onEach {
                scaleSignatureBlock()
                makeBlockTransparent()
                hideHintIfInvalidPosHintIsShownAndPosIsValid()
            }
            .launchIn(viewLifecycleOwner.lifecycleScope)
    }

    /**
     * The flag lets this run only once. Only the bottom, start and end anchors and the bottom
     * margin are cleared; the other constraints stay.
     */
    private fun deleteSignatureBlockLayoutConstraints() {
        //remove layout constraints so that the user can position the block where it wants
        if (!signatureBlockConstraintsDeleted) {
            binding.cvSignatureBlock.updateLayoutParams<ConstraintLayout.LayoutParams> {
                bottomMargin = 0
                bottomToBottom = ConstraintLayout.LayoutParams.UNSET
                endToEnd = ConstraintLayout.LayoutParams.UNSET
                startToStart = ConstraintLayout.LayoutParams.UNSET
            }
            signatureBlockConstraintsDeleted = true
        }
    }

    /**
     * On a valid spot the saved elevation comes back and the signature image is fully opaque
     * (alpha 255). On an invalid spot the card is flattened and the image is drawn at alpha 135.
     */
    private fun makeBlockTransparent() =
        if (isSignatureBlockOnValidPosAndPageIndex().first) {
            startElevation?.let { binding.cvSignatureBlock.cardElevation = it }
            binding.ivSignature.drawable.alpha = 255
        } else {
            // The elevation is saved only while none is stored, so a later call never overwrites
            // it with the flattened 0.
            if (startElevation == null) startElevation = binding.cvSignatureBlock.cardElevation
            binding.cvSignatureBlock.cardElevation = 0f
            binding.ivSignature.drawable.alpha = 135
        }

    private fun hideHintIfPositioningHintIsShown() {
        Timber.d("hideHintIfPositioningHintIsShown")
        if (viewModel.currentState.hint == Hint.POSITIONING)
            viewModel.dispatch(SetHint(Hint.NONE))
    }

    /**
     * Clears only the invalid-position hint and only once the block is valid again; any other hint
     * stays.
     */
    private fun hideHintIfInvalidPosHintIsShownAndPosIsValid() {
        if (viewModel.currentState.hint == Hint.INVALID_POSITION &&
            isSignatureBlockOnValidPosAndPageIndex().first) {
            viewModel.dispatch(SetHint(Hint.NONE))
        }
    }

    /**
     * While signing, the button is disabled, tinted dark blue and shows a spinning icon. List
     * scrolling is also stopped, the options card is hidden and the block is disabled; everything
     * is reversed once signing ends.
     */
    private fun setLoadingView(isLoading: Boolean) {
        binding.btnBottom.run {
            isEnabled = isLoading.not()
            backgroundTintList = ContextCompat.getColorStateList(
                    requireContext(),
                    isLoading.let { if (it) R.color.ps_dark_blue else R.color.ps_colorPrimary })
            if (isLoading) {
                iconGravity = MaterialButton.ICON_GRAVITY_TEXT_START
                setIconResource(R.drawable.ic_loading_circle)
                setIconTintResource(R.color.ps_white)
                (icon as Animatable).start()
            } else icon = null
        }
        (binding.rvPdfPages.layoutManager as CustomLinearLayoutManager).canScrollVertically = isLoading.not()
        binding.run {
            cvSignatureOptions.isVisible = isLoading.not()
            cvSignatureBlock.isEnabled = isLoading.not()
        }
    }

    /**
     * The current hint always slides out first. For any hint other than NONE, its text and colours
     * are applied and it slides back in, so NONE only hides the bar.
     */
    private fun showHint(hint: Hint) {
        showHint(false)
        if (hint != Hint.NONE) {
            when (hint) {
                // After the wiggle the options card is realigned, because the animation may have
                // left it away from the block.
                Hint.INVALID_POSITION -> binding.cvSignatureBlock
                        .wiggleAnimation {
                            binding.cvSignatureBlock.updateOptionsToBlock()
                        }
                else -> Unit
            }
            binding.tvPositioningHint.run {
                setTextColor(ContextCompat.getColor(context, hint.textColor))
                setText(hint.text)
            }
            binding.clPositioningHint.run {
                setBackgroundColor(ContextCompat.getColor(context, hint.bgColor))
            }
            showHint(true)
        }
    }

    private fun showHint(visible: Boolean) {
        // 0 puts the bar at the top of its parent. Its negative height moves it fully above that
        // edge.
        val y = if (visible) 0f
                else -binding.clPositioningHint.height.toFloat()
        binding.clPositioningHint.run {
            animate()
                    .y(y)
                    .setDuration(200)
                    .setInterpolator(AccelerateDecelerateInterpolator())
                    .start()
        }

    }

    /**
     * OPEN sets the last item to the new-page slot, listens for the list going idle, and turns an
     * overscroll past a threshold into an added page. A file that cannot take more pages gets
     * NO_ADDITIONAL_PAGE_POSSIBLE and the overscroll listener is removed.
     */
    private fun setAddNewPageView(showAddPage: Boolean) = run {
        adapter.lastPage = if (showAddPage) {
            LastPage.NEW_PAGE
        } else LastPage.NO_ADDITIONAL_PAGE_POSSIBLE
        binding.run {
            if (showAddPage) {
                rvPdfPages.scrollStateChanges()
                    .filter { it == RecyclerView.SCROLL_STATE_IDLE }
                    .onEach {
                        if (showAddPage && binding.cvSignatureBlock.isGone) {
                            scrollManager.scrollAbove()
                        }
                    }.launchIn(viewLifecycleOwner.lifecycleScope)

                // The threshold is a percentage of the screen height when an activity is attached;
                // otherwise OVERSCROLL_TRESHOLD_DEFAULT is used.
                rvPdfPages.addOnScrollOver(
                        onOverScroll = { adapter.lastPage = LastPage.ADDED_PAGE },
                        overscrollTreshold = activity?.getScreenHeightPixelFromPercentage(OVERSCROLL_TRESHOLD_PERCENTAGE) ?: OVERSCROLL_TRESHOLD_DEFAULT
                )
            } else rvPdfPages.removeOnScrollOver()
        }
    }

    //TODO: How can we change the signature language more safely?
    private fun setSignatureLanguageView(it: SignatureApi.Language) {
        // Any language other than ENGLISH shows the German icon and template. The template's
        // intrinsic size later sets the block's aspect ratio.
        if (it == SignatureApi.Language.ENGLISH) {
            binding.ivLanguage.setImageResource(R.drawable.ic_lang_en)
            binding.ivSignature.setImageResource(R.drawable.template_english)
        } else {
            binding.ivLanguage.setImageResource(R.drawable.ic_lang_de)
            binding.ivSignature.setImageResource(R.drawable.template_deutsch)
        }
    }

    /**
     * Places the options card directly above the receiver view: same x, with its bottom edge at
     * the receiver's top.
     */
    private fun View.updateOptionsToBlock() = run {
        binding.cvSignatureOptions.run {
            x = this@updateOptionsToBlock.x
            y = this@updateOptionsToBlock.y - this.height
        }
    }

    /**
     * Only the last adapter item is checked, and only if its view is laid out. A block at or below
     * the top of the new-page slot turns it into an added page; a block at or above the top of an
     * added page turns it back.
     */
    private fun checkIfSignatureIsAboveNewPage() {
        val view = binding.cvSignatureBlock
        val position = adapter.itemCount - 1

        val positionViewType = adapter.getItemViewType(position)
        val viewAbove = binding.rvPdfPages.layoutManager?.findViewByPosition(position)
        viewAbove?.let {
            when (positionViewType) {
                TYPE_NEW_PAGE -> {
                    if (view.y >= it.y) {
                        adapter.lastPage = LastPage.ADDED_PAGE
                    }
                }
                TYPE_ADDED_PAGE -> {
                    if (view.y <= it.y) {
                        adapter.lastPage = LastPage.NEW_PAGE
                    }
                }
            }
        }
    }

    /**
     * The block's current position is used when it is visible, and its saved position when it was
     * hidden because the page was too small. In any other state nothing is scaled.
     */
    private fun scaleSignatureBlock() = run {
        val (currentX, currentY) =
            when {
                viewModel.currentState.isSignatureVisible -> binding.cvSignatureBlock.run { x to y }
                viewModel.currentState.pageTooSmall -> savedSignatureBlockPos
                else -> return@run Timber.d("do not scale")
            }

        Timber.d("scaleSignatureBlock")
        getImageViewAndPositionBelowPos(currentX to currentY)?.let { (view, pageIndex) ->
            Timber.d("no page found")
            // Block width in points on the page under the block. Example: a 595-point page keeps
            // 230, a 1190-point page gives 115, and with pointsToPxRatio 2 these become 460 and
            // 230 px.
            val blockWidth = BLOCK_WIDTH * A4_WIDTH / when {
                adapter.lastPage == LastPage.ADDED_PAGE -> PDRectangle.A4.width
                else -> {
                    adapter.pdfiumCore.getPageWidthPoint(adapter.pdfDocument, pageIndex).toFloat()
                }
            }

            val newBlockWidth = blockWidth * pointsToPxRatio
            // keep the aspect ratio of the signature image
            val newBlockHeight = newBlockWidth * binding.ivSignature.drawable.intrinsicHeight / binding.ivSignature.drawable.intrinsicWidth

            // A block at least as wide as the list marks the page too small, and scaling stops
            // there. Because SetPageTooSmall also sets visibility to the opposite flag, a page
            // that fits brings a block hidden for this reason back.
            binding.rvPdfPages.layoutManager?.width?.toFloat()?.let { layoutWidth ->
                val pageTooSmall = newBlockWidth >= layoutWidth
                viewModel.dispatch(SetPageTooSmall(pageTooSmall))
                if (pageTooSmall) {
                    Timber.d("page is too small to place a signature block on it")
                    return@run
                }
            }

            //adjust image size to block size
            binding.ivSignature.layoutParams = binding.ivSignature.layoutParams?.apply {
                width = newBlockWidth.toInt()
                height = newBlockHeight.toInt()
            }

            //move the block on the size adjusted image
            IntArray(2).let { location ->
                view.getLocationOnScreen(location)
                val xImageStart = location[0].toFloat()

                // The corrections wait for the next layout of the resized block, so width and
                // height read below are the new ones.
                binding.cvSignatureBlock.onSingleLayoutChangeEvent {
                    binding.cvSignatureBlock.run {
                        //always keep the position straight when scaling the block
                        with(viewModel.currentState) {
                            if (isSignatureVisible) {
                                // Keeps the block inside the page image on the left, right and
                                // bottom, and below the list's top plus padding. Example: image at
                                // x 40 and width 1000, block 460 wide at x 700: the right edge
                                // 1160 passes 1040, so x becomes 580.
                                x = x.coerceAtLeast(xImageStart)
                                //keep in view
                                if (x + width >= location[0] + view.width) {
                                    x -= x + width - (location[0] + view.width)
                                }
                                if (y + height >= location[1] + view.height) {
                                    y -= y + height - (location[1] + view.height)
                                }
                                if (y <= (binding.rvPdfPages.y.toInt() + paddingTop)) {
                                    y = (binding.rvPdfPages.y.toInt() + paddingTop).toFloat()
                                }
                            }
                            else if(pageTooSmall) {
                                // A block hidden because its page is too small is kept at the left
                                // edge.
                                x = 0f
                            }
                        }
                        Timber.d("orientationchange possible")
                        updateOptionsToBlock()
                    }
                }
            }
        } ?: binding.cvSignatureBlock.updateOptionsToBlock()
    }

    /**
     * The options separator and language button are shown only together with the block, and the
     * visibility icon is swapped.
     */
    private fun showSignatureBlock(visible: Boolean) {
        binding.vOptionsSeparator.isVisible = visible
        binding.ivLanguage.isVisible = visible
        binding.ivVisibility.run {
            setImageResource(if (visible) R.drawable.ic_visible else R.drawable.ic_invisible_selector)
        }
        binding.cvSignatureBlock.run {
            isEnabled = visible
            when (visible) {
                // Showing needs a position saved by an earlier hide. Without one, for example on
                // the first state emission, nothing moves. Otherwise the hint is cleared, the
                // block animates back to its saved spot, and it becomes visible once the animation
                // ends.
                true -> if (this@SignPdfView::savedSignatureBlockPos.isInitialized) {
                    viewModel.dispatch(SetHint(Hint.NONE))
                    animateXY(target = savedSignatureBlockPos,
                              startDelay = 90,
                              duration = 10,
                              onUpdate = { updateOptionsToBlock() },
                              onEnd = { visibility = View.VISIBLE })
                }
                false -> {
                    // Hiding stops any auto-scroll and picks the hint by the pageTooSmall flag.
                    // The position is saved before the block is moved aside to the left edge,
                    // below the middle of the list, so showing can restore the spot it was dragged
                    // to.
                    scrollManager.stopScrolling()
                    viewModel.dispatch(SetHint(
                            if (viewModel.currentState.pageTooSmall)
                                Hint.PAGE_TOO_SMALL
                            else Hint.BLOCK_IS_INVISIBLE))
                    visibility = View.INVISIBLE
                    savedSignatureBlockPos = x to y
                    animateXY(target = (0f) to (binding.rvPdfPages.height / 2f + binding.cvSignatureOptions.height),
                              startDelay = 150,
                              duration = 50,
                              onUpdate = { updateOptionsToBlock() })
                }
            }
        }
    }

    /**
     * Checks whether the signature block lies completely on a visible pdf page.
     * @return whether the position is valid and the index of the page below the block.
     */
    private fun isSignatureBlockOnValidPosAndPageIndex(): Pair<Boolean, Int> {
        // Both rectangles are the visible parts in screen coordinates. A page partly scrolled out
        // of view therefore only accepts a block within its visible part. Example: block
        // (100,500,560,615) inside page (40,300,1040,1700) is valid.
        val blockRect = Rect()
        binding.cvSignatureBlock.getGlobalVisibleRect(blockRect)
        Timber.d("block: $blockRect")
        val layoutManager = binding.rvPdfPages.layoutManager
        val itemCount = adapter.itemCount
        var index = 0

        // The scan stops at the first item whose view type is TYPE_NEW_PAGE, so no item from there
        // on is ever matched.
        while (index < itemCount && adapter.getItemViewType(index) != TYPE_NEW_PAGE) {
            // Items that are not laid out have no view here and are skipped.
            val page = layoutManager?.findViewByPosition(index)
            if (page != null) {
                val pageBox = page.findViewById<ImageView>(R.id.ivPdf)
                val pageRect = Rect()
                pageBox?.getGlobalVisibleRect(pageRect)
                Timber.d("pageRect: $pageRect")
                if (pageRect.contains(blockRect)) {
                    return (true to index)
                }
            }
            index++
        }
        // With no containing page, the index 0 goes along with false.
        return (false to 0)
    }
}
