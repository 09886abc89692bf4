/*
 * Keeps only the latest VdaCompPlugin passed to provide in a conflated channel; reading plugin
 * before any provide call throws, so provide must come first.
 */
package com.selvivex.sign.plugin.util

import at.prilara.vda.VdaCompPlugin
import kotlinx.coroutines.channels.ConflatedBroadcastChannel

class VdaPluginProvider {

    private val pluginChannel = ConflatedBroadcastChannel<VdaCompPlugin>()
    fun provide(plugin: VdaCompPlugin) {
        pluginChannel.trySend(plugin)
    }
    val plugin: VdaCompPlugin
        get() = pluginChannel.value
}
