/*
 * Points Koin lookups of implementers at signKoinContext, not the global context.
 */
package com.selvivex.sign.plugin.koin

import org.koin.core.Koin
import org.koin.core.component.KoinComponent

interface SignKoinComponent : KoinComponent {
    override fun getKoin(): Koin = signKoinContext.get()
}
