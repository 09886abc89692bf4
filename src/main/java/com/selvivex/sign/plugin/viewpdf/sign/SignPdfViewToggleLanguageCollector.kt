/*
 * Collector that forwards a ToggleSignatureLanguage action downstream for every Unit emitted
 * upstream, so each event toggles the language once.
 */
package com.selvivex.sign.plugin.viewpdf.sign

import kotlinx.coroutines.flow.FlowCollector

internal class SignPdfViewToggleLanguageCollector(
    private val downstream: FlowCollector<SignPdfViewModel.Action.ToggleSignatureLanguage>,
    private val outer: SignPdfViewToggleLanguageFlow
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        downstream.emit(SignPdfViewModel.Action.ToggleSignatureLanguage)
    }
}
