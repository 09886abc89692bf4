package com.selvivex.sign.plugin

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.selvivex.sign.plugin.CheckPlugin.app
import com.selvivex.sign.plugin.CheckPlugin.awaitDestination
import com.selvivex.sign.plugin.CheckPlugin.view
import com.selvivex.sign.plugin.core.WorkflowManager
import com.selvivex.sign.plugin.koin.signKoinContext
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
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

    private var opened: ActivityController<CheckActivity>? = null

    /** Opens the PDF as the plugin does when given a uri and asks the service; returns the activity on the result screen. */
    private fun check(name: String, pdf: ByteArray): CheckActivity {
        opened?.pause()?.stop()?.destroy()
        val activity = CheckPlugin.open(CheckPlugin.contentUri(name, pdf)).also { opened = it }.get()
        awaitDestination(activity, R.id.check_signature_pdf_view)
        view<MaterialButton>(activity, R.id.btnBottom).performClick()
        awaitDestination(activity, R.id.check_signature_result)
        CheckPlugin.await { view<TextView>(activity, R.id.tvResultTitle).text.isNotEmpty() }
        return activity
    }

    private fun title(activity: CheckActivity) = view<TextView>(activity, R.id.tvResultTitle).text.toString()

    @Test
    fun checksPdfGivenByUriShowsSignersTheirChecksAndTheReport() {
        val activity = check("vertrag.pdf", TestPdfs.signed())
        assertEquals(app.getString(R.string.check_signature_result_success), title(activity))
        val signers = view<RecyclerView>(activity, R.id.rvSigners)
        CheckPlugin.await { signers.childCount == 1 }
        assertEquals("Max Mustermann", signers.getChildAt(0).findViewById<TextView>(R.id.tvSignerName)!!.text.toString())

        signers.getChildAt(0).performClick()
        awaitDestination(activity, R.id.check_signature_detail)
        val rows = view<RecyclerView>(activity, R.id.rvCheckDetail)
        CheckPlugin.await { rows.childCount == 4 }
        val infos = (1 until rows.childCount).map { rows.getChildAt(it).findViewById<TextView>(R.id.tvInfo)!!.text.toString() }
        assertEquals("Max Mustermann", infos[0])
        assertTrue(infos[1], infos[1].contains("erfolgreich"))
        assertTrue(infos[2], infos[2].contains("vertrauenswürdigen Wurzelzertifikat konnte gebildet"))

        activity.onBackPressed()
        awaitDestination(activity, R.id.check_signature_result)
        view<MaterialButton>(activity, R.id.btnShowReport).performClick()
        awaitDestination(activity, R.id.show_report_pdf_view)
        val report = File(app.filesDir, "vertrag Prüfbericht.pdf")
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
        val activity = CheckPlugin.open(null).get()
        activity.findViewById<android.view.View>(R.id.btnEnd)!!.performClick()
        CheckPlugin.await { activity.isFinishing }
        val result = runBlocking { signKoinContext.get().get<WorkflowManager>().workFlow.first() }
        assertTrue(result.isSuccess)
    }
}
