/*
 * Shows a title and a message in an alert dialog with one OK button, and passes its closing events
 * to optional callbacks. The texts come from the constructor and are put into an inflated layout
 * when the dialog is built. The OK, cancel and dismiss events each call their matching lambda when
 * one was given.
 */
package com.selvivex.sign.plugin.viewpdf.base

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.selvivex.sign.plugin.R

class ExceptionDialogFragment(
    val title: String,
    val message: String,
    val onDismiss: (() -> Unit)? = null,
    val onCanceled: (() -> Unit)? = null,
    val onSuccess: (() -> Unit)? = null
) : DialogFragment() {

    /**
     * Unpacks an ExceptionMessage into the primary constructor; in this form the dismiss callback
     * is required.
     */
    constructor(
        exceptionMessage: ExceptionMessage,
        onDismiss: () -> Unit,
        onCanceled: (() -> Unit)? = null,
        onSuccess: (() -> Unit)? = null
    ) : this(exceptionMessage.title, exceptionMessage.message, onDismiss, onCanceled, onSuccess)

    // Used by the fragment manager when it re-creates the dialog; it then shows no text.
    constructor() : this("", "")

    data class ExceptionMessage(val title: String, val message: String)

    private lateinit var tvTitle: TextView
    private lateinit var tvMessage: TextView

    /**
     * Throws IllegalStateException when the fragment has no activity. Cancelling by back press or
     * an outside tap runs onCanceled and then onDismiss. Tapping OK runs onSuccess, and onDismiss
     * follows when the dialog closes.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = activity ?: error("Activity cannot be null")
        return AlertDialog.Builder(activity)
            .setView(createView(layoutInflater))
            .setPositiveButton(android.R.string.ok) { _, _ ->
                onSuccess?.invoke()
            }
            .setCancelable(true)
            .create()
    }

    private fun createView(inflater: LayoutInflater): View {
        val view = inflater.inflate(R.layout.dialog_fragment_warning, null)
        tvTitle = view.findViewById<TextView>(R.id.tvTitle)!!
        tvMessage = view.findViewById<TextView>(R.id.tvMessage)!!
        tvTitle.text = title
        tvMessage.text = message
        return view
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onDismiss?.invoke()
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        onCanceled?.invoke()
    }

    companion object {

        fun show(
        ) {

        }
    }
}
