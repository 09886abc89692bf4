/*
 * Robolectric tests of the plugin's signature-check flow. Each test opens CheckActivity, either
 * with a PDF handed in through a content uri or empty on the picker, then clicks views and waits
 * for navigation destinations with awaitDestination or for view state with CheckPlugin.await.
 * check() is the shared path from opening a PDF to a filled result screen. It destroys the
 * activity it opened before, so one test can check several files in turn. CheckPlugin.start and
 * stop bracket every test, and CheckPlugin.outcomes collects what the plugin reports when it
 * closes.
 */
package com.selvivex.sign.plugin

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.TextView
import androidx.core.net.toFile
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.selvivex.sign.plugin.viewpdf.base.BasePdfView
import com.selvivex.sign.plugin.viewpdf.base.ExceptionDialogFragment
import org.robolectric.Shadows.shadowOf
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.selvivex.sign.plugin.CheckPlugin.app
import com.selvivex.sign.plugin.CheckPlugin.awaitDestination
import com.selvivex.sign.plugin.CheckPlugin.view
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class CheckSignatureTest {
    @Before
    fun setUp() = CheckPlugin.start()

    @After
    fun tearDown() = CheckPlugin.stop()

    /**
     * The controller of the last activity opened through check() or the picker test, kept so that
     * check() can wind it down before opening the next one; null until then.
     */
    private var opened: ActivityController<CheckActivity>? = null

    /** Opens the PDF as the plugin does when given a uri and asks the service; returns the activity on the result screen. */
    private fun check(name: String, pdf: ByteArray): CheckActivity {
        // Pause, stop, destroy is the lifecycle order the controller needs, so the earlier
        // activity ends before a second one starts in the same test.
        opened?.pause()?.stop()?.destroy()
        val activity = CheckPlugin.open(CheckPlugin.contentUri(name, pdf)).also { opened = it }.get()
        awaitDestination(activity, R.id.check_signature_pdf_view)
        // btnBottom on the PDF screen starts the check, which leads to the result destination.
        view<MaterialButton>(activity, R.id.btnBottom).performClick()
        awaitDestination(activity, R.id.check_signature_result)
        // The destination appears before the result arrives, so the title is empty at first;
        // callers read it only after it fills.
        CheckPlugin.await { view<TextView>(activity, R.id.tvResultTitle).text.isNotEmpty() }
        return activity
    }

    private fun title(activity: CheckActivity) = view<TextView>(activity, R.id.tvResultTitle).text.toString()

    @Test
    fun checksPdfGivenByUriShowsSignersTheirChecksAndTheReport() {
        val activity = check("vertrag.pdf", TestPdfs.signed())
        assertEquals(app.getString(R.string.check_signature_result_success), title(activity))
        val signers = view<RecyclerView>(activity, R.id.rvSigners)
        // The signed test PDF holds one signature, so the list shows one signer row.
        CheckPlugin.await { signers.childCount == 1 }
        assertEquals("Max Mustermann", signers.getChildAt(0).findViewById<TextView>(R.id.tvSignerName)!!.text.toString())

        signers.getChildAt(0).performClick()
        awaitDestination(activity, R.id.check_signature_detail)
        val rows = view<RecyclerView>(activity, R.id.rvCheckDetail)
        // Four rows: the first is skipped by the range below, leaving name, signature check and
        // certificate chain.
        CheckPlugin.await { rows.childCount == 4 }
        val infos = (1 until rows.childCount).map { rows.getChildAt(it).findViewById<TextView>(R.id.tvInfo)!!.text.toString() }
        assertEquals("Max Mustermann", infos[0])
        assertTrue(infos[1], infos[1].contains("erfolgreich"))
        assertTrue(infos[2], infos[2].contains("vertrauenswürdigen Wurzelzertifikat konnte gebildet"))

        activity.onBackPressed()
        awaitDestination(activity, R.id.check_signature_result)
        view<MaterialButton>(activity, R.id.btnShowReport).performClick()
        awaitDestination(activity, R.id.show_report_pdf_view)
        // The report is written under the input's name without ".pdf" plus " Prüfbericht.pdf":
        // "vertrag.pdf" gives "vertrag Prüfbericht.pdf".
        val report = File(app.filesDir, "vertrag Prüfbericht.pdf")
        // Only the first five bytes are read, as ISO-8859-1, to find the PDF header.
        assertTrue(String(report.readBytes(), 0, 5, Charsets.ISO_8859_1) == "%PDF-")
    }

    @Test
    fun tamperedAndUnsignedPdfsEndInTheirErrors() {
        assertEquals(app.getString(R.string.check_signature_result_error), title(check("geaendert.pdf", TestPdfs.tampered())))
        assertEquals(app.getString(R.string.check_signature_result_tvResultTitle_no_verifiable_signatures),
            title(check("ohne.pdf", TestPdfs.unsigned())))
    }

    @Test
    fun closingThePluginFinishesTheActivityAndReportsSuccess() {
        // Opened without a uri, the activity starts on the picker, and btnEnd can end it at once.
        val activity = CheckPlugin.open(null).get()
        activity.findViewById<android.view.View>(R.id.btnEnd)!!.performClick()
        CheckPlugin.await { activity.isFinishing }
        CheckPlugin.await { CheckPlugin.outcomes.isNotEmpty() }
        assertEquals(listOf("success"), CheckPlugin.outcomes)
    }

    @Test
    fun choosesPdfInThePickerAndRefusesAFileThatIsNoPdf() {
        val activity = CheckPlugin.open(null).also { opened = it }.get()
        fun pick(uri: Uri) {
            view<ExtendedFloatingActionButton>(activity, R.id.efabChoosePdf).performClick()
            // The picker starts a chooser, which wraps the GET_CONTENT intent in EXTRA_INTENT, so
            // the test unwraps it to check the action and type.
            val chooser = shadowOf(activity).nextStartedActivityForResult.intent
            val getContent = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(Intent.ACTION_GET_CONTENT to "application/pdf", getContent.action to getContent.type)
            // Delivers the uri to the activity as if the user had picked it in the chooser.
            shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(uri))
        }
        pick(CheckPlugin.contentUri("notiz.txt", "kein PDF".toByteArray()))
        CheckPlugin.await { activity.findDialog("file_type_not_supported") != null }
        assertEquals(app.getString(R.string.tvTitle_file_type_not_supported), (activity.findDialog("file_type_not_supported") as ExceptionDialogFragment).title)
        (activity.findDialog("file_type_not_supported") as ExceptionDialogFragment).dismiss()
        // After the refusal is dismissed, the activity remains on the picker.
        assertEquals(R.id.select_pdf, CheckPlugin.destination(activity))

        val pdf = TestPdfs.signed()
        pick(CheckPlugin.contentUri("vertrag.pdf", pdf))
        awaitDestination(activity, R.id.check_signature_pdf_view)
        // The PDF screen is the nav host's primary child fragment, and its pdfUri points at the
        // working copy.
        val copy = (activity.supportFragmentManager.findFragmentById(R.id.navHost)!!.childFragmentManager.primaryNavigationFragment as BasePdfView).pdfUri
        // The picked content is copied into cacheDir under its display name, byte for byte, as the
        // next line checks.
        assertEquals(File(app.cacheDir, "vertrag.pdf"), copy.toFile())
        assertTrue(copy.toFile().readBytes().contentEquals(pdf))
    }

    /**
     * Dialogs of these screens live in the nav host's child fragment manager, not in the
     * activity's own.
     */
    private fun CheckActivity.findDialog(tag: String) =
        supportFragmentManager.findFragmentById(R.id.navHost)!!.childFragmentManager.findFragmentByTag(tag)

    @Test
    fun savesAndSharesTheReportAndTheSignedInput() {
        val pdf = TestPdfs.signed()
        val activity = check("vertrag.pdf", pdf)
        view<MaterialButton>(activity, R.id.btnShowReport).performClick()
        awaitDestination(activity, R.id.show_report_pdf_view)
        // Saves and shares the report from the report screen, with the report bytes read back from
        // filesDir.
        CheckPlugin.saveAndShare(activity, File(app.filesDir, "vertrag Prüfbericht.pdf").readBytes(), "vertrag Prüfbericht.pdf")

        activity.onBackPressed()
        awaitDestination(activity, R.id.check_signature_result)
        val signers = view<RecyclerView>(activity, R.id.rvSigners)
        CheckPlugin.await { signers.childCount == 1 }
        signers.getChildAt(0).performClick()
        awaitDestination(activity, R.id.check_signature_detail)
        // From a signer's details, btnShowPdf opens the signed input, which is saved and shared
        // next.
        view<MaterialButton>(activity, R.id.btnShowPdf).performClick()
        awaitDestination(activity, R.id.pdf_snapshot_pdf_view)
        CheckPlugin.saveAndShare(activity, pdf, "vertrag.pdf")
    }
}
