/*
 * Sentinel ids marking that the bottom button has no text or icon.
 */
package com.selvivex.sign.plugin.viewpdf.base

const val NO_BUTTON_TEXT = -1
const val NO_BUTTON_ICON = -1
