/*
 * Holds the latest Uri, or null after clear, and replays it to each new collector of uriFlow.
 */
package com.selvivex.sign.plugin.selectpdf

import android.net.Uri
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.Flow

class InitialUriProvider {

    /**
     * A replay of one with DROP_OLDEST lets tryEmit succeed without suspending, replacing the held
     * value.
     */
    private val uriChannel = MutableSharedFlow<Uri?>(replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val uriFlow: Flow<Uri?> = uriChannel

    fun provide(uri: Uri) {
        uriChannel.tryEmit(uri)
    }

    fun clear() {
        uriChannel.tryEmit(null)
    }

}
