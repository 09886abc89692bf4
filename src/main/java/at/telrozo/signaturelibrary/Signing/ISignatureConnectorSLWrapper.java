package at.telrozo.signaturelibrary.Signing;

import android.content.Context;

import at.prilara.vda.VdaCompPlugin;
import at.telrozo.signaturelibrary.Activity.SignatureApi;
import at.telrozo.signaturelibrary.ISignatureConnector;
import at.telrozo.signaturelibrary.RequestedSignature;
import at.telrozo.signaturelibrary.SecurityLayer.SL20Connector;
import at.telrozo.signaturelibrary.SignParameter;
import at.telrozo.signaturelibrary.Utils.exceptions.SignException;

/**
 * Has the SL2.0 endpoint of the VDA environment named by vdaEnvironment sign the byte range as a
 * CAdES signature, which the user confirms in the signature component.
 */
public class ISignatureConnectorSLWrapper implements ISignatureConnector {

    @Override
    public byte[] sign(byte[] preparedDocument, int[] byteRange, SignParameter signParam, RequestedSignature requestedSignature,
                       Context context, VdaCompPlugin vdaPlugin, SignatureApi.Callback<SignatureApi.SignatureStatus> callback,
                       String vdaEnvironment) throws SignException {
        try {
            return new SL20Connector().createSL20CadesRequest(preparedDocument, byteRange, context, vdaPlugin, callback, vdaEnvironment);
        } catch (SignException e) {
            throw e;
        } catch (Exception e) {
            throw new SignException("error.pdf.sign.01", e);
        }
    }
}
