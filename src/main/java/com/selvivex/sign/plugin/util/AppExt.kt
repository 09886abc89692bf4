/*
 * Helpers to run a block on the main thread after an optional delay, and to delete a file tree.
 */
package com.selvivex.sign.plugin.util

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

inline fun CoroutineScope.main(afterMillis: Long = 0, crossinline block: () -> Unit) {
    launch(Dispatchers.Main) {
        delay(afterMillis)
        block()
    }
}

fun File.deleteTempFiles(): Boolean {
    if (this.isDirectory) {
        this.listFiles().forEach {
           if (it.isDirectory) it.deleteTempFiles() else it.delete()
        }
    }
    // Children are deleted first because a non-empty directory cannot be deleted; only this final
    // delete decides the returned result.
    return this.delete()
}
