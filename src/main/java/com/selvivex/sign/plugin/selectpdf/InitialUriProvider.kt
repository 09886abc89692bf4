package com.selvivex.sign.plugin.selectpdf

import android.net.Uri
import kotlinx.coroutines.channels.ConflatedBroadcastChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow

class InitialUriProvider {

    /**
     * Conflated, so collectors get only the latest value, including a cleared null.
     */
    private val uriChannel = ConflatedBroadcastChannel<Uri?>()
    val uriFlow: Flow<Uri?> = uriChannel.asFlow()

    fun provide(uri: Uri) {
        uriChannel.offer(uri)
    }

    fun clear() {
        uriChannel.offer(null)
    }

}
