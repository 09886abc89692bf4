/*
 * Maps a Unit flow to SetHint actions through the reset-hint collector; each collection of this
 * flow starts a fresh upstream collection.
 */
package com.selvivex.sign.plugin.viewpdf.sign

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SignPdfViewResetHintFlow(
    private val upstream: Flow<Unit>
) : Flow<SignPdfViewModel.Action.SetHint> {
    override suspend fun collect(collector: FlowCollector<SignPdfViewModel.Action.SetHint>) {
        upstream.collect(SignPdfViewResetHintCollector(collector, this))
    }
}
