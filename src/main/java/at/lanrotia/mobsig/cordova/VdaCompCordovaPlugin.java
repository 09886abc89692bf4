/*
 * Bridges JavaScript calls from a Cordova WebView to a VdaCompPlugin instance, and lets that
 * instance launch Android activities through this class. execute lowercases the action name, picks
 * a private handler, and returns at once. Each handler reads its inputs from the first JSON object
 * in args and runs the matching VdaCompPlugin call on Cordova's thread pool. Results come back
 * later through per-call error and success lambdas that log and then answer the same
 * CallbackContext. pluginInitialize must run before execute, because execute uses vdaCompPlugin
 * without a null check.
 */
package at.lanrotia.mobsig.cordova;

import android.content.Context;
import android.content.Intent;

import at.prilara.common.JsonObjectSuccess;
import at.prilara.common.SignatureButtonLabelHolder;
import at.prilara.common.VdaHelpTextHolder;
import at.prilara.common.exception.general.ExceptionUtils;
import at.prilara.vda.PluginDelegate;
import at.prilara.vda.VdaCompPlugin;

import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VdaCompCordovaPlugin extends CordovaPlugin implements PluginDelegate {

    private static final Logger log = LoggerFactory.getLogger(VdaCompCordovaPlugin.class);

    /**
     * Created once in pluginInitialize and shared by every action and by the activity-result
     * forwarding below.
     */
    private VdaCompPlugin vdaCompPlugin;



    @Override
    protected void pluginInitialize() {
        // VdaCompPlugin gets the application context, not the activity; when it needs to start or
        // finish an activity, it calls back through the PluginDelegate methods this class
        // implements.
        Context context = cordova.getActivity().getApplicationContext();
        vdaCompPlugin = new VdaCompPlugin(context, this);
    }


    /**
     * Executes the request.
     *
     * @param action          Action to execute.
     * @param args            Arguments necessary to perform the action.
     * @param callbackContext Context used to report the result to the client.
     * @return true if the action is recognized, false otherwise.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        // Runs before the action is even checked, so log updating also happens for null or unknown
        // actions.
        vdaCompPlugin.updateLogs();
        log.info("execute action: {}, Callback ID: {}", action, callbackContext.getCallbackId());

        // A null action is reported to the client through the error callback, and execute also
        // returns false as for any unrecognized action.
        if (null == action) {
            errorHandler(callbackContext).error(new IllegalArgumentException("Action is null"));
            return false;
        }

        // Lowercasing with a fixed English locale makes matching case-insensitive and independent
        // of the device language; "ActivateVDA" becomes "activatevda" and hits the first case.
        switch (action.toLowerCase(Locale.ENGLISH)) {
            case "activatevda":
                activateVda(args, callbackContext);
                break;

            case "resetpassword":
                resetPassword(args, callbackContext);
                break;

            // Both names lead to executeDeactivateVda, while the silent variant below calls
            // executeDestroyVda instead.
            case "destroyvdacomp":
            case "destroyvda":
                destroyVda(callbackContext);
                break;

            case "destroyvdasilent":
                destroyVdaSilent(callbackContext);
                break;

            case "isvdaactivated":
                isVdaActivated(callbackContext);
                break;

            case "enablevdapush":
                enableVdaPush(args, callbackContext);
                break;

            case "setpushtoken":
                setPushToken(args, callbackContext);
                break;

            case "handlevdapush":
                handleVdaPush(args, callbackContext);
                break;

            case "createsignature":
                createSignature(args, callbackContext);
                break;

            case "showvdasignatures":
                showVdaSignatures(args, callbackContext);
                break;

            case "isdevicesupported":
                isDeviceSupported(callbackContext);
                break;

            case "getvdacontracttype":
                getVdaContractType(callbackContext);
                break;

            case "getvdacontractinfo":
                getVdaContractInfo(callbackContext);
                break;

            case "getvdaeidregistrationstatus":
                getVdaEidRegistrationStatus(callbackContext);
                break;

            case "getvdaenvironment":
                getVdaEnvironment(callbackContext);
                break;

            default:
                errorHandler(callbackContext).error(new IllegalArgumentException("Action: " + action));
                return false;
        }

        // True only means the action was dispatched; the real outcome reaches the client
        // asynchronously through the callbacks.
        return true;
    }


    /**
     * Every handler submits its work to Cordova's thread pool, so execute does not block the
     * caller while VdaCompPlugin runs.
     */
    private void isDeviceSupported(CallbackContext callbackContext) {
        cordova.getThreadPool().submit(() -> vdaCompPlugin.executeDeviceSupported(errorHandler(callbackContext), successHandler(callbackContext)));
    }

    /**
     * Both environment and helpTextId are read inside the worker lambda from the same first args
     * object, so a missing key gives null or the default holder rather than an error.
     */
    private void activateVda(JSONArray args, CallbackContext callbackContext) {
        cordova.getThreadPool().submit(() ->
                vdaCompPlugin.executeActivateVda(getEnvironmentFromArgs(args), getHelpTextFromArgs(args), errorHandler(callbackContext), successHandler(callbackContext)));
    }

    private void resetPassword(JSONArray args, CallbackContext callbackContext) {
        // A missing bindingExists is passed as false and a missing otp as null; VdaCompPlugin
        // decides what to do with them.
        cordova.getThreadPool().submit(() -> vdaCompPlugin.executeResetPassword(getBindingExistsFromArgs(args), getOtpFromArgs(args), errorHandler(callbackContext), successHandler(callbackContext)));
    }

    private void isVdaActivated(CallbackContext callbackContext) {
        cordova.getThreadPool().submit(() -> vdaCompPlugin.executeVdaStatus(errorHandler(callbackContext), successHandler(callbackContext)));
    }

    private void handleVdaPush(JSONArray args, CallbackContext callbackContext) {
        cordova.getThreadPool().submit(() -> {
            // An absent pushData key reaches handleVdaPush as null, not as an error.
            String pushData = getPushDataFromArgs(args);
            vdaCompPlugin.handleVdaPush(pushData, errorHandler(callbackContext), successHandler(callbackContext));
        });
    }

    private void enableVdaPush(JSONArray args, CallbackContext callbackContext) {
        cordova.getThreadPool().submit(() -> {
            // Push stays disabled (false) when the enable flag is missing or not a boolean.
            boolean enable = getEnableFromArgs(args);
            vdaCompPlugin.activateVdaPush(enable, errorHandler(callbackContext), successHandler(callbackContext));
        });
    }

    private void setPushToken(JSONArray args, CallbackContext callbackContext) {
        cordova.getThreadPool().submit(() -> {
            String token = getPushTokenFromArgs(args);
            vdaCompPlugin.setPushToken(token, errorHandler(callbackContext), successHandler(callbackContext));
        });
    }

    private void destroyVda(CallbackContext callbackContext) {
        cordova.getThreadPool().submit(() -> vdaCompPlugin.executeDeactivateVda(errorHandler(callbackContext), successHandler(callbackContext)));
    }

    private void destroyVdaSilent(CallbackContext callbackContext) {
        cordova.getThreadPool().submit(() -> vdaCompPlugin.executeDestroyVda(errorHandler(callbackContext), successHandler(callbackContext)));
    }

    private void createSignature(JSONArray args, CallbackContext callbackContext) {
        // sl2Command, signatureButtonLabel and helpTextId all come from the same first args
        // object; the last two fall back to their DEFAULT holders.
        cordova.getThreadPool().submit(() ->
                vdaCompPlugin.executeCreateSignature(getSlCommandFromArgs(args), getSignatureButtonLabelFromArgs(args), getHelpTextFromArgs(args), errorHandler(callbackContext), successHandler(callbackContext)));
    }

    private void showVdaSignatures(JSONArray args, CallbackContext callbackContext) {
        cordova.getThreadPool().submit(() ->
                vdaCompPlugin.showVdaOpenSignatures(getHelpTextFromArgs(args), errorHandler(callbackContext), successHandler(callbackContext)));
    }

    private void getVdaContractType(CallbackContext callbackContext) {
        cordova.getThreadPool().submit(() -> vdaCompPlugin.executeVdaContractType(errorHandler(callbackContext), successHandler(callbackContext)));
    }

    private void getVdaContractInfo(CallbackContext callbackContext) {
        cordova.getThreadPool().submit(() -> vdaCompPlugin.executeVdaContractInfo(errorHandler(callbackContext), successHandler(callbackContext)));
    }

    private void getVdaEidRegistrationStatus(CallbackContext callbackContext) {
        cordova.getThreadPool().submit(() -> vdaCompPlugin.executeVdaEidRegistrationStatus(errorHandler(callbackContext), successHandler(callbackContext)));
    }

    private void getVdaEnvironment(CallbackContext callbackContext) {
        cordova.getThreadPool().submit(() -> vdaCompPlugin.executeVdaEnvironment(errorHandler(callbackContext), successHandler(callbackContext)));
    }

    /**
     * Every *FromArgs helper follows this pattern: read one key of args[0] and swallow any
     * Throwable into a fallback. For example, an empty args array makes getJSONObject(0) throw,
     * and the helper returns null.
     */
    private String getEnvironmentFromArgs(JSONArray args) {
        String environment = null;
        try {
            environment = args.getJSONObject(0).getString("environment");
        } catch (Throwable ignore) {
        }
        return environment;
    }

    /**
     * org.json getBoolean also accepts the strings "true" and "false"; anything else, or a missing
     * key, leaves the default false.
     */
    private boolean getBindingExistsFromArgs(JSONArray args){
        boolean bindingExists = false;
        try {
            bindingExists = args.getJSONObject(0).getBoolean("bindingExists");
        } catch (Throwable ignore) {
        }
        return bindingExists;
    }

    private String getOtpFromArgs(JSONArray args){
        String otp = null;
        try{
            otp = args.getJSONObject(0).getString("otp");
        }
        catch (Throwable ignore){ }
        return otp;
    }

    /**
     * A missing or non-numeric helpTextId yields VdaHelpTextHolder.DEFAULT instead of null, so
     * callers always receive a holder.
     */
    private VdaHelpTextHolder getHelpTextFromArgs(JSONArray args) {
        try {
            int id = args.getJSONObject(0).getInt("helpTextId");
            return new VdaHelpTextHolder(id);
        } catch (Throwable ignore) {
        }
        return VdaHelpTextHolder.DEFAULT;
    }

    private String getSlCommandFromArgs(JSONArray args){
        String slCommand = null;
        try{
            slCommand = args.getJSONObject(0).getString("sl2Command");
        }catch (Throwable ignore){ }
        return slCommand;
    }

    private String getPushDataFromArgs(JSONArray args){
        String pushData = null;
        try{
            pushData = args.getJSONObject(0).getString("pushData");
        }catch (Throwable ignore){ }
        return pushData;
    }

    private boolean getEnableFromArgs(JSONArray args){
        boolean enable = false;
        try{
            enable = args.getJSONObject(0).getBoolean("enable");
        }catch (Throwable ignore){ }
        return enable;
    }

    private String getPushTokenFromArgs(JSONArray args){
        String pushToken = null;
        try{
            pushToken = args.getJSONObject(0).getString("pushToken");
        }catch (Throwable ignore){ }
        return pushToken;
    }

    /**
     * Same fallback as the help text: any read failure yields SignatureButtonLabelHolder.DEFAULT.
     */
    private SignatureButtonLabelHolder getSignatureButtonLabelFromArgs(JSONArray args) {
        try {
            int id = args.getJSONObject(0).getInt("signatureButtonLabel");
            return new SignatureButtonLabelHolder(id);
        } catch (Throwable ignore) {
        }
        return SignatureButtonLabelHolder.DEFAULT;
    }

    /* helper functions */

    private at.prilara.common.Error errorHandler(CallbackContext callbackContext) {
        // Builds a fresh lambda bound to one CallbackContext; it converts the exception to JSON
        // through ExceptionUtils, logs it with the callback ID, and sends it as the error result.
        return e -> {
            JSONObject error = ExceptionUtils.toJson(e);
            log.error("errorHandler for Callback ID: " + callbackContext.getCallbackId() + ", message: " + error, e);
            callbackContext.error(error);
        };

    }

    private JsonObjectSuccess successHandler(CallbackContext callbackContext) {
        // Passes the success payload unchanged to the client after logging it under the callback
        // ID.
        return s -> {
            log.info("successHandler for Callback ID: " + callbackContext.getCallbackId() + ", message: " + s);
            callbackContext.success(s);
        };
    }




    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        log.debug("onActivityResult: request {}, result {}, intent {}", requestCode, resultCode, intent);
        // The null guard covers a result that arrives before pluginInitialize has created
        // vdaCompPlugin; such a result is only logged.
        if (vdaCompPlugin != null) {
            vdaCompPlugin.onActivityResult(requestCode, resultCode, intent);
        } else {
            log.warn("Can't call vdaCompPlugin, is null");
        }
    }

    @Override
    public void startActivityNoResult(Intent intent) {
        // No result callback is registered here, so any result of this activity is not forwarded
        // to vdaCompPlugin.
        cordova.getActivity().startActivity(intent);
    }

    @Override
    public void startActivityForResultIpc(Intent intent, int requestCode) {
        // Registering this plugin as the result callback before starting the activity makes
        // Cordova deliver the result to onActivityResult above, which hands it to vdaCompPlugin.
        cordova.setActivityResultCallback(this);
        cordova.getActivity().startActivityForResult(intent, requestCode);
    }

    @Override
    public void setResultOfActivity(int resultCode, Intent data) {
        // Sets the result for whoever started the hosting Cordova activity and then closes that
        // activity.
        cordova.getActivity().setResult(resultCode, data);
        cordova.getActivity().finish();
    }

    @Override
    public void finishActivity() {
        // Closes the hosting activity without setting a result.
        cordova.getActivity().finish();
    }
}
