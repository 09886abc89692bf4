/*
 * Maps a Unit flow into ToggleSignatureLanguage actions; each collect call collects the upstream
 * through a new toggle-language collector around the given collector.
 */
package com.selvivex.sign.plugin.viewpdf.sign

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SignPdfViewToggleLanguageFlow(
    private val upstream: Flow<Unit>
) : Flow<SignPdfViewModel.Action.ToggleSignatureLanguage> {
    override suspend fun collect(collector: FlowCollector<SignPdfViewModel.Action.ToggleSignatureLanguage>) {
        upstream.collect(SignPdfViewToggleLanguageCollector(collector, this))
    }
}
