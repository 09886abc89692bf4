/*
 * Builds an SL20 createCAdES request for a PDF whose signature area is blacked out, and sends it
 * through SL20LanroTiaHandler. createSL20CadesRequest turns excludeBytes into start/end pair
 * arrays. It wraps the blacked-out PDF and these ranges into command parameters, then a command,
 * then a generic request with a random ID. getServerUrl picks the endpoint from the VDA
 * environment name. sendSL20Request passes the request, endpoint, context and callback to a new
 * handler and returns the result of its prepare call.
 */
package at.telrozo.signaturelibrary.SecurityLayer;

import android.content.Context;

import at.lanrotia.mobsig.library.constants.SignatureServerConfig;
import at.prilara.common.VdaComponentAdapter;
import at.prilara.vda.VdaCompPlugin;
import at.telrozo.signaturelibrary.Activity.SignatureApi;
import at.telrozo.signaturelibrary.SecurityLayer.Utils.SL20JSONBuilderUtils;
import at.telrozo.signaturelibrary.SecurityLayer.Utils.SL20Utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.UUID;

public class SL20Connector {
    private static String url = "https://test1.a-trust.at/securitylayer2";
    /**
     * Maps the VDA environment name to a VdaEnvironment constant. Unknown names fall back to A, which gets
     * the default endpoint like any other unlisted constant.
     */
    private String getServerUrl(String vdaEnvironment){
        String serverUrl;
        VdaComponentAdapter.VdaEnvironment env;
        try {
            // valueOf throws NullPointerException for a null vdaEnvironment, and this catch does not
            // handle it.
            env = VdaComponentAdapter.VdaEnvironment.valueOf(vdaEnvironment);
        }catch (IllegalArgumentException e){
            env = VdaComponentAdapter.VdaEnvironment.A;
        }
        switch (env){
            case P:
                serverUrl = "https://handy-signatur.at/securitylayer2";
                break;
            case Q:
                serverUrl = "https://hs-abnahme.a-trust.at/securitylayer2";
                break;
            default:
                // the setting that points the test environment at another server (SignatureServerConfig)
                String testServer = System.getProperty(SignatureServerConfig.SETTING_SERVER);
                // Only the default branch reads this property to override the endpoint. The
                // literal path is appended directly, so the property value must end with a
                // separator, for example a base ending in a slash followed by securitylayer2.
                serverUrl = testServer == null ? "https://test1.a-trust.at/securitylayer2" : testServer + "securitylayer2";
        }

        return serverUrl;
    }

    public byte[] createSL20CadesRequest(byte[] pdfForDecode, int[] excludeBytes, Context appContext, VdaCompPlugin vdaComponentPlugin, SignatureApi.Callback<SignatureApi.SignatureStatus> callback, String vdaEnvironment) throws Exception {
        SL20Connector sl20Con = new SL20Connector();
        ArrayList<JsonElement> excludeByteRanges = new ArrayList<>();
        // The result is read below as a flat list of start/end pairs.
        int[] rangesPairHelper = SL20Utils.buildExcludeRange(excludeBytes);
        String reqID  = UUID.randomUUID().toString();
        boolean isneg = excludeBytes.length % 2 != 0;
        //create exlude range json
        for(int i = 0; i < rangesPairHelper.length/2;i++){
            JsonArray exRangesJ = new JsonArray();
            exRangesJ.add(rangesPairHelper[i*2]);
            exRangesJ.add(rangesPairHelper[i*2+1]);
            excludeByteRanges.add(exRangesJ);
        }
        // The content is the PDF with the excluded bytes blacked out, sent for detached CAdES
        // signing as application/pdf, with the ranges listed alongside.
        JsonObject createCAdESCommandParameters = SL20JSONBuilderUtils.createCreateCAdESCommandParameters(
                "SecureSignatureKeypair",
                SL20Utils.blackOutSignature(pdfForDecode, excludeBytes),null,"detached","application/pdf",
                true,excludeByteRanges,"cAdES",null,null);

        JsonObject command = SL20JSONBuilderUtils.createCommand("createCAdES",createCAdESCommandParameters);
        JsonObject sl20Request = SL20JSONBuilderUtils.createGenericRequest(reqID, null, command , null);
        // The endpoint is resolved here, so a null environment name throws before anything is
        // sent.
        return sl20Con.sendSL20Request(sl20Request, getServerUrl(vdaEnvironment), appContext, vdaComponentPlugin, callback);
    }

    public byte[] sendSL20Request(JsonObject request, String vdaUrl, Context appContext, VdaCompPlugin vdaComponentPlugin, SignatureApi.Callback<SignatureApi.SignatureStatus> callback) throws Exception {

        // A new handler is made for each request, and prepare(vdaComponentPlugin) yields the bytes
        // returned to the caller.
        SL20LanroTiaHandler at_handler = new SL20LanroTiaHandler(request,vdaUrl,appContext, callback);
        return at_handler.prepare(vdaComponentPlugin);
    }
}
