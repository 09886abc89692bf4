/*
 * Covers the two ways a PDF reaches the plugin, with CheckPlugin starting the app before each test
 * and stopping it after. A file shared to a share-target activity is first checked against what
 * the package manager offers for its type. The activity must then finish, and the file goes on to
 * MainActivity and from there to the web layer as a sendIntentReceived event. signPDF and
 * validatePDFSignature, sent over the bridge, open the plugin's activities on the given file and
 * answer only after the user ends them.
 */
package com.selvivex.sign

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.core.net.toFile
import androidx.fragment.app.FragmentActivity
import at.gv.oe.app.CheckActivity as ShareToCheck
import at.gv.oe.app.MainActivity
import at.gv.oe.app.SignActivity as ShareToSign
import at.gv.oe.app.testing.Web
import com.getcapacitor.JSObject
import com.selvivex.sign.plugin.CheckActivity
import com.selvivex.sign.plugin.CheckPlugin
import com.selvivex.sign.plugin.R
import com.selvivex.sign.plugin.SignActivity
import com.selvivex.sign.plugin.TestPdfs
import com.selvivex.sign.plugin.viewpdf.base.BasePdfView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** SignPlugin's jobs from the app's start: PDFs other apps share, and the plugin opened by the web layer. */
@RunWith(RobolectricTestRunner::class)
class SignPluginTest {
    @Before
    fun setUp() = CheckPlugin.start()

    @After
    fun tearDown() = CheckPlugin.stop()

    /**
     * This is read through the current host each time, because start() launches a new host for
     * every test.
     */
    private val bridge get() = CheckPlugin.host.get().bridge

    /** Another app shares a file: the share target that the chooser offers for its type gets it; returns the target. */
    private fun <T : Activity> share(target: Class<T>, type: String, name: String, bytes: ByteArray): T {
        val send = Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, CheckPlugin.contentUri(name, bytes))
        val offered = CheckPlugin.app.packageManager.queryIntentActivities(send, 0).map { it.activityInfo.name }
        // The target must be among those the system resolves for this type, so the manifest's
        // filter is tested before the intent is made explicit.
        assertTrue(offered.toString(), target.name in offered)
        val activity = Robolectric.buildActivity(target, send.setClassName(CheckPlugin.app, target.name)).setup().get()
        // A share target hands the file on and finishes at once, and the caller reads what it
        // started from the returned activity.
        assertTrue(activity.isFinishing)
        return activity
    }

    private fun listen() = Web.send(bridge, "SignPlugin", "addListener", JSObject().put("eventName", "sendIntentReceived"))

    @Test
    fun aPdfSharedToSignOrCheckReachesTheWebLayer() {
        val pdf = TestPdfs.unsigned()
        val toSign = shadowOf(share(ShareToSign::class.java, "application/pdf", "vertrag.pdf", pdf)).nextStartedActivity
        // the running app (singleTask) gets the share; the web layer listens only later: the event waits for it
        CheckPlugin.host.newIntent(toSign)
        val listener = listen()
        val toCheck = shadowOf(share(ShareToCheck::class.java, "application/pdf", "antrag.pdf", pdf)).nextStartedActivity
        CheckPlugin.host.newIntent(toCheck)
        CheckPlugin.await { Web.capacitorAnswers(listener).size == 2 }
        val heard = Web.capacitorAnswers(listener).map { it.getJSONObject("data") }.map { it.getString("url") to it.getString("type") }
        // Events arrive in share order, with the sign target's uri tagged "sign" and the check
        // target's uri tagged "verify".
        assertEquals(listOf(toSign.data.toString() to "sign", toCheck.data.toString() to "verify"), heard)
        assertEquals(List(2) { MainActivity::class.java.name }, listOf(toSign, toCheck).map { it.component!!.className })
        // The forwarded uri still reads back the shared bytes.
        assertTrue(CheckPlugin.app.contentResolver.openInputStream(toCheck.data!!)!!.readBytes().contentEquals(pdf))
    }

    @Test
    fun aSharedFileThatIsNoPdfIsNotForwardedAndItsShareTargetCloses() {
        val listener = listen()
        // The wildcard type is still offered this target, but the target then starts nothing.
        val target = share(ShareToSign::class.java, "*/*", "notiz.txt", "kein PDF".toByteArray())
        assertNull(shadowOf(target).nextStartedActivity)
        // Runs queued main-thread work, so any late event would be delivered before the check.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(Web.capacitorAnswers(listener).isEmpty())
    }

    @Test
    fun signPdfAndValidatePdfSignatureOpenTheGivenPdfAndResolveWhenThePluginCloses() {
        val pdf = TestPdfs.unsigned()
        fun <T : FragmentActivity> opensAndCloses(method: String, type: Class<T>, screen: Int) {
            // Counts the answers before the call, because none may be added while the screen is
            // open.
            val answered = CheckPlugin.outcomes.size
            val activity = CheckPlugin.call(method, CheckPlugin.contentUri("vertrag.pdf", pdf), type).get()
            CheckPlugin.awaitDestination(activity, screen)
            val shown = activity.supportFragmentManager.findFragmentById(R.id.navHost)!!.childFragmentManager.primaryNavigationFragment as BasePdfView
            // The shown PDF is a file uri whose bytes equal those passed in.
            assertTrue(shown.pdfUri.toFile().readBytes().contentEquals(pdf))
            assertEquals(answered, CheckPlugin.outcomes.size)
            activity.findViewById<View>(R.id.btnEnd)!!.performClick()
            // Pressing end must both finish the activity and add the call's answer.
            CheckPlugin.await { activity.isFinishing && CheckPlugin.outcomes.size > answered }
        }
        opensAndCloses("signPDF", SignActivity::class.java, R.id.sign_pdf_view)
        opensAndCloses("validatePDFSignature", CheckActivity::class.java, R.id.check_signature_pdf_view)
        assertEquals(listOf("success", "success"), CheckPlugin.outcomes)
    }
}
