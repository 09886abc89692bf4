/*
 * Collector that forwards a ToggleSignatureVisibility action downstream for every Unit from
 * upstream; the Unit value itself is ignored.
 */
package com.selvivex.sign.plugin.viewpdf.sign

import kotlinx.coroutines.flow.FlowCollector

internal class SignPdfViewToggleVisibilityCollector(
    private val downstream: FlowCollector<SignPdfViewModel.Action.ToggleSignatureVisibility>,
    private val outer: SignPdfViewToggleVisibilityFlow
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        downstream.emit(SignPdfViewModel.Action.ToggleSignatureVisibility)
    }
}
