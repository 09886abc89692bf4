/*
 * Filtering collector used by SignPdfViewScrollIdleFlow: each upstream scroll state reaches the
 * downstream collector only when it equals RecyclerView.SCROLL_STATE_IDLE.
 */
package com.selvivex.sign.plugin.viewpdf.sign

import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.flow.FlowCollector

internal class SignPdfViewScrollIdleCollector(
    private val downstream: FlowCollector<Int>,
    private val outer: SignPdfViewScrollIdleFlow
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Nonzero values end here without emitting anything downstream.
        if (value == RecyclerView.SCROLL_STATE_IDLE) {
            downstream.emit(value)
        }
    }
}
