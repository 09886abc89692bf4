package com.selvivex.sign.plugin.viewpdf.sign

import kotlinx.coroutines.flow.FlowCollector

internal class SignPdfViewScrollIdleCollector(
    private val downstream: FlowCollector<Int>,
    private val outer: SignPdfViewScrollIdleFlow
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Nonzero values end here without emitting anything downstream.
        if (value == 0) {
            downstream.emit(value)
        }
    }
}
