/*
 * Supplies a fragment's arguments bundle, throwing IllegalStateException that names the fragment
 * when the arguments are null.
 */
package com.selvivex.sign.plugin.viewpdf.sign

import android.os.Bundle
import androidx.fragment.app.Fragment

internal class SignPdfViewArgumentsProvider(
    private val fragment: Fragment
) : () -> Bundle? {
    override fun invoke(): Bundle {
        return checkNotNull(fragment.arguments) { "Fragment $fragment has null arguments" }
    }
}
