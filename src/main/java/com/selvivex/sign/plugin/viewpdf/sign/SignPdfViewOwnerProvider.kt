/*
 * Builds the Koin view model owner from the fragment, which serves as both the store owner and the
 * saved-state registry owner.
 */
package com.selvivex.sign.plugin.viewpdf.sign

import androidx.fragment.app.Fragment
import org.koin.androidx.viewmodel.ViewModelOwner

internal class SignPdfViewOwnerProvider(
    private val fragment: Fragment
) : () -> ViewModelOwner {
    override fun invoke(): ViewModelOwner = ViewModelOwner.from(fragment, fragment)
}
