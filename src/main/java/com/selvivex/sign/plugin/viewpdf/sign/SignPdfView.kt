package com.selvivex.sign.plugin.viewpdf.sign

/**
 * A4 width in points. Dividing page pixels by it gives px per point.
 */
private const val A4_WIDTH = 595f

private const val BLOCK_WIDTH = 230f

private const val DEFAULT_BLOCK_POS_X = 0

private const val DEFAULT_BLOCK_POS_Y = 0
