/*
 * Stand-in for two operators of the control library (at.florianschuster.control) that the served
 * control-core 1.0.0 no longer has: Flow.bind and Flow.distinctMap. Written from their callers.
 */
package at.florianschuster.control

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach

/** Hands each value to [to] and passes it on. */
fun <T> Flow<T>.bind(to: suspend (T) -> Unit): Flow<T> = onEach(to)

/**
 * Maps each value and emits the result only when it differs from the one before. The mapper is a
 * plain function, so that a property reference (State::field, as the sign screen passes) fits.
 */
fun <T, R> Flow<T>.distinctMap(mapper: (T) -> R): Flow<R> = map { mapper(it) }.distinctUntilChanged()
