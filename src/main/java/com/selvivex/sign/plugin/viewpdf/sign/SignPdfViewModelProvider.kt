/*
 * Resolves the SignPdfViewModel for a fragment through Koin, handing over the qualifier and the
 * state, owner and parameter suppliers as functions.
 */
package com.selvivex.sign.plugin.viewpdf.sign

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import org.koin.androidx.viewmodel.ViewModelOwner
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

internal class SignPdfViewModelProvider(
    private val fragment: Fragment,
    private val qualifier: Qualifier?,
    private val state: (() -> Bundle?),
    private val owner: (() -> ViewModelOwner),
    private val parameters: (() -> ParametersHolder)
) : () -> ViewModel {
    override fun invoke(): ViewModel {
        // The result is typed as plain ViewModel, so callers must cast it to SignPdfViewModel to
        // use its members.
        return fragment.getViewModel(qualifier, state, owner, SignPdfViewModel::class, parameters)
    }
}
