package com.selvivex.sign.plugin.baseui

import androidx.lifecycle.ViewModel
import at.florianschuster.control.Controller

/**
 * A [ViewModel] holding a [Controller]; actions go in through [dispatch], [currentState] is the
 * controller's latest state.
 */
abstract class ControllerViewModel<A, S> : ViewModel() {
    abstract val controller: Controller<A, S>

    fun dispatch(action: A) = controller.dispatch(action)

    val currentState: S
        get() = controller.state.value
}
