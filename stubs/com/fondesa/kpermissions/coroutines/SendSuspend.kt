/*
 * Stand-in for kpermissions-coroutines (com.fondesa.kpermissions.coroutines), which no registry
 * here serves: the one function the code calls, on the served kpermissions PermissionRequest.
 */
package com.fondesa.kpermissions.coroutines

import com.fondesa.kpermissions.PermissionStatus
import com.fondesa.kpermissions.request.PermissionRequest
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/** Sends the request and suspends until its result arrives. */
suspend fun PermissionRequest.sendSuspend(): List<PermissionStatus> =
    suspendCancellableCoroutine { cont ->
        val listener = object : PermissionRequest.Listener {
            override fun onPermissionsResult(result: List<PermissionStatus>) {
                removeListener(this)
                if (cont.isActive) cont.resume(result)
            }
        }
        cont.invokeOnCancellation { removeListener(listener) }
        addListener(listener)
        send()
    }
