package selmedor.flowbinding.common

import kotlinx.coroutines.channels.SendChannel

/**
 * Offers [element] unless the channel is closed; true when it was taken.
 */
fun <E> SendChannel<E>.safeOffer(element: E): Boolean =
    !isClosedForSend && trySend(element).isSuccess
