/*
 * Tracks a single result: copying a PDF stream into a file. CopyPdf first yields Loading, then
 * either a success holding the file's Uri or an error; each is wrapped in SetCopyResult, and the
 * reducer stores it in State. ResetPdf sets the result back to Uninitialized.
 */
package com.selvivex.sign.plugin.selectpdf

import android.net.Uri
import androidx.core.net.toUri
import androidx.lifecycle.viewModelScope
import at.florianschuster.control.Controller
import at.florianschuster.control.ControllerLog
import at.florianschuster.control.createController
import com.selvivex.androidutil.async.Async
import com.selvivex.sign.plugin.baseui.ControllerViewModel
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.zip
import timber.log.Timber

class SelectPdfViewModel : ControllerViewModel<SelectPdfViewModel.Action, SelectPdfViewModel.State>() {

    override val controller: Controller<Action, State> =
        viewModelScope.createController(initialState = State(), mutator = { action ->
            when (action) {
                is Action.ResetPdf -> flowOf(Mutation.SetCopyResult(Async.Uninitialized))
                is Action.CopyPdf -> {
                    // Because of the flowOn below, this builder, including the blocking copy, runs
                    // on Dispatchers.Default rather than the main thread.
                    flow {
                        // Loading reaches State before the copy starts, so observers can show
                        // progress.
                        emit(Async.Loading)
                        // the result is emitted no earlier than 300 ms after start
                        flowOf(1)
                            .onStart { delay(300) }
                            .zip(flowOf(copyToInternalFile(action.pdfUriInputStream, action.output))) { _, uri -> Async.success(uri) }
                            .let { emitAll(it) }
                    }.catch { error -> emit(Async.error(error)) }.map { asyncUri ->
                        Mutation.SetCopyResult(asyncUri)
                    }.flowOn(Dispatchers.Default)
                }
            }
        }, reducer = { mutation, state ->
            when (mutation) {
                is Mutation.SetCopyResult -> state.copy(copyResult = mutation.copyResult)
            }
        // control 1.0 drops an action dispatched before its loop listens, so the loop runs on the
        // scope's own (main, immediate) dispatcher, which listens as soon as the controller starts
        }, controllerLog = ControllerLog.Custom { Timber.i(it) })

    /**
     * The default is Uninitialized, so a fresh screen shows neither progress nor a result.
     */
    data class State(val copyResult: Async<Uri> = Async.Uninitialized)

    sealed class Mutation {
        data class SetCopyResult(val copyResult: Async<Uri>) : Mutation()
    }

    sealed class Action {
        object ResetPdf : Action()
        /**
         * The copy consumes and closes pdfUriInputStream, so every CopyPdf needs a new stream.
         */
        data class CopyPdf(val pdfUriInputStream: InputStream, val output: File) : Action()
    }

    /**
     * Runs inside the flow, so an exception from opening or writing the output reaches the catch
     * above and becomes an error result.
     */
    private fun copyToInternalFile(input: InputStream, output: File): Uri {
        // The nested use blocks close both streams even when the copy throws, and FileOutputStream
        // replaces any existing contents of output.
        input.use { FileOutputStream(output).use { fos -> input.copyTo(fos) } }
        return output.toUri()
    }

}
