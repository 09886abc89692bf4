package selmedor.flowbinding.common

import android.os.Looper

/**
 * Views and lifecycles may only be observed from the main thread.
 */
fun checkMainThread() {
    check(Looper.myLooper() == Looper.getMainLooper()) {
        "Expected to be called on the main thread but was " + Thread.currentThread().name
    }
}
