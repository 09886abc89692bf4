/*
 * Returns a mutable property reference to the fragment's savedSignatureBlockPos.
 */
package com.selvivex.sign.plugin.viewpdf.sign

import kotlin.reflect.KMutableProperty0

private fun savedSignatureBlockPosRef(view: SignPdfView): KMutableProperty0<Pair<Int, Int>?> =
    view::savedSignatureBlockPos
