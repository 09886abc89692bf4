/*
 * Resolves a StringOrResInt to text: the String variant gives its text, the ResInt variant is
 * looked up in Resources unless it equals DEFAULT_RES_INT, which keeps fallbackText.
 */
package com.selvivex.sign.plugin.util

import android.content.res.Resources

fun Resources.getTextFromStringOrResInt(stringOrResInt: StringOrResInt, fallbackText: String = ""): String {
    var text = fallbackText
    when (stringOrResInt) {
        is StringOrResInt.String -> {
            text = stringOrResInt.text
        }
        is StringOrResInt.ResInt -> {
            if (stringOrResInt.textResInt != StringOrResInt.ResInt.DEFAULT_RES_INT) {
                text = getString(stringOrResInt.textResInt)
            }
        }
    }
    return text
}
