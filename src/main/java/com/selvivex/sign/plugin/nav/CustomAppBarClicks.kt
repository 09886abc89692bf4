package com.selvivex.sign.plugin.nav

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * Receives the [AppBarConfig.Icon] of a clicked custom app bar icon.
 */
val customAppBarClicksChannel: Channel<AppBarConfig.Icon> = Channel()


/**
 * Collects a flow of [customAppBarClicksChannel].
 *
 * ```
 * customAppBarClicks.onEach { (iconId, color) ->
 *
 * }.launchIn(lifecycleScope)
 * ```
 */
val customAppBarClicks: Flow<AppBarConfig.Icon> = customAppBarClicksChannel.receiveAsFlow()


/**
 * Channel for custom end icon clicks of the app bar.
 */
val customAppBarEndClicksChannel: Channel<Unit> = Channel()


/**
 * Collects a flow of [customAppBarEndClicksChannel].
 *
 * ```
 * customAppBarEndClicks.onEach {
 *
 * }.launchIn(lifecycleScope)
 * ```
 */
val customAppBarEndClicks: Flow<Unit> = customAppBarEndClicksChannel.receiveAsFlow()
