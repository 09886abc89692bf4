/*
 * Backs the signature-check result screen with a controller: each Action becomes a Flow of
 * Mutations, and the reducer folds each Mutation into an immutable State. LoadData drives the
 * Result through LOADING or RETRY to whatever the API returns. The three scroll actions record the
 * scroll position and recompute whether the scroll hint shows. The hint depends on both scroll
 * flags and on the current Result carrying a response.
 */
package com.selvivex.sign.plugin.result

import android.net.Uri
import androidx.lifecycle.viewModelScope
import at.florianschuster.control.Controller
import at.florianschuster.control.ControllerLog
import at.florianschuster.control.createController
import com.selvivex.sign.plugin.R
import com.selvivex.sign.plugin.api.CheckSignatureApi
import com.selvivex.sign.plugin.baseui.ControllerViewModel
import com.selvivex.sign.plugin.result.model.VerifyDocumentResponse
import com.selvivex.sign.plugin.util.StringOrResInt
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import timber.log.Timber

/**
 * The dispatcher is injectable so the API call can run somewhere other than Dispatchers.Default,
 * and initialState lets a screen start from a state other than LOADING.
 */
internal class CheckSignatureResultViewModel(
    initialState: State = State(),
    controllerDispatcher: CoroutineDispatcher = Dispatchers.Default,
    checkSignatureApi: CheckSignatureApi
) : ControllerViewModel<CheckSignatureResultViewModel.Action, CheckSignatureResultViewModel.State>() {

    /**
     * The controller is bound to viewModelScope, so its action loop and any running verifyDocument
     * call end when the ViewModel is cleared.
     */
    override val controller: Controller<Action, State> = viewModelScope.createController(
        initialState = initialState,
        mutator = { action ->
            when (action) {
                is Action.LoadData -> flow<Mutation> {
                    // Starts from the Result already held, so a repeated LoadData without
                    // forceLoading re-emits it instead of calling the API again. For example, with
                    // SUCCESS already held, LoadData(uri) just emits SUCCESS once more.
                    var result: Result = currentState.result

                    // The default State starts as LOADING, so the first LoadData always fetches,
                    // and forceLoading fetches whatever the current Result is.
                    if (result is Result.LOADING || action.forceLoading) {
                        // An unforced fetch from LOADING emits nothing here, since the screen
                        // already shows LOADING. A forced fetch from ERROR shows RETRY, and from
                        // any other Result it shows LOADING.
                        if (action.forceLoading)
                            if (result is Result.ERROR)
                                emit(Mutation.SetResult(Result.RETRY))
                            else emit(Mutation.SetResult(Result.LOADING))

                        // This runs on controllerDispatcher because of flowOn below, so the
                        // request stays off the scope's own dispatcher.
                        result = checkSignatureApi.verifyDocument(action.pdfUri)
                    }

                    // Emitted in every branch, either the fresh API result or the unchanged
                    // current one. A forced load from ERROR therefore yields two SetResult
                    // mutations: RETRY, then the API result.
                    emit(Mutation.SetResult(result))
                }.flowOn(controllerDispatcher)
                is Action.SetScrollViewOnTop -> flow {
                    emit(Mutation.SetScrollViewOnTop(action.scrollViewOnTop))
                    // The hint is computed from action.scrollViewOnTop rather than currentState,
                    // so it does not depend on whether the mutation above has been reduced yet.
                    emit(
                        setShowScrollHint(
                            scrollViewOnTop = action.scrollViewOnTop,
                            result = currentState.result,
                            canScrollDown = currentState.canScrollDown,
                        )
                    )
                }
                is Action.SetCanScrollDown -> flow {
                    emit(Mutation.SetCanScrollDown(action.canScrollDown))
                    // As with scroll position, the incoming canScrollDown is passed directly
                    // instead of being read back from state.
                    emit(
                        setShowScrollHint(
                            scrollViewOnTop = currentState.scrollViewOnTop,
                            result = currentState.result,
                            canScrollDown = action.canScrollDown
                        )
                    )
                }
                is Action.CheckShowScrollHint -> flow {
                    // Recomputes the hint from state alone, which is useful after the Result
                    // changes without any scroll event.
                    emit(
                        setShowScrollHint(
                            scrollViewOnTop = currentState.scrollViewOnTop,
                            result = currentState.result,
                            canScrollDown = currentState.canScrollDown,
                        )
                    )
                }
            }
        },
        reducer = { mutation, previousState ->
            when (mutation) {
                is Mutation.SetResult -> previousState.copy(result = mutation.result)
                is Mutation.SetScrollViewOnTop -> previousState.copy(scrollViewOnTop = mutation.scrollViewOnTop)
                is Mutation.SetCanScrollDown -> previousState.copy(canScrollDown = mutation.canScrollDown)
                is Mutation.SetShowScrollHint -> previousState.copy(showScrollHint = mutation.showScrollHint)
            }
        },
        // control 1.0 drops an action dispatched before its loop listens; on the scope's own
        // (main, immediate) dispatcher the loop listens as soon as the controller starts
        controllerLog = ControllerLog.Custom { Timber.d(it) }
    )

    /**
     * Returns true only when all three conditions hold. With LOADING or RETRY,
     * verifyDocumentResponse is null, so the hint stays hidden even at the top of a scrollable
     * view.
     */
    private fun setShowScrollHint(
        scrollViewOnTop: Boolean,
        result: Result?,
        canScrollDown: Boolean
    ): Mutation.SetShowScrollHint =
        Mutation.SetShowScrollHint(
            showScrollHint = scrollViewOnTop && canScrollDown && result?.verifyDocumentResponse != null
        )


    /**
     * Each outcome fixes its own color, text and startPosition/endPosition pair. No subtype
     * overrides animation, so all of them use R.raw.loader, and LOADING and RETRY keep color 0.
     */
    sealed class Result(
        val color: Int = 0,
        open val title: StringOrResInt = StringOrResInt.ResInt(),
        open val description: StringOrResInt = StringOrResInt.ResInt(),
        val animation: Int = R.raw.loader,
        val startPosition: Int,
        val endPosition: Int,
        open val verifyDocumentResponse: VerifyDocumentResponse? = null
    ) {

        // Builds a new cold flow on every access that emits the response once, or completes empty
        // when there is none.
        val verifyDocumentResponseFlow: Flow<VerifyDocumentResponse>
            get() = flow {
                verifyDocumentResponse?.let { emit(it) }
            }

        data class SUCCESS(
            override val verifyDocumentResponse: VerifyDocumentResponse?,
            override val title: StringOrResInt,
            override val description: StringOrResInt
        ) : Result(
            color = R.color.ps_signature_result_success,
            title = title,
            description = description,
            startPosition = 31,
            endPosition = 46,
            verifyDocumentResponse = verifyDocumentResponse
        )

        // The title is fixed for this subtype; only the description can be replaced.
        data class WARNING(
            override val verifyDocumentResponse: VerifyDocumentResponse?,
            override val description: StringOrResInt = StringOrResInt.ResInt(R.string.check_signature_result_tvResultDescription_warning)
        ) : Result(
            color = R.color.ps_signature_result_warning,
            title = StringOrResInt.ResInt(R.string.check_signature_result_warning),
            description = description,
            startPosition = 65,
            endPosition = 77,
            verifyDocumentResponse = verifyDocumentResponse
        )

        // Every parameter has a default, so ERROR() alone gives the standard error title and
        // description without a response.
        data class ERROR(
            override val verifyDocumentResponse: VerifyDocumentResponse? = null,
            override val title: StringOrResInt = StringOrResInt.ResInt(R.string.check_signature_result_tvResultTitle_error),
            override val description: StringOrResInt = StringOrResInt.ResInt(R.string.check_signature_result_tvResultDescription_error),
        ) : Result(
            color = R.color.ps_signature_result_error,
            title = title,
            description = description,
            startPosition = 50,
            endPosition = 63,
            verifyDocumentResponse = verifyDocumentResponse
        )

        // LOADING and RETRY are singletons with no text or response, so `is` checks on them match
        // by identity.
        object LOADING : Result(
            startPosition = 0,
            endPosition = 29,
        )

        object RETRY : Result(
            startPosition = 78,
            endPosition = 93
        )

    }

    /**
     * The defaults describe a screen that is loading, scrolled to the top and showing no hint.
     */
    data class State(
        val result: Result = Result.LOADING,
        val scrollViewOnTop: Boolean = true,
        val showScrollHint: Boolean = false,
        val canScrollDown: Boolean = false
    )

    sealed class Action {
        /**
         * forceLoading makes the fetch happen even when a Result other than LOADING is already
         * held.
         */
        data class LoadData(val pdfUri: Uri, val forceLoading: Boolean = false) : Action()
        data class SetScrollViewOnTop(val scrollViewOnTop: Boolean) : Action()
        data class SetCanScrollDown(val canScrollDown: Boolean) : Action()
        object CheckShowScrollHint : Action()
    }

    /**
     * Each mutation replaces exactly one State field through copy in the reducer.
     */
    sealed class Mutation {
        data class SetResult(val result: Result) : Mutation()
        data class SetScrollViewOnTop(val scrollViewOnTop: Boolean) : Mutation()
        data class SetCanScrollDown(val canScrollDown: Boolean) : Mutation()
        data class SetShowScrollHint(val showScrollHint: Boolean) : Mutation()
    }


}
