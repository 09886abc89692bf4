package com.selvivex.sign.plugin.koin

import android.util.Log
import org.koin.core.Koin
import org.koin.core.KoinApplication
import org.koin.core.context.GlobalContext
import org.koin.core.context.KoinContext

val signKoinContext: KoinContext = object : KoinContext {
    private var _koin: Koin? = null

    // Throws IllegalStateException before register is called and after stop.
    override fun get(): Koin =
        _koin ?: error("KoinApplication has not been started")

    override fun getOrNull() = _koin

    override fun register(koinApplication: KoinApplication) {
        synchronized(this) {
            // Stops the current GlobalContext if it was started.
            if (GlobalContext.getOrNull() != null) {
                // A running GlobalContext is stopped first so the new application can be
                // registered there.
                GlobalContext.stop()
                Log.w("SignKoinContext", "Stopping GlobalContext to be able to restart KoinApplication")
            }
            GlobalContext.register(koinApplication)

            // We close the existing instance and keep track of the new one.
            _koin?.close()
            _koin = koinApplication.koin
        }
    }

    override fun stop() {
        synchronized(this) {
            // We close the existing instance.
            _koin?.close()
            _koin = null
        }
    }
}
