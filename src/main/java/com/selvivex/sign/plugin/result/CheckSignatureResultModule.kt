/*
 * Registers Koin bindings for the signature-check result screen: one ViewModel whose API comes
 * from get(), and adapters created anew per request.
 */
package com.selvivex.sign.plugin.result

import com.selvivex.sign.plugin.result.detail.SignatureDetailAdapter
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val checkSignatureResultModule = module {
    viewModel { CheckSignatureResultViewModel(checkSignatureApi = get()) }
    factory { SignaturesAdapter() }
    factory { SignatureDetailAdapter() }
}
