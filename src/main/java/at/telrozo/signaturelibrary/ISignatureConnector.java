package at.telrozo.signaturelibrary;

import android.content.Context;

import at.prilara.vda.VdaCompPlugin;
import at.telrozo.signaturelibrary.Activity.SignatureApi;
import at.telrozo.signaturelibrary.Utils.exceptions.SignException;

public interface ISignatureConnector
{
    /**
     * Like the plain signing call, but it also takes the Android context, the VDA plugin, the
     * status callback and the VDA environment.
     */
    byte[] sign(byte[] preparedDocument, int[] byteRange, SignParameter signParam, RequestedSignature requestedSignature, Context context, VdaCompPlugin vdaPlugin, SignatureApi.Callback<SignatureApi.SignatureStatus> callback, String vdaEnvironment) throws SignException, InterruptedException;

}
