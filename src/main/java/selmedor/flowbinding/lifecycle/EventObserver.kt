/*
 * Passes each event of an observed lifecycle into a coroutine producer scope, so a channel-based
 * flow can emit it.
 */
package selmedor.flowbinding.lifecycle

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent

import kotlinx.coroutines.channels.ProducerScope

import selmedor.flowbinding.common.safeOffer

internal class EventObserver(
    private val scope: ProducerScope<Lifecycle.Event>
) : LifecycleObserver {
    /**
     * ON_ANY makes the lifecycle call onEvent for every event it dispatches.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_ANY)
    fun onEvent(owner: LifecycleOwner, event: Lifecycle.Event) {
        scope.safeOffer(event)
    }
}
