/*
 * Bridges JavaScript calls to a PdfSignPlugin for signing and validating PDFs. load() builds and
 * initializes it with callbacks that resolve or reject whichever call was saved last, so each
 * method saves its call before passing the parsed URL, or null when "url" is absent. Incoming
 * ACTION_SEND intents are forwarded to JavaScript listeners as "sendIntentReceived" events.
 */
package com.selvivex.sign

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.getcapacitor.JSObject
import com.getcapacitor.NativePlugin
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.selvivex.sign.plugin.PdfSignPlugin
import com.selvivex.sign.plugin.util.IonicTree
import com.selvivex.sign.plugin.util.sharing.SharingManager

@NativePlugin
class SignPlugin : Plugin() {
    /**
     * Assigned in load(), so using it before load() runs throws
     * UninitializedPropertyAccessException.
     */
    lateinit var plugin: PdfSignPlugin

    override fun load() {
        super.load()
        plugin = PdfSignPlugin(
            context = context
        )
        // Errors reported through the tree are sent to the JavaScript console with their stack
        // trace at "err" level.
        plugin.init(
            tree = IonicTree { bridge.logToJs("Error in Sign Pdf Plugin ${Log.getStackTraceString(it)}", "err") },
            onSuccess = { savedLastCall.resolve() },
            onError = { savedLastCall.error("Error in Sign Pdf Plugin", Exception(it)) },
            packageName = bridge.activity.packageName
        )
    }

    @PluginMethod
    fun signPDF(call: PluginCall) {
        val url = call.getString("url")
        // Save the call before starting the operation, because the onSuccess and onError
        // callbacks from load() resolve savedLastCall. A newer call replaces the saved one.
        saveCall(call)
        plugin.signPDF(url?.let(Uri::parse))
    }

    @PluginMethod
    fun validatePDFSignature(call: PluginCall) {
        val url = call.getString("url")
        // As in signPDF, saving first lets the shared callbacks answer this call.
        saveCall(call)
        plugin.validatePDFSignature(url?.let(Uri::parse))
    }

    companion object {
        val TYPE_CHECK = "verify"
        val TYPE_SIGN = "sign"

        fun handleIntent(activity: Activity, intent: Intent, clazz: Class<*>, type: String) =
            SharingManager.handleIntent(activity, intent, clazz, type)
    }

    override fun handleOnNewIntent(intent: Intent?) {
        super.handleOnNewIntent(intent)
        Log.d("SendPlugin", "New Intent $intent")
        if(intent?.action == Intent.ACTION_SEND){
            val ret = JSObject()
            ret.put("url", intent.data?.toString())
            // Each extra is copied after "url", so an extra named "url" overwrites the data URI.
            intent.extras?.keySet()?.forEach {
                ret.put(it, intent.extras?.get(it))
            }
            // Passing true keeps the event until a listener is registered.
            notifyListeners("sendIntentReceived", ret, true)
            Log.d("SendPlugin", "sent appurl open")
        }
    }
}
