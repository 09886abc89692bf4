/*
 * Maps a Unit flow into ToggleSignatureVisibility actions; each collect call collects the upstream
 * through a new toggle-visibility collector wrapping the given collector.
 */
package com.selvivex.sign.plugin.viewpdf.sign

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SignPdfViewToggleVisibilityFlow(
    private val upstream: Flow<Unit>
) : Flow<SignPdfViewModel.Action.ToggleSignatureVisibility> {
    override suspend fun collect(collector: FlowCollector<SignPdfViewModel.Action.ToggleSignatureVisibility>) {
        upstream.collect(SignPdfViewToggleVisibilityCollector(collector, this))
    }
}
