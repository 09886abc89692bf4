/*
 * Sets up and drives a PDF signing and signature-checking feature from a host, which receives
 * results through callbacks. init must run first: it plants the host's log tree, loads the date
 * and PDFBox resources, registers a fresh Koin application and subscribes to the workflow's
 * results. The signing and checking calls only start an activity, passing the optional document
 * URI as its data.
 */
package com.selvivex.sign.plugin

import android.content.Context
import android.content.Intent
import android.net.Uri

import at.florianschuster.control.bind

import com.jakewharton.threetenabp.AndroidThreeTen
import com.selvivex.sign.plugin.core.WorkflowManager
import com.selvivex.sign.plugin.koin.SignKoinComponent
import com.selvivex.sign.plugin.koin.signKoinContext
import com.selvivex.sign.plugin.util.IonicTree
import com.selvivex.sign.plugin.util.sharing.SharingManager
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.launchIn

import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.Koin
import org.koin.core.component.inject
import org.koin.core.logger.Level
import org.koin.dsl.koinApplication

import timber.log.Timber

class PdfSignPlugin(
    val context: Context
) : SignKoinComponent {

    /**
     * Koin's inject is lazy, so this lookup first runs inside init, after the module registration
     * there.
     */
    private val workflowManager: WorkflowManager by inject()
    private val debugTree = Timber.DebugTree()
    /**
     * Main dispatcher, so the host callbacks run on the UI thread.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Main)
    private var onSuccess: (() -> Unit)? = null
    private var onError: ((Throwable) -> Unit)? = null
    /**
     * Kept so that a repeated init cancels the earlier subscription instead of firing each
     * callback twice.
     */
    private var workFlowJob: Job? = null

    fun init(
        tree: IonicTree,
        onSuccess: () -> Unit,
        onError: (Throwable) -> Unit,
        packageName: String
    ) {
        SharingManager.setCurrentPackageName(packageName)
        this.onSuccess = onSuccess
        this.onError = onError

        // Skips planting a tree already in the forest, which would otherwise log every line twice
        // after a second init.
        if (!Timber.forest().contains(tree)) Timber.plant(tree)

        AndroidThreeTen.init(context)
        // the signature library draws its block with PDFBox's standard fonts, read from the assets
        PDFBoxResourceLoader.init(context)

        // On the first call getOrNull yields null and nothing is unloaded; on later calls the old
        // modules go before a new application is registered.
        signKoinContext.getOrNull()?.unloadModules(appModules)
        signKoinContext.register(
            koinApplication {
                androidContext(context)
                androidLogger(Level.INFO)
                modules(appModules)
            }
        )
        workFlowJob?.cancel()
        // A success result calls onSuccess and a failure passes its throwable to onError.
        workFlowJob = workflowManager.workFlow.bind { result ->
            if (result.isSuccess) {
                onSuccess()
            } else if (result.isFailure) {
                result.exceptionOrNull()?.let { onError(it) }
            }
        }.launchIn(coroutineScope)
    }

    fun signPDF(pdfUri: Uri? = null) {
        context.startActivity(
            Intent(context, SignActivity::class.java).apply {
                if (pdfUri != null) apply {
                    data = pdfUri
                    // Lets the started activity read the document behind the URI.
                    flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                }
            }
        )
    }

    /**
     * Works like signPDF but opens CheckActivity; with a null URI it starts with no data.
     */
    fun validatePDFSignature(pdfUri: Uri? = null) {
        context.startActivity(
            Intent(context, CheckActivity::class.java).apply {
                if (pdfUri != null) apply {
                    data = pdfUri
                    flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                }
            }
        )
    }
}
