package at.telrozo.signaturelibrary.Signing;

import at.telrozo.signaturelibrary.IPlainSigner;
import at.telrozo.signaturelibrary.RequestedSignature;
import at.telrozo.signaturelibrary.SecurityLayer.Utils.SL20Utils;
import at.telrozo.signaturelibrary.SignParameter;
import at.telrozo.signaturelibrary.Utils.Utils;
import at.telrozo.signaturelibrary.Utils.exceptions.SignException;

import com.tom_roush.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;

import java.io.IOException;
import java.io.InputStream;

/**
 * Adapts an IPlainSigner to the PDFBox signing callback by handing it the full signed range and
 * its byte range.
 */
public class SignerWrapper implements PDFASPDFBOXSignatureInterface {

    public IPlainSigner plainSigner;
    public SignParameter parameter;
    public RequestedSignature requestedSignature;
    /**
     * Filled on each sign() call and left for later readers of this wrapper.
     */
    public int[] byteRange;

    public SignerWrapper(IPlainSigner plainSigner, SignParameter parameter, RequestedSignature requestedSignature){
        this.plainSigner = plainSigner;
        this.parameter = parameter;
        this.requestedSignature = requestedSignature;
    }
    /**
     * Used to get the PDF Filter Name for the Digital Signature.
     */
    @Override
    public String getPDFFilter() {
        return plainSigner.getPDFFilter();
    }

    /**
     * Used to get the PDF SubFilter Name for the Digital Signature.
     *
     * @return Return the name of the filter for example. adbe.pkcs7.detached
     * rfc3161 etc.
     */
    @Override
    public String getPDFSubFilter() {
        return plainSigner.getPDFSubFilter();
    }

    @Override
    public byte[] sign(InputStream content) throws IOException {
        byte[] sig = null;
        byte[] inputData = Utils.inputStreamToByteArray(content);
        byteRange = SL20Utils.extractSignatureByteRange(inputData);

        try {
            sig = plainSigner.sign(inputData, byteRange, parameter, requestedSignature);
        } catch (InterruptedException | SignException e) {
            // The callback may only throw IOException; the original failure stays its cause.
            throw new IOException(e.getMessage(), e);
        }
        return sig;
    }

    @Override
    public void setPDSignature(PDSignature signature) {
    }
}
