/*
 * Runs the library's PDFBox signing steps under Robolectric and checks each output with PDFBox and
 * Bouncy Castle. The sign helper fills a SignParameterImpl, derives an OperationStatus and its PDF
 * object, and hands in LocalSigner. LocalSigner gets the prepared bytes with their byte range and
 * returns a detached CMS value. verify checks every signature and that the newest range ends at
 * the file's end, and placement reads back the widget's page, rectangle and appearance text. setUp
 * has to run before sign, because it loads PDFBox's resources and sets the name the block shows.
 */
package at.telrozo.signaturelibrary

import at.telrozo.signaturelibrary.SecurityLayer.Utils.SL20Utils
import at.telrozo.signaturelibrary.Utils.Utils
import com.selvivex.sign.plugin.TestPdfs
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField
import org.bouncycastle.cert.X509CertificateHolder
import org.bouncycastle.cert.jcajce.JcaCertStore
import org.bouncycastle.cms.CMSProcessableByteArray
import org.bouncycastle.cms.CMSSignedData
import org.bouncycastle.cms.CMSSignedDataGenerator
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The signature library's PDFBox signer, run as SignImpl.sign runs it, with a local signer in place
 * of the SL2.0 endpoint: it signs what the endpoint signs (the blacked-out document less the
 * excluded range) as a detached CMS signature. Each result is checked with Apache PDFBox and
 * Bouncy Castle: the signature covers the whole file but its value, and the block lies where asked.
 */
@RunWith(RobolectricTestRunner::class)
class PdfSigningTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Signs only the bytes outside the excluded range. For a byte range [0 120 4242 77],
     * buildExcludeRange gives 120..4241 with both ends included, so the signed content is bytes
     * 0..119 followed by bytes 4242 to the end.
     */
    private object LocalSigner : IPlainSigner {
        override fun sign(prepared: ByteArray, byteRange: IntArray, signParam: SignParameter?, requested: RequestedSignature?): ByteArray {
            val document = SL20Utils.blackOutSignature(prepared, byteRange)
            val (from, to) = SL20Utils.buildExcludeRange(byteRange).toList()
            // to is inclusive, hence to + 1, so the bytes of the signature value never enter the
            // digest.
            val content = document.copyOfRange(0, from) + document.copyOfRange(to + 1, document.size)
            val generator = CMSSignedDataGenerator()
            generator.addSignerInfoGenerator(JcaSignerInfoGeneratorBuilder(JcaDigestCalculatorProviderBuilder().build())
                .build(JcaContentSignerBuilder("SHA256withECDSA").build(TestPdfs.signerKeys.private), TestPdfs.signer))
            generator.addCertificates(JcaCertStore(listOf(TestPdfs.signer)))
            // false keeps the content out of the CMS structure, so verify has to supply the
            // covered bytes itself.
            return generator.generate(CMSProcessableByteArray(content), false).encoded
        }

        override fun getPDFFilter() = "Adobe.PPKLite"
        override fun getPDFSubFilter() = "ETSI.CAdES.detached"
    }

    @Before
    fun setUp() {
        // as the app's start (PdfSignPlugin.init) and the contract query before signing (PrepareSign)
        PDFBoxResourceLoader.init(app)
        // The first test expects this name, in parentheses, in the block's appearance text.
        Utils.signatoryName = "Max Mustermann"
    }

    /** SignImpl.sign's steps, with the parameters PrepareSign sets. */
    private fun sign(pdf: ByteArray, position: String?, profile: String = "SIGNATUREBLOCK_SMALL_DE_NOTE"): ByteArray {
        val parameter = SignParameterImpl(ByteArrayOutputStream())
        parameter.setOriginalDoc(ByteArrayInputStream(pdf))
        // The position must end in ";" for the suffix to join: "x:100;y:300;p:2;" becomes
        // "x:100;y:300;p:2;w:230;f:80", which gives the 230-point width the first test asserts. A
        // null position stays null and turns visibility off below.
        parameter.setSignaturePosition(position?.let { it + "w:230;f:80" })
        parameter.setSignatureProfileId(profile)
        parameter.setSettings(Settings(app))
        parameter.setVisibility(position != null)
        parameter.setPlainSigner(LocalSigner)
        val status = OperationStatus(parameter.getSettings(), parameter)
        val signer = parameter.getISigner()
        // status gets the PDF object and the original stream before RequestedSignature is built
        // from status and signPDF runs. The signed bytes are then read back from that same PDF
        // object.
        status.setPdfObject(signer.buildPDFObject(status))
        status.getPdfObject().setOriginalInputStream(parameter.getOriginalDoc())
        val requested = RequestedSignature(status)
        signer.signPDF(status.getPdfObject(), requested, signer.buildSignaturInterface(LocalSigner, parameter, requested), app)
        return status.getPdfObject().getSignedDocument()
    }

    private fun pages(count: Int): ByteArray = PDDocument().use { document ->
        repeat(count) { document.addPage(PDPage(PDRectangle.A4)) }
        ByteArrayOutputStream().also { document.save(it) }.toByteArray()
    }

    @Test
    fun signsTheBlockOnTheChosenPageOfATwoPagePdf() {
        val signed = sign(pages(2), "x:100;y:300;p:2;")
        val (page, rectangle, text) = placement(signed, verify(signed))
        assertEquals(2, page)
        assertEquals(100f, rectangle.lowerLeftX, 0.01f)
        // upperRightY matching the requested y shows that y gives the block's top edge and x its
        // left edge.
        assertEquals(300f, rectangle.upperRightY, 0.01f)
        assertEquals(230f, rectangle.width, 0.01f)
        // PDF literal strings sit in parentheses and Do paints an XObject, so this finds the
        // label, the name and a drawn XObject in the appearance stream.
        assertTrue(text, text.contains("(Unterzeichner)") && text.contains("(Max Mustermann)") && text.contains(" Do"))
    }

    @Test
    fun addsTheRequestedPageAndSignsOnItInEnglish() {
        // The unsigned test PDF has one page, so asking for page 2 makes the signer append a page,
        // and that page's height must be A4's.
        val signed = sign(TestPdfs.unsigned(), "x:50;y:800;p:2;", "SIGNATUREBLOCK_SMALL_EN_NOTE")
        val (page, rectangle, text) = placement(signed, verify(signed))
        assertEquals(2, page)
        assertEquals(PDRectangle.A4.height, PDDocument.load(signed).use { it.getPage(1).mediaBox.height }, 0.01f)
        assertEquals(800f, rectangle.upperRightY, 0.01f)
        assertTrue(text, text.contains("(Signatory)"))
    }

    @Test
    fun signsWithoutBlockAndSignsASignedPdfAgain() {
        val once = sign(TestPdfs.unsigned(), null)
        val (_, rectangle, _) = placement(once, verify(once))
        // Without a position, the field's widget has a zero-width rectangle, so no block is
        // visible.
        assertEquals(0f, rectangle.width, 0f)
        val twice = sign(once, "x:72;y:200;p:1;")
        verify(twice, signatures = 2)
        // the first revision stays as it was signed
        assertTrue(twice.copyOfRange(0, once.size).contentEquals(once))
    }
}

/** Checks every signature of the PDF and returns the newest one's field. */
fun verify(pdf: ByteArray, signatures: Int = 1): PDSignatureField = PDDocument.load(pdf).use { document ->
    val fields = document.signatureFields
    assertEquals(signatures, fields.size)
    for (field in fields) {
        val signature = field.signature
        assertEquals("ETSI.CAdES.detached", signature.subFilter)
        // getSignedContent returns the bytes the byte range covers, and the detached value from
        // getContents is checked against them.
        val cms = CMSSignedData(CMSProcessableByteArray(signature.getSignedContent(pdf)), signature.getContents(pdf))
        val signerInfo = cms.signerInfos.signers.single()
        // single() fails unless exactly one signer and one certificate are embedded, as
        // LocalSigner adds. The check uses that certificate's key alone, with no chain.
        val certificate = cms.certificates.getMatches(null).single() as X509CertificateHolder
        assertTrue(signerInfo.verify(JcaSimpleSignerInfoVerifierBuilder().build(certificate)))
    }
    val newest = fields.last()
    val range = newest.signature.byteRange
    // The second range's start plus its length must equal the file size, so nothing follows the
    // newest signed revision: [0 120 4242 77] fits a 4319-byte file.
    assertEquals(pdf.size, range[2] + range[3])
    newest
}

/** The page (from 1) holding the field's widget, its rectangle, and the text of its appearance. */
fun placement(pdf: ByteArray, field: PDSignatureField): Triple<Int, PDRectangle, String> = PDDocument.load(pdf).use { document ->
    val widget = document.signatureFields.single { it.fullyQualifiedName == field.fullyQualifiedName }.widgets.single()
    // Widgets are matched by their COS object. The result counts pages from 1, and a widget that
    // is on no page gives 0.
    val page = document.pages.indexOfFirst { p -> p.annotations.any { it.cosObject == widget.cosObject } } + 1
    val appearance = widget.normalAppearanceStream?.contentStream?.createInputStream()?.readBytes()
    // ISO-8859-1 maps each byte to one char, so content-stream operators read as written. A
    // missing appearance gives an empty string.
    Triple(page, widget.rectangle, appearance?.let { String(it, Charsets.ISO_8859_1) } ?: "")
}
