/*
 * Holds the signing screen's state in a control Controller. Each action becomes a flow of
 * mutations, and the reducer copies State with one changed field per mutation. Status checks and
 * signing suspend on SignatureApi callbacks and run on controllerDispatcher; all other actions
 * emit at once. Hint supplies text and colours for the overlay bar.
 */
package com.selvivex.sign.plugin.viewpdf.sign

import android.content.Context
import android.graphics.Point
import android.net.Uri
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.lifecycle.viewModelScope
import at.telrozo.signaturelibrary.Activity.SignatureApi
import at.florianschuster.control.Controller
import at.florianschuster.control.ControllerLog
import at.florianschuster.control.createController
import at.prilara.common.exception.detail.UserCancellationException
import com.selvivex.sign.plugin.R
import com.selvivex.sign.plugin.baseui.ControllerViewModel
import com.selvivex.sign.plugin.util.VdaPluginProvider
import java.io.File
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import timber.log.Timber

/**
 * Marker for a hint without a text resource.
 */
private const val NO_VALUE = -1

class SignPdfViewModel constructor(
    val signatureApi: SignatureApi,
    val context: Context,
    val vdaPluginProvider: VdaPluginProvider,
    controllerDispatcher: CoroutineDispatcher = Dispatchers.Default,
    initialState: SignPdfViewModel.State = SignPdfViewModel.State(),
) : ControllerViewModel<SignPdfViewModel.Action, SignPdfViewModel.State>() {

    /**
     * Created in viewModelScope, so the controller lives as long as the view model.
     */
    override val controller: Controller<Action, State> = viewModelScope.createController(
        initialState = initialState,
        mutator = { action ->
            when (action) {
                is Action.ToggleSignatureVisibility -> flow {
                    emit(Mutation.SetSignatureVisibility(!currentState.isSignatureVisible))
                }
                is Action.ToggleSignatureLanguage -> flow {
                    // Switches GERMAN to ENGLISH; any other language switches to GERMAN.
                    emit(
                        Mutation.SetSignatureLanguage(
                            if (currentState.signatureLanguage == SignatureApi.Language.GERMAN) {
                                SignatureApi.Language.ENGLISH
                            } else {
                                SignatureApi.Language.GERMAN
                            }
                        )
                    )
                }
                is Action.CheckIfPdfIsSigned -> flow<Mutation> {
                    // Runs on controllerDispatcher, and any failure arrives here as LOCKED.
                    val fileStatus = checkFileStatus(action.pdfUri)
                    emit(Mutation.SetPdfFileStatus(fileStatus))
                }.flowOn(controllerDispatcher)
                is Action.AddNewPage -> flow {
                    // An AddNewPage request is dropped unless the file is still OPEN.
                    if (currentState.pdfFileStatus == SignatureApi.FileStatus.OPEN) {
                        emit(Mutation.SetAddNewPage(action.addNewPage))
                    }
                }
                is Action.SignPdf -> flow<Mutation> {
                    if (currentState.isSigning) return@flow // ignore while a signing is already running
                    // isSigning brackets the call, so the view shows its loading state until the
                    // result is stored. The result stays in state until the next signing replaces
                    // it.
                    emit(Mutation.SetIsSigning(true))
                    val signingResult = signPdf(action)
                    emit(Mutation.SetIsSigning(false))
                    emit(Mutation.SetSigningResult(signingResult))
                }.flowOn(controllerDispatcher)
                is Action.SetHint -> flow {
                    emit(Mutation.SetHint(action.hint))
                }
                is Action.SetPageTooSmall -> flow {
                    // Visibility is set to the opposite of the flag, so a too-small page hides the
                    // block and a fitting one shows it.
                    emit(Mutation.SetSignatureVisibility(!action.tooSmall))
                    emit(Mutation.SetPageTooSmall(action.tooSmall))
                }
            }
        },
        reducer = { mutation, previousState ->
            when (mutation) {
                is Mutation.SetSignatureVisibility -> previousState.copy(
                    isSignatureVisible = mutation.isVisible
                )
                is Mutation.SetSignatureLanguage -> previousState.copy(
                    signatureLanguage = mutation.language
                )
                is Mutation.SetAddNewPage -> previousState.copy(addNewPage = mutation.addNewPage)
                is Mutation.SetPdfFileStatus -> previousState.copy(pdfFileStatus = mutation.pdfFileStatus)
                is Mutation.SetIsSigning -> previousState.copy(isSigning = mutation.isSigning)
                is Mutation.SetSigningResult -> previousState.copy(signingResult = mutation.signingResult)
                is Mutation.SetHint -> previousState.copy(hint = mutation.hint)
                is Mutation.SetPageTooSmall -> previousState.copy(pageTooSmall = mutation.tooSmall)
            }
        },
        // control 1.0 drops an action dispatched before its loop listens; on the scope's own
        // (main, immediate) dispatcher the loop listens as soon as the controller starts
        controllerLog = ControllerLog.Custom { Timber.d(it) },
    )

    sealed class Action {
        object ToggleSignatureVisibility : Action()
        object ToggleSignatureLanguage : Action()
        data class CheckIfPdfIsSigned(val pdfUri: Uri) : Action()
        data class AddNewPage(val addNewPage: Boolean) : Action()
        // pageIndex is passed on as given. The fragment sends a page counted from 1 for a visible
        // block and 0 for an invisible one.
        data class SignPdf(
            val pdfUri: Uri,
            val pageIndex: Int = 1,
            val blockPos: Point = Point(0, 0),
            val outputFile: File,
        ) : Action()
        data class SetHint(val hint: Hint) : Action()
        data class SetPageTooSmall(val tooSmall: Boolean) : Action()
    }

    sealed class Mutation {
        data class SetSignatureVisibility(val isVisible: Boolean) : Mutation()
        data class SetSignatureLanguage(val language: SignatureApi.Language) : Mutation()
        data class SetPdfFileStatus(val pdfFileStatus: SignatureApi.FileStatus) : Mutation()
        data class SetAddNewPage(val addNewPage: Boolean) : Mutation()
        data class SetIsSigning(val isSigning: Boolean) : Mutation()
        data class SetSigningResult(val signingResult: SigningResult?) : Mutation()
        data class SetHint(val hint: Hint) : Mutation()
        data class SetPageTooSmall(val tooSmall: Boolean) : Mutation()
    }

    /**
     * Defaults: visible block, German template, OPEN file, no signing running, and the positioning
     * hint showing.
     */
    data class State(
        val isSignatureVisible: Boolean = true,
        val signatureLanguage: SignatureApi.Language = SignatureApi.Language.GERMAN,
        val isPositioningHintVisible: Boolean = true,
        val pdfFileStatus: SignatureApi.FileStatus = SignatureApi.FileStatus.OPEN,
        val addNewPage: Boolean = false,
        val isSigning: Boolean = false,
        val signingResult: SigningResult? = null,
        val hint: Hint = Hint.POSITIONING,
        val pageTooSmall: Boolean = false,
    )

    /**
     * Text, colours and background for the overlay hint. NONE keeps text NO_VALUE, which is not a string
     * resource, together with the default blue-on-overlay colours.
     */
    enum class Hint(
        @StringRes
        val text: Int = NO_VALUE,
        @ColorRes
        val textColor: Int = R.color.ps_main_blue,
        @ColorRes
        val bgColor: Int = R.color.ps_pdf_view_overlay,
    ) {
        /**
         * Only INVALID_POSITION changes the colours, to white text on a light-red background; the
         * others keep the defaults.
         */
        POSITIONING(
            text = R.string.pdf_view_help,
        ),
        INVALID_POSITION(
            text = R.string.signature_block_invalid_position,
            textColor = R.color.ps_white,
            bgColor = R.color.ps_warning_light_red,
        ),
        BLOCK_IS_INVISIBLE(
            text = R.string.base_pdf_view_tvPositioningHint_block_invisible,
        ),
        PAGE_TOO_SMALL(
            text = R.string.base_pdf_view_tvPositioningHint_page_too_small,
        ),
        NONE,
    }

    /**
     * Suspends until the callback reports an outcome. Success wraps the status, a cancel keeps its
     * message, and an error becomes Cancelled or Error. Visibility and language are read from the
     * current state, and the size is always SMALL.
     */
    suspend fun signPdf(action: Action.SignPdf): SigningResult = suspendCancellableCoroutine { cont ->
        val callback = object : SignatureApi.Callback<SignatureApi.SignatureStatus> {
            override fun onSuccess(result: SignatureApi.SignatureStatus?) {
                Timber.d("onSuccess: $result")
                cont.resume(SigningResult.Success(result))
            }

            override fun onCanceled(message: String?) {
                Timber.e("onCanceled: $message")
                cont.resume(SigningResult.Cancelled(message))
            }

            override fun onError(error: Throwable?) {
                Timber.e(error, "onError")
                // A cancellation by the user arrives wrapped by the signing steps it ended; it
                // becomes Cancelled rather than Error.
                if (generateSequence(error, Throwable::cause).any { it is UserCancellationException }) {
                    cont.resume(SigningResult.Cancelled("Canceled"))
                } else {
                    cont.resume(SigningResult.Error(error))
                }
            }
        }

        Timber.d("Start signing now")
        signatureApi.signPdf(
            context,
            action.pdfUri,
            action.outputFile,
            currentState.isSignatureVisible,
            action.pageIndex,
            action.blockPos,
            currentState.signatureLanguage,
            SignatureApi.Size.SMALL,
            callback,
            vdaPluginProvider.plugin,
        )
    }

    /**
     * Suspends until the status callback fires. Cancel and error both resume with LOCKED, so the
     * view shows its locked dialog in those cases.
     */
    suspend fun checkFileStatus(pdfUri: Uri): SignatureApi.FileStatus {
        return suspendCancellableCoroutine { cont ->
            val callback = object : SignatureApi.Callback<SignatureApi.FileStatus> {

                override fun onCanceled(message: String?) {
                    Timber.e("onCanceled: $message")
                    cont.resume(SignatureApi.FileStatus.LOCKED)
                }

                override fun onError(error: Throwable?) {
                    Timber.e("onError: $error")
                    cont.resume(SignatureApi.FileStatus.LOCKED)
                }

                override fun onSuccess(status: SignatureApi.FileStatus?) {
                    Timber.d("onSuccess: $status")
                    // A missing status is treated as LOCKED, like an error.
                    cont.resume(status ?: SignatureApi.FileStatus.LOCKED)
                }
            }
            signatureApi.checkPdfStatus(context, pdfUri, callback)
        }
    }
}
