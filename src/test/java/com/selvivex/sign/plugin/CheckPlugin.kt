package com.selvivex.sign.plugin

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import androidx.navigation.findNavController
import at.gv.oe.app.MainActivity
import at.gv.oe.app.testing.AppStart
import at.gv.oe.app.testing.Web
import com.getcapacitor.JSObject
import com.google.android.material.button.MaterialButton
import com.selvivex.sign.plugin.koin.signKoinContext
import com.selvivex.sign.plugin.viewpdf.share.SharePdfDialogFragment
import com.selvivex.sign.plugin.viewpdf.share.pdfsigned.HasUserSharedPdfManager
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
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.VerificationServer

/**
 * Starts the plugin as the app does: the app's start (MainActivity, whose SignPlugin runs PdfSignPlugin.init: its Koin
 * context, the callbacks that answer the web layer), the verification stand-in the checksignature.url setting points
 * at; signPDF and validatePDFSignature called through the bridge as the web layer calls them, and the plugin's
 * activities with the intents PdfSignPlugin builds.
 */
object CheckPlugin {
    val app: Context get() = RuntimeEnvironment.getApplication()
    private var server: VerificationServer? = null
    lateinit var host: ActivityController<MainActivity>
    private val calls = mutableListOf<String>()
    /** What the plugin answered the web layer's calls so far: "success" or the error. */
    val outcomes: List<Any> get() = calls.flatMap { Web.capacitorAnswers(it) }.map { if (it.getBoolean("success")) "success" else it.get("error") }

    fun start(vararg trusted: X509Certificate = arrayOf(TestPdfs.ca)) {
        // FileProvider keeps its roots per authority across tests, each of which has its own files dir
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
        server?.stop()
        server = VerificationServer(trusted.toList()).start()
        System.setProperty("checksignature.url", server!!.url())
        // system animations off, as on a test device: the result's Lottie loader then shows its last frame at once
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        calls.clear()
        host = AppStart.launch()
    }

    private val started = mutableListOf<ActivityController<*>>()

    /** Stops the stand-in and ends the activities the plugin started (their collectors of app-wide channels with them), then the app's. */
    fun stop() {
        started.onEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }.clear()
        host.close()
        server?.stop()
        server = null
    }

    /** The activity PdfSignPlugin started (signPDF or validatePDFSignature), created and shown. */
    fun <T : Activity> started(type: Class<T>): ActivityController<T> {
        Web.await({ shadowOf(host.get()).peekNextStartedActivity() != null }, 10_000)
        val intent = shadowOf(host.get()).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        // an activity's startActivity is a startActivityForResult without request code
        if (shadowOf(host.get()).peekNextStartedActivityForResult()?.intent === intent) shadowOf(host.get()).nextStartedActivityForResult
        return Robolectric.buildActivity(type, intent).setup().also { started.add(it) }
    }

    /** signPDF or validatePDFSignature ({url} given a uri) as the web layer calls it; the activity the plugin opens. */
    fun <T : Activity> call(method: String, pdfUri: Uri?, type: Class<T>): ActivityController<T> {
        val options = JSObject().apply { if (pdfUri != null) put("url", pdfUri.toString()) }
        shadowOf(host.get()).clearNextStartedActivities() // earlier starts (the signature component's) are done with
        calls.add(Web.send(host.get().bridge, "SignPlugin", method, options))
        return started(type)
    }

    fun open(pdfUri: Uri?): ActivityController<CheckActivity> = call("validatePDFSignature", pdfUri, CheckActivity::class.java)

    /** A content: uri of this app's file provider for a file another app would hand in. */
    fun contentUri(name: String, bytes: ByteArray): Uri {
        val file = File(app.filesDir, "in/$name").apply { parentFile!!.mkdirs(); writeBytes(bytes) }
        return FileProvider.getUriForFile(app, app.getString(R.string.authority), file)
    }

    fun destination(activity: Activity): Int? = activity.findNavController(R.id.navHost).currentDestination?.id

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

    fun awaitDestination(activity: Activity, id: Int) = await { destination(activity) == id }

    fun <T : View> view(activity: FragmentActivity, id: Int): T =
        activity.supportFragmentManager.findFragmentById(R.id.navHost)!!.childFragmentManager
            .primaryNavigationFragment!!.requireView().findViewById<T>(id)!!

    /** Saves through the share dialog: the document picker's answer is a file the test reads back. */
    fun saveAndShare(activity: FragmentActivity, expected: ByteArray, name: String) {
        view<MaterialButton>(activity, R.id.btnBottom).performClick()
        val dialog = { activity.supportFragmentManager.findFragmentByTag("share") as SharePdfDialogFragment? }
        CheckPlugin.await { dialog()?.dialog?.isShowing == true }
        dialog()!!.dialog!!.findViewById<TextView>(R.id.tvSaveToDevice)!!.performClick()
        CheckPlugin.await { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val create = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.action)
        assertEquals(name to "application/pdf", create.getStringExtra(Intent.EXTRA_TITLE) to create.type)
        val target = File(app.externalCacheDir, name)
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, Intent().setData(Uri.fromFile(target)))
        CheckPlugin.await { target.length() > 0 }
        assertTrue(target.readBytes().contentEquals(expected))
        assertTrue(signKoinContext.get().get<HasUserSharedPdfManager>().hasUserSharedPdf)

        view<MaterialButton>(activity, R.id.btnBottom).performClick()
        CheckPlugin.await { dialog()?.dialog?.isShowing == true }
        dialog()!!.dialog!!.findViewById<TextView>(R.id.tvExtern)!!.performClick()
        CheckPlugin.await { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND to "application/pdf", send.action to send.type)
        val stream = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals(app.getString(R.string.authority), stream.authority)
        assertTrue(app.contentResolver.openInputStream(stream)!!.readBytes().contentEquals(expected))
        val excluded = chooser.getParcelableArrayExtra(Intent.EXTRA_EXCLUDE_COMPONENTS)!!.map { (it as ComponentName).className }
        assertEquals(listOf("${app.packageName}.SignActivity", "${app.packageName}.CheckActivity"), excluded)
    }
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
