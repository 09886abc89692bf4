/*
 * Converts between dp and pixels using the system display density; pxToDp truncates toward zero.
 */
package com.selvivex.sign.plugin.util

import android.content.res.Resources

fun dpToPx(dp: Int): Float = dp * Resources.getSystem().displayMetrics.density

fun pxToDp(px: Int): Int = (px / Resources.getSystem().displayMetrics.density).toInt()
