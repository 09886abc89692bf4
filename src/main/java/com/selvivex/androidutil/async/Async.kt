package com.selvivex.androidutil.async

/**
 * The state of an asynchronous result: not started, running, done with an element or failed.
 */
sealed class Async<out T> {
    object Uninitialized : Async<Nothing>()
    object Loading : Async<Nothing>()
    data class Success<out T>(val element: T) : Async<T>()
    data class Error(val error: Throwable) : Async<Nothing>()

    companion object {
        fun <T> success(element: T): Async<T> = Success(element)
        fun <T> error(error: Throwable): Async<T> = Error(error)
    }
}
