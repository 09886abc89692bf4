package selmedor.flowbinding.android.view

import android.view.View
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.conflate
import selmedor.flowbinding.common.checkMainThread
import selmedor.flowbinding.common.safeOffer

/**
 * Create a [Flow] of clicks on the [View]; the click listener is removed when collection ends.
 */
fun View.clicks(): Flow<Unit> = callbackFlow {
    checkMainThread()
    setOnClickListener { safeOffer(Unit) }
    awaitClose { setOnClickListener(null) }
}.conflate()
