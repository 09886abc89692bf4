package com.selvivex.sign.plugin.core

import android.app.Activity
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * Ends the plugin's workflow: the activity finishes and the outcome goes to [workFlow], which
 * PdfSignPlugin hands on to the caller.
 */
class WorkflowManager {
    private val workFlowChannel = Channel<Result<Unit>>(Channel.BUFFERED)
    val workFlow: Flow<Result<Unit>> = workFlowChannel.receiveAsFlow()

    fun closePlugin(activity: Activity) {
        activity.finish()
        workFlowChannel.trySend(Result.success(Unit))
    }
}
