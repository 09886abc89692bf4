package com.selvivex.sign.plugin.viewpdf.share.pdfsigned

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.selvivex.sign.plugin.koin.SignKoinComponent
import org.koin.core.component.inject

/**
 * Told by the share chooser which app the user picked: the signed PDF counts as shared.
 */
class ShareReceiver : BroadcastReceiver(), SignKoinComponent {
    private val hasUserSharedPdfManager: HasUserSharedPdfManager by inject()

    override fun onReceive(context: Context, intent: Intent) {
        hasUserSharedPdfManager.hasUserSharedPdf = true
    }
}
