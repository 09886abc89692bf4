/*
 * Collector that turns each Unit from upstream into a SetHint action with Hint.NONE, clearing the
 * hint once per upstream event.
 */
package com.selvivex.sign.plugin.viewpdf.sign

import kotlinx.coroutines.flow.FlowCollector

internal class SignPdfViewResetHintCollector(
    private val downstream: FlowCollector<SignPdfViewModel.Action.SetHint>,
    private val outer: SignPdfViewResetHintFlow
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        downstream.emit(SignPdfViewModel.Action.SetHint(SignPdfViewModel.Hint.NONE))
    }
}
