/*
 * A LinearLayoutManager whose vertical scrolling can be switched off at runtime through a mutable
 * flag.
 */
package com.selvivex.sign.plugin.util

import android.content.Context

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class CustomLinearLayoutManager : LinearLayoutManager {

    var canScrollVertically: Boolean = true

    constructor(
        context: Context,
        orientation: Int = RecyclerView.VERTICAL,
        reverseLayout: Boolean = false,
    ) : super(context, orientation, reverseLayout)

    override fun canScrollVertically(): Boolean {
        // The flag can only disable scrolling; it never enables vertical scrolling for a
        // horizontal layout.
        return canScrollVertically && super.canScrollVertically()
    }
}
