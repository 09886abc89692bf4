/*
 * A Timber tree that passes only throwables logged at ERROR or ASSERT to a callback and drops all
 * messages.
 */
package com.selvivex.sign.plugin.util

import android.util.Log

import timber.log.Timber

class IonicTree(val callback: (Throwable) -> Unit) : Timber.Tree() {

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        if ((priority == Log.ERROR || priority == Log.ASSERT) && t != null) {
            callback(t)
        }
    }
}
