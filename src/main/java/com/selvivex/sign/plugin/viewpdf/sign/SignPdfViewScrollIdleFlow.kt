/*
 * Wraps an Int flow so each collection feeds the upstream values to a new
 * SignPdfViewScrollIdleCollector wrapping the downstream collector.
 */
package com.selvivex.sign.plugin.viewpdf.sign

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SignPdfViewScrollIdleFlow(private val upstream: Flow<Int>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(SignPdfViewScrollIdleCollector(collector, this))
    }
}
