/*
 * Polls every 25 ms for a page image under the signature block. Once one is found it sets
 * pointsToPxRatio, scales the block and makes it draggable with move, end and start callbacks.
 * Then it waits another 500 ms whether or not a page was found.
 */
package com.selvivex.sign.plugin.viewpdf.sign

import com.selvivex.sign.plugin.util.STICKY
import com.selvivex.sign.plugin.util.makeDraggable
import kotlinx.coroutines.delay

private suspend fun SignPdfView.placeSignatureBlockWhenReady() {
    var loop = true
    var count = 0
    while (loop) {
        delay(25)
        count++
        (getImageViewAndPositionBelowBlock()?.first)?.let {
            pointsToPxRatio = it.width / 595f // A4 page width in points
            scaleSignatureBlock()
            binding.cvSignatureBlock.makeDraggable(it, binding.rvPdfPages, STICKY.CENTER_HORIZONTAL, signatureBlockMoveCallback(), signatureBlockEndCallback(), signatureBlockStartCallback())
            loop = false
        }
        // count is checked after it is incremented, so polling stops after 21 tries, about 525 ms.
        if (count > 20) loop = false
    }
    delay(500)
}
