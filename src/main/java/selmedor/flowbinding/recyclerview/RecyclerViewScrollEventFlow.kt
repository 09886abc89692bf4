/*
 * Adapters that turn RecyclerView scroll callbacks into cold flows. Each collection registers its
 * own OnScrollListener, pushes callbacks through safeOffer and removes that listener when
 * collection ends. Both flows are conflated, so a slow collector sees only the latest value.
 */
package selmedor.flowbinding.recyclerview

import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.conflate
import selmedor.flowbinding.common.checkMainThread
import selmedor.flowbinding.common.safeOffer

/**
 * dx and dy are the scroll distances of one onScrolled callback, not running totals.
 */
data class RecyclerViewScrollEvent(val view: RecyclerView, val dx: Int, val dy: Int)

/**
 * Create a [Flow] of scroll events on the [RecyclerView].
 */
fun RecyclerView.scrollEvents(): Flow<RecyclerViewScrollEvent> = callbackFlow {
    /**
     * Collecting from any thread other than the main thread throws IllegalStateException before a
     * listener is added.
     */
    checkMainThread()
    val listener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            safeOffer(RecyclerViewScrollEvent(recyclerView, dx, dy))
        }
    }
    addOnScrollListener(listener)
    /**
     * awaitClose keeps the producer suspended until the collector is cancelled; only then is the
     * listener removed.
     */
    awaitClose { removeOnScrollListener(listener) }
}.conflate()

/**
 * Create a [Flow] of scroll state changes (RecyclerView.SCROLL_STATE_*) on the [RecyclerView].
 */
fun RecyclerView.scrollStateChanges(): Flow<Int> = callbackFlow {
    // The values are the RecyclerView SCROLL_STATE_* constants, delivered as each change is
    // reported.
    checkMainThread()
    val listener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            safeOffer(newState)
        }
    }
    addOnScrollListener(listener)
    awaitClose { removeOnScrollListener(listener) }
}.conflate()
