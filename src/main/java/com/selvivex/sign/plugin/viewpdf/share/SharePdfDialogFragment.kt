/*
 * Shows an alert dialog with two tappable options and exposes each tap as a Flow<Unit> for a host
 * such as BaseShareView to collect. The dialog itself does no saving or sharing.
 */
package com.selvivex.sign.plugin.viewpdf.share

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.selvivex.sign.plugin.R
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.Flow

class SharePdfDialogFragment : DialogFragment() {

    /**
     * One extra buffer slot with DROP_OLDEST means tryEmit from a click listener never suspends or
     * fails. With no collector the tap is lost, and a slow collector sees only the latest pending
     * tap.
     */
    private val onSaveToDeviceClickChannel = MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    private val onShareExternalClickChannel = MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    val onSaveToDeviceClick: Flow<Unit> =
        this.onSaveToDeviceClickChannel
    val onShareExternalClick: Flow<Unit> =
        this.onShareExternalClickChannel

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return activity?.let { activity ->
            AlertDialog.Builder(activity).apply {
                setView(createView(layoutInflater))
                // The empty listener still closes the dialog, since AlertDialog buttons dismiss it
                // by default.
                setNegativeButton(R.string.cancel) { _, _ -> }
            }.create()
        } ?: throw IllegalStateException("Activity cannot be null")
    }

    private fun createView(inflater: LayoutInflater): View {
        val view = inflater.inflate(R.layout.dialog_fragment_share_pdf, null)
        val saveToDeviceTextView = view.findViewById<TextView>(R.id.tvSaveToDevice)!!
        val externTextView = view.findViewById<TextView>(R.id.tvExtern)!!
        // Option taps only emit; nothing here dismisses the dialog.
        saveToDeviceTextView.setOnClickListener { onSaveToDeviceClickChannel.tryEmit(Unit) }
        externTextView.setOnClickListener { onShareExternalClickChannel.tryEmit(Unit) }

        return view
    }
}
