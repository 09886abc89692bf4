package com.selvivex.sign.plugin.util.sharing

import android.app.Activity
import android.content.Intent
import android.net.Uri

object SharingManager {

    private var currentPackageName = ""
    const val SIGN_ID = "sign"
    const val CHECK_ID = "verify"
    const val EXTRA_SHARE_TYPE = "type"

    fun handleIntent(activity: Activity, intent: Intent?, clazz: Class<*>, type: String) {
        intent?.let {
            // Only PDF shares are forwarded. Any other intent is ignored.
            if (Intent.ACTION_SEND == it.action && "application/pdf" == it.type) {
                (it.getParcelableExtra(Intent.EXTRA_STREAM) as Uri?).let { uri ->
                    activity.startActivity(Intent(activity, clazz).apply {
                        data = uri
                        putExtra(EXTRA_SHARE_TYPE, type)
                        action = Intent.ACTION_SEND
                        // Lets the target activity read the shared content URI.
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    })
                }
            }
        }
        // Closes the receiving activity, whatever it got, so it does not stay on the back stack.
        activity.finish()
    }

    fun getCurrentPackageName() = currentPackageName

    fun setCurrentPackageName(currentPackageName: String) {
        this.currentPackageName = currentPackageName
    }

}
