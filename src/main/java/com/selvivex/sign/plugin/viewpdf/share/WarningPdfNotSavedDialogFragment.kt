/*
 * Shows a warning dialog that runs caller-supplied callbacks from its two buttons: the positive
 * button runs the leave callback and the negative button runs the back callback. The dialog body
 * is an inflated layout.
 */
package com.selvivex.sign.plugin.viewpdf.share

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.selvivex.sign.plugin.R

class WarningPdfNotSavedDialogFragment(
    val onBtnBackClick: () -> Unit,
    val onBtnLeavePluginClick: () -> Unit,
) : DialogFragment() {

    // Used by the fragment manager when it re-creates the dialog; the buttons then only dismiss it.
    constructor() : this({}, {})

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Building the dialog needs the hosting activity as its context. If the fragment is not
        // attached, error() throws IllegalStateException.
        return activity?.let { activity ->
            val inflater = requireActivity().layoutInflater
            AlertDialog.Builder(activity)
                .setView(createView(inflater))
                .setPositiveButton(R.string.dialog_fragment_warning_pdf_not_saved_btnLeavePlugin) { _, _ -> onBtnLeavePluginClick() }
                .setNegativeButton(R.string.dialog_fragment_warning_pdf_not_saved_btnBack) { _, _ -> onBtnBackClick() }
                .create()
        } ?: error("Activity cannot be null")
    }

    private fun createView(inflater: LayoutInflater): View {
        // No root is passed because the AlertDialog, not a parent view, holds the inflated layout.
        return inflater.inflate(R.layout.dialog_fragment_warning, null)
    }
}
