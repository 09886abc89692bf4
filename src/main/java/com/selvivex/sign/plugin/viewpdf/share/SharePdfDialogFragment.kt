package com.selvivex.sign.plugin.viewpdf.share

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.selvivex.sign.plugin.R
import kotlinx.coroutines.channels.ConflatedBroadcastChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow

class SharePdfDialogFragment : DialogFragment() {

    private val onSaveToDeviceClickChannel = ConflatedBroadcastChannel<Unit>()
    private val onShareExternalClickChannel = ConflatedBroadcastChannel<Unit>()

    val onSaveToDeviceClick: Flow<Unit> =
        this.onSaveToDeviceClickChannel.asFlow()
    val onShareExternalClick: Flow<Unit> =
        this.onShareExternalClickChannel.asFlow()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return activity?.let { activity ->
            AlertDialog.Builder(activity).apply {
                setView(createView(layoutInflater))
                setNegativeButton(R.string.cancel) { _, _ -> }
            }.create()
        } ?: throw IllegalStateException("Activity cannot be null")
    }

    private fun createView(inflater: LayoutInflater): View {
        val view = inflater.inflate(R.layout.dialog_fragment_share_pdf, null)
        val saveToDeviceTextView = view.findViewById<TextView>(R.id.tvSaveToDevice)
        val externTextView = view.findViewById<TextView>(R.id.tvExtern)
        saveToDeviceTextView.setOnClickListener { onSaveToDeviceClickChannel.offer(Unit) }
        externTextView.setOnClickListener { onShareExternalClickChannel.offer(Unit) }

        return view
    }
}
