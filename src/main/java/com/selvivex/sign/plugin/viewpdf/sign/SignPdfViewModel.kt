package com.selvivex.sign.plugin.viewpdf.sign

/**
 * Sentinel meaning that no value has been set.
 */
private const val NO_VALUE = -1
