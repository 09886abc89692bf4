/*
 * Shows a snackbar with a string resource, anchored on this view, with a short duration by
 * default.
 */
package com.selvivex.sign.plugin.util

import android.view.View

import androidx.annotation.StringRes

import com.google.android.material.snackbar.Snackbar

fun View.showSnackbar(
    @StringRes messageRes: Int,
    duration: Int = Snackbar.LENGTH_SHORT,
) {
    Snackbar
        .make(this, messageRes, duration)
        .show()
}
