package com.selvivex.sign.plugin

import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import androidx.core.content.FileProvider
import androidx.navigation.findNavController
import at.gv.oe.app.testing.Web
import com.selvivex.sign.plugin.api.CheckSignatureApi
import com.selvivex.sign.plugin.api.CheckSignatureApiImpl
import com.selvivex.sign.plugin.core.WorkflowManager
import com.selvivex.sign.plugin.koin.signKoinContext
import com.selvivex.sign.plugin.result.checkSignatureResultModule
import com.selvivex.sign.plugin.selectpdf.InitialUriProvider
import com.selvivex.sign.plugin.selectpdf.selectPdfModule
import com.selvivex.sign.plugin.util.FileSharingManager
import com.selvivex.sign.plugin.util.sharing.SharingManager
import com.selvivex.sign.plugin.viewpdf.base.PdfAdapter
import com.selvivex.sign.plugin.viewpdf.share.SharePdfDialogFragment
import com.selvivex.sign.plugin.viewpdf.share.pdfsigned.HasUserSharedPdfManager
import com.shockwave.pdfium.PdfDocument
import com.shockwave.pdfium.PdfiumCore
import java.io.ByteArrayOutputStream
import java.io.File
import java.math.BigInteger
import java.time.Duration
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.util.Calendar
import java.util.Date
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaCertStore
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.cms.CMSProcessableByteArray
import org.bouncycastle.cms.CMSSignedDataGenerator
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.koinApplication
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.VerificationServer

/**
 * Starts the check plugin as the app does: the Koin context PdfSignPlugin.init registers (the
 * definitions of AppModule.kt and PdfModule.kt that the check flow uses; both files wait for the
 * sign flow to compile), the verification stand-in the checksignature.url setting points at, and
 * CheckActivity with the intent PdfSignPlugin.validatePDFSignature builds.
 */
object CheckPlugin {
    val app: Context get() = RuntimeEnvironment.getApplication()
    private var server: VerificationServer? = null

    fun start() {
        Web.prepare()
        // FileProvider keeps its roots per authority across tests, each of which has its own files dir
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
        server?.stop()
        server = VerificationServer(listOf(TestPdfs.ca)).start()
        System.setProperty("checksignature.url", server!!.url())
        SharingManager.setCurrentPackageName(app.packageName)
        // system animations off, as on a test device: the result's Lottie loader then shows its last frame at once
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        // as PdfSignPlugin.init: a Koin module stays marked as loaded until it is unloaded
        signKoinContext.getOrNull()?.unloadModules(modules)
        signKoinContext.register(koinApplication {
            androidContext(app)
            modules(modules)
        })
    }

    private val modules = listOf(module {
        single<CheckSignatureApi> { CheckSignatureApiImpl() }
        single { WorkflowManager() }
        single { InitialUriProvider() }
        single { PdfiumCore(get()) }
        factory { (pdfDocument: PdfDocument?, screenSize: Point) -> PdfAdapter(get(), pdfDocument, screenSize) }
        factory { SharePdfDialogFragment() }
        single { HasUserSharedPdfManager() }
        factory { (params: FileSharingManager.FileSharingManagerParams) -> FileSharingManager(params) }
    }, selectPdfModule, checkSignatureResultModule)

    fun stop() {
        server?.stop()
        server = null
    }

    /** PdfSignPlugin.validatePDFSignature(pdfUri) */
    fun open(pdfUri: Uri?): ActivityController<CheckActivity> =
        Robolectric.buildActivity(CheckActivity::class.java, Intent(app, CheckActivity::class.java).apply {
            if (pdfUri != null) {
                data = pdfUri
                flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            }
        }).setup()

    /** A content: uri of this app's file provider for a file another app would hand in. */
    fun contentUri(name: String, bytes: ByteArray): Uri {
        val file = File(app.filesDir, "in/$name").apply { parentFile!!.mkdirs(); writeBytes(bytes) }
        return FileProvider.getUriForFile(app, app.getString(R.string.authority), file)
    }

    fun destination(activity: CheckActivity): Int? = activity.findNavController(R.id.navHost).currentDestination?.id

    /** Like Web.await, but lets the main looper's clock run, so that animations (the result's Lottie loader) go on. */
    fun await(timeoutMillis: Long = 20_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out after $timeoutMillis ms")
            Thread.sleep(10)
        }
    }

    fun awaitDestination(activity: CheckActivity, id: Int) = await { destination(activity) == id }

    fun <T : View> view(activity: CheckActivity, id: Int): T =
        activity.supportFragmentManager.findFragmentById(R.id.navHost)!!.childFragmentManager
            .primaryNavigationFragment!!.requireView().findViewById<T>(id)!!
}

/** Test PDFs: a CA, a signer it certified, and documents that signer signed, with BC and PDFBox. */
object TestPdfs {
    private val bc = BouncyCastleProvider()
    private fun keys(): KeyPair = KeyPairGenerator.getInstance("EC", bc).apply { initialize(256) }.generateKeyPair()
    private val caKeys = keys()
    val signerKeys = keys()
    val ca = certificate("CN=Test CA,O=Test,C=AT", caKeys, "CN=Test CA,O=Test,C=AT", caKeys.private)
    val signer = certificate("CN=Max Mustermann,O=Test,C=AT", signerKeys, "CN=Test CA,O=Test,C=AT", caKeys.private)

    private fun certificate(subject: String, keys: KeyPair, issuer: String, issuerKey: PrivateKey): X509Certificate {
        val now = System.currentTimeMillis()
        val builder = JcaX509v3CertificateBuilder(X500Name(issuer), BigInteger.valueOf(now), Date(now - 86_400_000),
            Date(now + 86_400_000L * 365), X500Name(subject), keys.public)
        val holder = builder.build(JcaContentSignerBuilder("SHA256withECDSA").setProvider(bc).build(issuerKey))
        return JcaX509CertificateConverter().setProvider(bc).getCertificate(holder)
    }

    /** One page, its content stream uncompressed so that a test can change the text. */
    fun unsigned(): ByteArray = PDDocument().use { document ->
        val page = PDPage()
        document.addPage(page)
        PDPageContentStream(document, page, PDPageContentStream.AppendMode.OVERWRITE, false).use {
            it.beginText()
            it.setFont(PDType1Font.HELVETICA, 14f)
            it.newLineAtOffset(72f, 700f)
            it.showText("Vertrag ueber 100 Stueck")
            it.endText()
        }
        ByteArrayOutputStream().also { document.save(it) }.toByteArray()
    }

    fun signed(): ByteArray = PDDocument.load(unsigned()).use { document ->
        val signature = PDSignature().apply {
            setFilter(PDSignature.FILTER_ADOBE_PPKLITE)
            setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED)
            name = "Max Mustermann"
            signDate = Calendar.getInstance()
        }
        document.addSignature(signature) { content ->
            val generator = CMSSignedDataGenerator()
            generator.addSignerInfoGenerator(JcaSignerInfoGeneratorBuilder(JcaDigestCalculatorProviderBuilder().setProvider(bc).build())
                .build(JcaContentSignerBuilder("SHA256withECDSA").setProvider(bc).build(signerKeys.private), signer))
            generator.addCertificates(JcaCertStore(listOf(signer, ca)))
            generator.generate(CMSProcessableByteArray(content.readBytes()), false).encoded
        }
        ByteArrayOutputStream().also { document.saveIncremental(it) }.toByteArray()
    }

    /** The signed text "100" made "900" after signing: same length, so the file still reads. */
    fun tampered(): ByteArray {
        val bytes = signed()
        val text = String(bytes, Charsets.ISO_8859_1)
        val at = text.indexOf("ueber 100") + "ueber ".length
        bytes[at] = '9'.code.toByte()
        return bytes
    }
}
