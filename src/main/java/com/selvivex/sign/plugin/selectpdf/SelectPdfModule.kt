/*
 * Registers a Koin module whose viewModel factory creates SelectPdfViewModel.
 */
package com.selvivex.sign.plugin.selectpdf

import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val selectPdfModule = module {
    viewModel { SelectPdfViewModel() }
}
