/*
 * Holds text either as a literal or as a string resource id, with the latter defaulting to
 * R.string.empty.
 */
package com.selvivex.sign.plugin.util

import androidx.annotation.StringRes

import com.selvivex.sign.plugin.R

sealed class StringOrResInt {
    /**
     * Inside this class, String refers to this subclass, so the field must use kotlin.String.
     */
    class String(val text: kotlin.String) : StringOrResInt()
    class ResInt(@StringRes val textResInt: Int = DEFAULT_RES_INT) : StringOrResInt() {
        companion object {
            @StringRes val DEFAULT_RES_INT = R.string.empty
        }
    }
}
