/*
 * Sends a PDF to a SOAP verification service and turns the reply into a result for the verify
 * screen. verifyDocument builds the request properties and wraps them in a SOAP 1.1 envelope. It
 * registers class mappings so the reply deserializes into the model classes, then makes one
 * blocking HTTP call. A successful reply goes to the report's getResult. A SOAP fault shows up as
 * a ClassCastException on the response cast and is parsed by getErrorResponse, while network and
 * other failures map to ERROR results.
 */
package com.selvivex.sign.plugin.api

import android.net.Uri
import android.util.Base64

import androidx.core.net.toFile

import com.selvivex.sign.plugin.R
import com.selvivex.sign.plugin.result.CheckSignatureResultViewModel
import com.selvivex.sign.plugin.result.model.Annotation
import com.selvivex.sign.plugin.result.model.Annotations
import com.selvivex.sign.plugin.result.model.CertificateCheck
import com.selvivex.sign.plugin.result.model.FileInfo
import com.selvivex.sign.plugin.result.model.InputData
import com.selvivex.sign.plugin.result.model.SignatureCheck
import com.selvivex.sign.plugin.result.model.SignatureInfo
import com.selvivex.sign.plugin.result.model.TSLInformation
import com.selvivex.sign.plugin.result.model.VerificationReport
import com.selvivex.sign.plugin.result.model.VerifyDocumentResponse
import com.selvivex.sign.plugin.util.StringOrResInt

import java.net.Proxy
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import org.ksoap2.HeaderProperty
import org.ksoap2.SoapEnvelope
import org.ksoap2.SoapFault
import org.ksoap2.serialization.PropertyInfo
import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.ksoap2.transport.HttpResponseException
import org.ksoap2.transport.HttpTransportSE
import org.kxml2.kdom.Element

import timber.log.Timber

internal class CheckSignatureApiImpl : CheckSignatureApi {

    private val NAMESPACE = "http://reference.e-government.gv.at/namespace/verificationservice/20120922#"
    /**
     * The service address can be overridden through the checksignature.url system property;
     * otherwise the built-in default is used.
     */
    private val MAIN_REQUEST_URL = System.getProperty("checksignature.url",
        "https://pruefung.signatur.rtr.at/app/signature-verification/services/VerificationService/")

    /**
     * Builds the envelope around the request; implicitTypes leaves xsi:type attributes off the
     * serialized properties.
     */
    private fun getSoapSerializationEnvelope(request: SoapObject): SoapSerializationEnvelope =
        SoapSerializationEnvelope(SoapEnvelope.VER11).apply {
            dotNet = false
            implicitTypes = true
            bodyOut = request
        }

    /**
     * The default timeout of 180_000 ms is three minutes; a slower answer ends in
     * SocketTimeoutException, handled in verifyDocument. NO_PROXY makes the connection bypass any
     * system proxy settings.
     */
    private fun getHttpTransportSE(timeoutInMillis: Int = 180_000) =
        HttpTransportSE(Proxy.NO_PROXY, MAIN_REQUEST_URL, timeoutInMillis).apply {
            debug = false
        }

    /**
     * @param pdfUri the uri to check
     * @return the result as a [CheckSignatureResultViewModel.Result] object representing the outcome of the verification
     */
    override fun verifyDocument(pdfUri: Uri): CheckSignatureResultViewModel.Result {

        val version = PropertyInfo()
            .apply {
                namespace = NAMESPACE
                name = "Version"
                value = 2
            }


        val fileId = PropertyInfo()
            .apply {
                namespace = NAMESPACE
                name = "FileID"
                // FileID is the uri's last path segment, for example the file name; it is null for
                // a uri without path segments.
                value = pdfUri.lastPathSegment
            }


        val document = PropertyInfo()
            .apply {
                namespace = NAMESPACE
                name = "Document"
                // toFile accepts only file-scheme uris and throws for others. It and readBytes run
                // before the try block, so their exceptions reach the caller. The whole file is
                // held in memory, then Base64-encoded with DEFAULT flags, which wrap the output
                // into lines.
                value = Base64.encodeToString(pdfUri.toFile().readBytes(), Base64.DEFAULT)
            }


        val requestPDFReport = PropertyInfo()
            .apply {
                namespace = NAMESPACE
                name = "RequestPDFReport"
                value = true
            }


        val requestSignerCertificate = PropertyInfo()
            .apply {
                namespace = NAMESPACE
                name = "RequestSignerCertifcate"
                value = true
            }


        val language = PropertyInfo()
            .apply {
                namespace = NAMESPACE
                name = "Language"
                value = "de"
            }


        // Properties are serialized as child elements of VerifyDocumentRequest in the order they
        // are added here.
        val requestBody: SoapObject =
            SoapObject(NAMESPACE, "VerifyDocumentRequest").apply {
                addProperty(version)
                addProperty(fileId)
                addProperty(document)
                addProperty(requestPDFReport)
                addProperty(requestSignerCertificate)
                addProperty(language)
            }

        val envelope = getSoapSerializationEnvelope(requestBody)
        val transport = getHttpTransportSE()

        // Each mapping lets the envelope build the named reply element as the given model class,
        // so all must be registered before call parses the reply. Signature is mapped to a plain
        // SoapObject and stays an untyped node.
        envelope.addMapping(NAMESPACE, "VerifyDocumentResponse", VerifyDocumentResponse::class.java)
        envelope.addMapping(NAMESPACE, "VerificationReport", VerificationReport::class.java)
        envelope.addMapping(NAMESPACE, "TSLInformation", TSLInformation::class.java)
        envelope.addMapping(NAMESPACE, "SignatureInfo", SignatureInfo::class.java)
        envelope.addMapping(NAMESPACE, "SignatureCheck", SignatureCheck::class.java)
        envelope.addMapping(NAMESPACE, "InputData", InputData::class.java)
        envelope.addMapping(NAMESPACE, "FileInfo", FileInfo::class.java)
        envelope.addMapping(NAMESPACE, "CertificateCheck", CertificateCheck::class.java)
        envelope.addMapping(NAMESPACE, "Annotations", Annotations::class.java)
        envelope.addMapping(NAMESPACE, "Annotation", Annotation::class.java)
        envelope.addMapping(NAMESPACE, "Signature", SoapObject::class.java)

        return try {
            val headers = listOf(HeaderProperty("X-Client-ID", "YOUR_CLIENT_ID"))
            // call blocks until the reply is parsed into envelope.bodyIn, so verifyDocument has to
            // run off the Android main thread.
            transport.call("", envelope, headers)

            // When the server answers with a fault, bodyIn holds a SoapFault instead, and this
            // cast throws the ClassCastException that the fault branch below relies on.
            val response = envelope.bodyIn as VerifyDocumentResponse
            response.verificationReport.getResult(response)
        } catch (e: HttpResponseException) {
            Timber.e(e)
            CheckSignatureResultViewModel.Result.ERROR(
                title = StringOrResInt.ResInt(R.string.server_timeout_title),
                description = StringOrResInt.String("${e.statusCode}")
            )
        } catch (e: SocketTimeoutException) {
            Timber.e(e)
            CheckSignatureResultViewModel.Result.ERROR(
                title = StringOrResInt.ResInt(R.string.server_timeout_title),
                description = StringOrResInt.ResInt(R.string.server_timeout_msg)
            )
        } catch (e: UnknownHostException) {
            Timber.e(e)
            CheckSignatureResultViewModel.Result.ERROR(
                title = StringOrResInt.ResInt(R.string.server_timeout_title),
                description = StringOrResInt.ResInt(R.string.server_timeout_msg)
            )
        } catch (e: ClassCastException) {

            // This branch reads bodyIn as the fault sent by the service.
            Timber.d(e, "call failed")

            val exception = envelope.bodyIn as SoapFault

            getErrorResponse(exception).run {
                Timber.d("errorResponse: $this")
                // This return leaves verifyDocument directly from inside run. Only codes listed in
                // ErrorResponse.ErrorCodes show the server's title and info; code -1 from a parse
                // failure, or an unlisted code, gives the default ERROR.
                return if (this.isExpectedErrorCode) {
                    CheckSignatureResultViewModel.Result.ERROR(
                        title = StringOrResInt.String(this.title),
                        description = StringOrResInt.String(this.info)
                    )
                } else {
                    CheckSignatureResultViewModel.Result.ERROR()
                }
            }
        } catch (e: Exception) {
            Timber.e(e)
            CheckSignatureResultViewModel.Result.ERROR()
        }
    }

    /**
     * Reads the error code and message from the fault detail; falls back to a parse-error response.
     */
    private fun getErrorResponse(exception: SoapFault): ErrorResponse =
        try {
            // Expects the detail's first element to have a child element whose first two children
            // hold the code and the info text, for example 2100 and its message. A missing node, a
            // non-element child or non-numeric code text throws, and the catch returns
            // ErrorResponse() with code -1 and the parse-error info.
            val detail = exception.detail
            val errorCodeEl =
                (detail.getElement(0).getChild(0) as Element).getChild(0) as Element
            val infoEl =
                (detail.getElement(0).getChild(0) as Element).getChild(1) as Element
            ErrorResponse(
                errorCode = errorCodeEl.getText(0).toInt(),
                info = infoEl.getText(0)
            )
        } catch (e: Exception) {
            e.printStackTrace()
            ErrorResponse()
        }
}
