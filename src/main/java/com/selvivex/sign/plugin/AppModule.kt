/*
 * Declares the Koin dependency graph: appModule registers one shared instance each of the two
 * signature APIs, the workflow manager and two providers, and appModules lists it with three other
 * modules so they can be loaded together.
 */
package com.selvivex.sign.plugin

import at.telrozo.signaturelibrary.Activity.SignatureApi
import at.telrozo.signaturelibrary.Activity.SignatureApiImpl
import com.selvivex.sign.plugin.api.CheckSignatureApi
import com.selvivex.sign.plugin.api.CheckSignatureApiImpl
import com.selvivex.sign.plugin.core.WorkflowManager
import com.selvivex.sign.plugin.result.checkSignatureResultModule
import com.selvivex.sign.plugin.selectpdf.InitialUriProvider
import com.selvivex.sign.plugin.selectpdf.selectPdfModule
import com.selvivex.sign.plugin.util.VdaPluginProvider
import com.selvivex.sign.plugin.viewpdf.pdfModule
import org.koin.dsl.module

val appModule = module {
    // Bound to the interface type, so injection sites ask for SignatureApi and get this single
    // implementation instance.
    single<SignatureApi> { SignatureApiImpl() }
    single<CheckSignatureApi> { CheckSignatureApiImpl() }
    single { WorkflowManager() }
    single { InitialUriProvider() }
    single { VdaPluginProvider() }
}

/**
 * Koin rejects conflicting definitions by default, so a type registered twice across these modules
 * fails at load.
 */
val appModules = listOf(
        appModule, selectPdfModule, pdfModule, checkSignatureResultModule
)
