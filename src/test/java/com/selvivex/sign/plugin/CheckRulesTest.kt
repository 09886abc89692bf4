/*
 * Checks the rules of the signature check apart from the verification service. It covers report
 * categories built from signatures filled through setProperty by index, which error codes count as
 * expected and what title each gets, and null elements of an answer. It also covers cancelling an
 * error dialog and file names read from uris. CheckPlugin starts the app before each test and
 * stops it after, because string resources, content uris and the dialog's host activity need it.
 */
package com.selvivex.sign.plugin

import android.net.Uri
import com.selvivex.sign.plugin.CheckPlugin.app
import com.selvivex.sign.plugin.api.ErrorResponse
import com.selvivex.sign.plugin.result.CheckSignatureResultViewModel.Result
import com.selvivex.sign.plugin.result.model.Annotation
import com.selvivex.sign.plugin.result.model.Annotations
import com.selvivex.sign.plugin.result.model.CertificateCheck
import com.selvivex.sign.plugin.result.model.SignatureCheck
import com.selvivex.sign.plugin.result.model.SignatureInfo
import com.selvivex.sign.plugin.result.model.VerificationReport
import com.selvivex.sign.plugin.result.model.VerifyDocumentResponse
import com.selvivex.sign.plugin.util.StringOrResInt
import com.selvivex.sign.plugin.util.getFileName
import com.selvivex.sign.plugin.util.getFileNameWithoutExtension
import com.selvivex.sign.plugin.viewpdf.base.ExceptionDialogFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CheckRulesTest {
    @Before
    fun setUp() = CheckPlugin.start()

    @After
    fun tearDown() = CheckPlugin.stop()

    /** A signature as the service reports it: signature check code, certificate check code, notice codes. */
    private fun signature(signatureCode: Int, certificateCode: Int, vararg notices: Int) = SignatureInfo().apply {
        // Index 2 takes the SignatureCheck and index 3 the CertificateCheck, and each holds its
        // code as text at index 0.
        setProperty(2, SignatureCheck().apply { setProperty(0, "$signatureCode"); setProperty(1, "i") })
        setProperty(3, CertificateCheck().apply { setProperty(0, "$certificateCode"); setProperty(1, "i") })
        // Without notices, no Annotations object is set at all. With several notices,
        // setProperty(0, …) is called once per code on the same Annotations.
        if (notices.isNotEmpty()) setProperty(5, Annotations().apply {
            notices.forEach { code -> setProperty(0, Annotation().apply { setProperty(0, "$code"); setProperty(1, "i") }) }
        })
    }

    private fun result(vararg signatures: SignatureInfo): Pair<String, Int> {
        // Each signature goes in through setProperty(1, …), and with none the report has no
        // signatures.
        val result = VerificationReport().apply { signatures.forEach { setProperty(1, it) } }.getResult()
        // The cast fails if the title comes as a plain string rather than a resource.
        return result::class.simpleName!! to (result.title as StringOrResInt.ResInt).textResInt
    }

    @Test
    fun reportResultFollowsTheCategoriesOfItsSignatures() {
        val valid = signature(0, 0)
        // Both checks pass, but a notice code is set.
        val changedAfter = signature(0, 0, 8812)
        val forged = signature(1, 0)
        val untrusted = signature(0, 1)
        assertEquals("SUCCESS" to R.string.check_signature_result_success, result(valid))
        assertEquals("SUCCESS" to R.string.check_signature_result_success_multiple, result(valid, valid))
        assertEquals("WARNING" to R.string.check_signature_result_warning, result(changedAfter))
        // One signature failing its check among valid ones makes the whole report a warning.
        assertEquals("WARNING" to R.string.check_signature_result_warning, result(forged, valid))
        // none invalid: the last signature decides
        assertEquals("SUCCESS" to R.string.check_signature_result_success_multiple, result(changedAfter, valid))
        // When every signature fails one of its checks, the report gets the multiple error title,
        // and an empty report gets the single one.
        assertEquals("ERROR" to R.string.check_signature_result_error_multiple, result(forged, untrusted))
        assertEquals("ERROR" to R.string.check_signature_result_error, result())
    }

    @Test
    fun errorResponseShowsTheServiceTextOnlyForItsCodes() {
        val noSignatures = ErrorResponse(2100, "keine")
        // Both 2100 and 2201 are expected codes, yet each gets its own app title.
        assertTrue(noSignatures.isExpectedErrorCode)
        assertEquals(app.getString(R.string.check_signature_result_tvResultTitle_no_verifiable_signatures), noSignatures.title)
        val changed = ErrorResponse(2201, "geändert")
        assertTrue(changed.isExpectedErrorCode)
        assertEquals(app.getString(R.string.check_signature_result_tvResultTitle_error), changed.title)
        assertFalse(ErrorResponse(5000, "?").isExpectedErrorCode)
        // An unknown code and a default-constructed response are not expected codes.
        assertFalse(ErrorResponse().isExpectedErrorCode)
    }

    @Test
    fun signerAndNilElementsOfTheAnswerAreRead() {
        // the service names an unreadable signature's signer with an empty text
        assertEquals("", SignatureInfo().apply { setProperty(1, "") }.CN)
        // A null set for an element reads back as null, not as an empty object.
        assertEquals(null, VerifyDocumentResponse().apply { setProperty(3, null) }.signature)
        assertEquals(null, SignatureInfo().apply { setProperty(2, null) }.signatureCheck)
    }

    @Test
    fun cancellingAnErrorDialogIsReportedAsCancel() {
        // Opened without a url, and the activity serves as the dialog's host.
        val activity = CheckPlugin.open(null).get()
        var cancelled = false
        ExceptionDialogFragment("t", "m", onCanceled = { cancelled = true }).show(activity.supportFragmentManager, "error")
        CheckPlugin.await { activity.supportFragmentManager.findFragmentByTag("error") != null }
        (activity.supportFragmentManager.findFragmentByTag("error") as ExceptionDialogFragment).dialog!!.cancel()
        // cancel() is used rather than dismiss(), so only the cancel path can set the flag within
        // the two seconds.
        CheckPlugin.await(2_000) { cancelled }
    }

    @Test
    fun fileNamesComeFromTheProviderOrThePath() {
        assertEquals("vertrag.pdf", CheckPlugin.contentUri("vertrag.pdf", byteArrayOf(1)).getFileName(app))
        // Only the last extension is dropped: "vertrag.final.pdf" gives "vertrag.final".
        assertEquals("vertrag.final", Uri.parse("file:///data/files/vertrag.final.pdf").getFileNameWithoutExtension(app))
        // An opaque file uri with no path yields null instead of a name.
        assertEquals(null, Uri.parse("file:vertrag").getFileName(app))
    }
}
