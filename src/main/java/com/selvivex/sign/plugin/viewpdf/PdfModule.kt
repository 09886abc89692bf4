/*
 * Declares the Koin definitions for viewing, signing and sharing PDFs. `single` entries return one
 * instance to every requester, while `factory` entries build a new object on each request.
 * Parameterised factories take their values from the caller at resolution time, in declared order.
 */
package com.selvivex.sign.plugin.viewpdf

import android.graphics.Point
import com.shockwave.pdfium.PdfDocument
import com.shockwave.pdfium.PdfiumCore
import com.selvivex.sign.plugin.util.FileSharingManager
import com.selvivex.sign.plugin.viewpdf.base.PdfAdapter
import com.selvivex.sign.plugin.viewpdf.share.SharePdfDialogFragment
import com.selvivex.sign.plugin.viewpdf.share.WarningPdfNotSavedDialogFragment
import com.selvivex.sign.plugin.viewpdf.share.pdfsigned.HasUserSharedPdfManager
import com.selvivex.sign.plugin.viewpdf.sign.SignPdfViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val pdfModule = module {

    viewModel {
        SignPdfViewModel(
            signatureApi = get(),
            context = get(),
            vdaPluginProvider = get()
        )
    }

    single {
        // `get()` resolves the constructor argument from the Koin graph.
        PdfiumCore(get())
    }

    // Callers must pass a nullable PdfDocument and then a Point, in that order. Every adapter
    // receives the shared PdfiumCore above.
    factory { (pdfDocument: PdfDocument?, screenSize: Point) ->
        PdfAdapter(
            pdfiumCore = get(),
            pdfDocument = pdfDocument,
            realDisplaySize = screenSize
        )
    }

    factory {
        SharePdfDialogFragment()
    }
    // Both lambdas are supplied positionally by the caller, so their order at the call site
    // matters.
    factory { (firstAction: () -> Unit, secondAction: () -> Unit) ->
        WarningPdfNotSavedDialogFragment(firstAction, secondAction)
    }

    single {
        HasUserSharedPdfManager()
    }

    // Each request builds a separate FileSharingManager from the caller's params.
    factory { (params: FileSharingManager.FileSharingManagerParams) ->
        FileSharingManager(params)
    }
}
