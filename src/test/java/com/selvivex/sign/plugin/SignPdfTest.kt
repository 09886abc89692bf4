/*
 * Robolectric tests of the signing flow. setUp starts a signature server with one account,
 * prepares a device for the signature component and starts CheckPlugin with the server's
 * certificate. Most tests then activate the component, open a generated PDF on the sign screen,
 * drag the signature block onto a page, sign, and read back the block's page, rectangle and text
 * from the written file. The helpers open, page, place and sign run in that order: place needs the
 * page image that page returns, and sign needs the block placed or hidden. Other tests cover
 * cancelling inside the component, refused files, a PDF that is already signed, and the block's
 * position converted to PDF points.
 */
package com.selvivex.sign.plugin

import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import at.gv.oe.app.testing.AndroidKeyStoreProvider
import at.gv.oe.app.testing.Screens
import at.gv.oe.app.testing.Vda
import at.lanrotia.mobsig.library.SL2Activity
import at.lanrotia.mobsig.library.activity.PdfViewer2
import at.lanrotia.mobsig.library.fragments.SL2PasswordFragment
import at.telrozo.signaturelibrary.placement
import at.telrozo.signaturelibrary.verify
import com.google.android.material.button.MaterialButton
import com.selvivex.sign.plugin.CheckPlugin.app
import com.selvivex.sign.plugin.CheckPlugin.await
import com.selvivex.sign.plugin.CheckPlugin.awaitDestination
import com.selvivex.sign.plugin.CheckPlugin.view
import com.selvivex.sign.plugin.api.CheckSignatureApiImpl
import com.selvivex.sign.plugin.result.CheckSignatureResultViewModel
import com.selvivex.sign.plugin.viewpdf.base.ExceptionDialogFragment
import com.selvivex.sign.plugin.viewpdf.sign.SignPdfView
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.time.Duration
import java.util.Base64
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.encryption.AccessPermission
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.SignatureServer

/**
 * The signing jobs from SignActivity as PdfSignPlugin.signPDF starts it, with the signature
 * component activated through the app and the stand-in signature server as SL2.0 endpoint; the
 * check flow's verification stand-in trusts that server's certificates.
 */
@RunWith(RobolectricTestRunner::class)
class SignPdfTest {
    /**
     * One server per test instance, started in setUp and stopped in tearDown.
     */
    private val server = SignatureServer()
    /**
     * Set in setUp; sign() types its password into the signature component.
     */
    private lateinit var account: SignatureServer.Account

    @Before
    fun setUp() {
        AndroidKeyStoreProvider.install()
        server.start()
        server.applySetting()
        account = server.addAccount("+436641234567", "Passwort1", "Erika", "Musterfrau")
        Vda.device()
        // The server hands out its certificate as Base64 text; it is decoded to bytes and parsed
        // as X.509, the type CheckPlugin.start takes.
        val serverCertificate = CertificateFactory.getInstance("X.509")
            .generateCertificate(ByteArrayInputStream(Base64.getDecoder().decode(server.certificateBase64())))
        CheckPlugin.start(serverCertificate as X509Certificate)
    }

    @After
    fun tearDown() {
        // The plugin stops before the server it talks to.
        CheckPlugin.stop()
        server.stop()
    }

    /**
     * Activation needs the running host activity and its bridge. Tests that never sign, such as
     * the signed-PDF, encrypted-PDF and position tests, skip it.
     */
    private fun activate() = assertTrue(Vda.activate(CheckPlugin.host.get().bridge, CheckPlugin.host.get(), server, account).success)

    /** signPDF with a PDF another app hands in: the sign screen, its block placed on the last page. */
    private fun open(name: String, pdf: ByteArray): SignActivity {
        // signPDF is called as another app would, with a content uri, and the SignActivity it
        // starts is returned.
        val activity = CheckPlugin.call("signPDF", CheckPlugin.contentUri(name, pdf), SignActivity::class.java).get()
        awaitDestination(activity, R.id.sign_pdf_view)
        // the screen makes the block draggable once a page shows under it within half a second: a device's pace
        repeat(50) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(20) }
        return activity
    }

    /**
     * Blank pages of PDFBox's default size, US Letter at 612 by 792 points, which the position
     * test relies on.
     */
    private fun pdf(pages: Int): ByteArray = PDDocument().use { document ->
        repeat(pages) { document.addPage(PDPage()) }
        ByteArrayOutputStream().also { document.save(it) }.toByteArray()
    }

    /** Scrolls the page list to the item at this position and returns its page image. */
    private fun page(activity: SignActivity, position: Int): View {
        val pages = view<RecyclerView>(activity, R.id.rvPdfPages)
        (pages.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(position, 0)
        // The scrolled item is laid out on a later frame, so this waits until its holder exists
        // and its page image is shown.
        await { pages.findViewHolderForAdapterPosition(position)?.itemView?.findViewById<View>(R.id.ivPdf)?.isShown == true }
        return pages.findViewHolderForAdapterPosition(position)!!.itemView.findViewById(R.id.ivPdf)!!
    }

    /** Drags the block with a finger until its top left corner lies at these fractions of the page image. */
    private fun place(activity: SignActivity, page: View, x: Float, y: Float) {
        val block = view<View>(activity, R.id.cvSignatureBlock)
        val to = IntArray(2).also { page.getLocationOnScreen(it) }
        val from = IntArray(2).also { block.getLocationOnScreen(it) }
        // Offset from the block's top left corner to the target point. For example, a page at x 0
        // and 600 wide, with x = 0.25, gives a target of 150; with the block at 40, dx is 110.
        val dx = to[0] + page.width * x - from[0]
        val dy = to[1] + page.height * y - from[1]
        val time = SystemClock.uptimeMillis()
        // Down at the start point, then a move and an up at the full offset, all with the same
        // down time, so the block gets one continuous drag.
        for ((action, part) in listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 1f, MotionEvent.ACTION_UP to 1f)) {
            // The finger starts at 100,100 in the block's coordinates; only the offset added to
            // that point is computed.
            block.dispatchTouchEvent(MotionEvent.obtain(time, time, action, 100 + dx * part, 100 + dy * part, 0))
        }
        // One second of looper time lets the drag and any layout it triggers run before the next
        // step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /** Signs: the button, then the user confirms in the signature component; returns the file written under this name. */
    private fun sign(activity: SignActivity, name: String, onSignScreen: Vda.Step = Vda.Step { }): ByteArray {
        // btnBottom starts signing; the signature component then asks for the password, and
        // onSignScreen runs on its sign screen.
        view<MaterialButton>(activity, R.id.btnBottom).performClick()
        Vda.confirmSignature(activity, account.password, onSignScreen)
        awaitDestination(activity, R.id.pdf_signed_pdf_view)
        val signed = File(app.filesDir, name)
        // The written file is checked through the same API as the check flow, and only a SUCCESS
        // result lets the test go on.
        val check = CheckSignatureApiImpl().verifyDocument(Uri.fromFile(signed))
        assertTrue(check.toString(), check is CheckSignatureResultViewModel.Result.SUCCESS)
        return signed.readBytes()
    }

    @Test
    fun signsAOnePagePdfWithTheBlockInGerman() {
        activate()
        val activity = open("vertrag.pdf", pdf(1))
        place(activity, page(activity, 0), 0.25f, 0.5f)
        val signed = sign(activity, "vertrag signiert.pdf")
        // placement yields the signature's page, 1-based as the assertions show, its rectangle and
        // the text drawn in the block; the labels are matched with their parentheses.
        val (page, _, text) = placement(signed, verify(signed))
        assertEquals(1, page)
        assertTrue(text, text.contains("(Unterzeichner)") && text.contains("(Erika Musterfrau)"))
    }

    @Test
    fun signsTheChosenPageOfATwoPagePdfInEnglish() {
        activate()
        val activity = open("antrag.pdf", pdf(2))
        // Switches the block's language before placing, which is why the text below holds
        // "(Signatory)".
        view<View>(activity, R.id.ivLanguage).performClick()
        place(activity, page(activity, 0), 0.5f, 0.2f)
        // "Anzeigen" in the signature component: the PDF to sign opens in its viewer, page by page
        val signed = sign(activity, "antrag signiert.pdf") { screen ->
            val document = Vda.showDocument(screen)
            // The component receives the document as a PDF and shows it in its own viewer, which
            // has one item per page.
            assertEquals("application/pdf", document.answer.mimeType)
            val viewer = Screens.next(document.viewer, PdfViewer2::class.java)
            val pages = { Screens.view<RecyclerView>(viewer.get(), at.lanrotia.mobsig.library.R.id.my_recycler_view).adapter!!.itemCount }
            assertEquals(2, pages())
            // leaving the viewer and coming back reopens the document
            viewer.controller.pause().stop().restart().start().resume()
            assertEquals(2, pages())
        }
        val (page, _, text) = placement(signed, verify(signed))
        assertEquals(1, page)
        assertTrue(text, text.contains("(Signatory)"))
    }

    @Test
    fun addsANewPageAndSignsOnIt() {
        activate()
        val activity = open("vertrag.pdf", pdf(1))
        // With one page, position 1 is the slot after the last page, which holds the add-page
        // view.
        view<RecyclerView>(activity, R.id.rvPdfPages).scrollToPosition(1)
        await { activity.findViewById<View>(R.id.ivAddPage)?.isShown == true }
        activity.findViewById<View>(R.id.ivAddPage)!!.performClick()
        place(activity, page(activity, 1), 0.25f, 0.25f)
        val signed = sign(activity, "vertrag signiert.pdf")
        val (page, _, _) = placement(signed, verify(signed))
        assertEquals(2, page)
        // The added page is A4, about 842 points high, unlike the 792 of the generated letter
        // page.
        assertEquals(842f, PDDocument.load(signed).use { it.getPage(1).mediaBox.height }, 1f)
    }

    /** Invisibly signed, then the warning on leaving unsaved, saved and shared, and closed with success. */
    @Test
    fun signsInvisiblyThenSavesSharesAndCloses() {
        activate()
        val activity = open("vertrag.pdf", pdf(1))
        // Hides the block, so no place() is needed, and the output keeps the input's name
        // "vertrag.pdf".
        view<View>(activity, R.id.ivVisibility).performClick()
        val signed = sign(activity, "vertrag.pdf")
        // An invisible signature has a rectangle of zero width.
        assertEquals(0f, placement(signed, verify(signed)).second.width, 0f)

        val warnings = activity.supportFragmentManager.findFragmentById(R.id.navHost)!!.childFragmentManager
        activity.findViewById<View>(R.id.btnEnd)!!.performClick()
        await { (warnings.findFragmentByTag("warning_pdf_not_saved") as DialogFragment?)?.dialog?.isShowing == true }
        val warning = (warnings.findFragmentByTag("warning_pdf_not_saved") as DialogFragment).dialog as AlertDialog
        // The negative button declines leaving, so the activity stays open and no outcome is
        // reported yet.
        warning.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        await { !warning.isShowing }
        assertTrue(!activity.isFinishing && CheckPlugin.outcomes.isEmpty())
        // After saving, btnEnd ends the activity without the warning and reports success.
        CheckPlugin.saveAndShare(activity, signed, "vertrag.pdf")
        activity.findViewById<View>(R.id.btnEnd)!!.performClick()
        await { CheckPlugin.outcomes.isNotEmpty() }
        assertEquals(listOf("success"), CheckPlugin.outcomes)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun cancellingInTheSignatureComponentWritesNothingAndReturnsToTheBlock() {
        activate()
        val activity = open("vertrag.pdf", pdf(1))
        place(activity, page(activity, 0), 0.25f, 0.5f)
        view<MaterialButton>(activity, R.id.btnBottom).performClick()
        val sl2 = Screens.next(activity, SL2Activity::class.java)
        // Waits for the password screen, whose back button cancels inside the component.
        Screens.screen(sl2.get(), SL2PasswordFragment::class.java)
        Screens.click(sl2.get(), at.lanrotia.mobsig.library.R.id.buttonBack)
        // Hands the component's result back to SignActivity, which must then re-enable signing.
        Screens.returnResult(activity, sl2)
        await { view<MaterialButton>(activity, R.id.btnBottom).isEnabled }
        assertEquals(R.id.sign_pdf_view, CheckPlugin.destination(activity))
        assertTrue(view<View>(activity, R.id.cvSignatureBlock).isEnabled)
        // File.length returns 0 both for a missing file and an empty one, so either passes here.
        assertEquals(0L, File(app.filesDir, "vertrag signiert.pdf").length())
        // the signing thread ended too: none waits for the signature component any more
        await { Thread.getAllStackTraces().values.none { trace -> trace.any { it.className.endsWith("SL20LanroTiaHandler") } } }
        // A cancel counts as no error, so no signing_error dialog is added.
        assertNull(activity.supportFragmentManager.findFragmentById(R.id.navHost)!!.childFragmentManager.findFragmentByTag("signing_error"))
    }

    @Test
    fun aSignedPdfShowsNoAddPageSlot() {
        // No activation: this test only looks at the sign screen of an already signed PDF.
        val activity = open("vertrag.pdf", TestPdfs.signed())
        view<RecyclerView>(activity, R.id.rvPdfPages).scrollToPosition(1)
        // Where the add-page slot would be, a signed PDF shows the hint, and the add-page view is
        // absent.
        await { activity.findViewById<View>(R.id.tvPdfAlreadySignedHint)?.isShown == true }
        assertNull(activity.findViewById(R.id.ivAddPage))
    }

    @Test
    fun anEncryptedPdfIsRefusedWithTheDialog() {
        // Protected with an owner password and with modifying disallowed.
        val encrypted = PDDocument().use { document ->
            document.addPage(PDPage())
            document.protect(StandardProtectionPolicy("owner", "", AccessPermission().apply { setCanModify(false) }))
            ByteArrayOutputStream().also { document.save(it) }.toByteArray()
        }
        val activity = open("geschuetzt.pdf", encrypted)
        val dialogs = activity.supportFragmentManager.findFragmentById(R.id.navHost)!!.childFragmentManager
        // The refusal comes on opening, before any sign button is pressed.
        await { dialogs.findFragmentByTag("signing_error") != null }
        val dialog = dialogs.findFragmentByTag("signing_error") as ExceptionDialogFragment
        assertEquals(app.getString(R.string.filestatus_locked_title), dialog.title)
        dialog.dismiss()
        // Dismissing the dialog leaves the sign screen for the picker.
        awaitDestination(activity, R.id.select_pdf)
    }

    /** The block's top left corner in PDF points (y from the bottom): on a letter page, and on an added A4 page. */
    @Test
    fun positionFromScreenToPdfPoints() {
        val activity = open("vertrag.pdf", pdf(1))
        // The sign screen fragment is read directly to get the block position it would sign at.
        val screen = activity.supportFragmentManager.findFragmentById(R.id.navHost)!!.childFragmentManager.primaryNavigationFragment as SignPdfView
        place(activity, page(activity, 0), 0.25f, 0.5f)
        val onLetter = screen.getSignaturePosition()!!
        // Letter page, 612 by 792 points: x = 0.25 × 612 = 153, and y from the bottom = 792 − 0.5
        // × 792 = 396. The tolerance absorbs whole-pixel rounding of the drag.
        assertEquals(153f, onLetter.first, 1.5f)
        assertEquals(396f, onLetter.second, 2f)

        view<RecyclerView>(activity, R.id.rvPdfPages).scrollToPosition(1)
        await { activity.findViewById<View>(R.id.ivAddPage)?.isShown == true }
        activity.findViewById<View>(R.id.ivAddPage)!!.performClick()
        place(activity, page(activity, 1), 0.5f, 0.25f)
        val onAdded = screen.getSignaturePosition()!!
        // A4 page, about 595.2 by 842 points: x = 0.5 × 595.2 = 297.6, and y = 842 − 0.25 × 842 =
        // 631.5.
        assertEquals(297.6f, onAdded.first, 1.5f)
        assertEquals(631.5f, onAdded.second, 3f)
    }
}
