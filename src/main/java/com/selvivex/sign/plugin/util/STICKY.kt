/*
 * Two options, NONE and CENTER_HORIZONTAL, with no behaviour attached here.
 */
package com.selvivex.sign.plugin.util

enum class STICKY { NONE, CENTER_HORIZONTAL }
