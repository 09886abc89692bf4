package selmedor.flowbinding.lifecycle

import androidx.lifecycle.Lifecycle

import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.conflate

import selmedor.flowbinding.common.checkMainThread

/**
 * Create a [Flow] of [Lifecycle.Event] that emits values from the [Lifecycle]'s [LifecycleObserver].
 *
 * Note: Created flow keeps a strong reference to the [Lifecycle] object until the coroutine that
 * launched the flow collector is cancelled.
 */
public fun Lifecycle.events(): Flow<Lifecycle.Event> = channelFlow {
    // Checked before addObserver, because observers are added to the Lifecycle from the main
    // thread.
    checkMainThread()
    val observer = EventObserver(this)
    addObserver(observer)

    // Unregisters when collection ends, which drops the strong reference to this Lifecycle.
    awaitClose {
        removeObserver(observer)
    }
}.conflate()
