/*
 * Holds the string keys under which a host app passes values to the library's activities as intent
 * extras, such as the server name, the API key, the help text and button label resource ids, and
 * the push enable flag. The activities read them with getStringExtra, getIntExtra or
 * getBooleanExtra.
 */
package at.lanrotia.mobsig.library;

/**
 * This file defines the parameter(s) used by the app to provide to the library
 */
public final class Parameter {
    public static final String OTP = "otp";
    public static final String SERVER = "server";
    public static final String BUTTON_LABEL_ID = "ButtonLabelId";
    public static final String HELP_TEXT_ID = "HelpTextId";
    public static final String API_KEY = "apiKey";
    public static final String HOST_APP_ID = "hostAppId";
    public static final String BINDING_CERT = "bindingCert";
    public static final String APP_NAME = "appName";
    public static final String APP_SIGNATURE_PUB_KEY = "appSignaturePubKey";
    public static final String DEVICE_FRIENDLY_NAME = "deviceFriendlyName";
    public static final String INNER_RESULT_CODE = "innerResultCode";
    public static final String INNER_RESULT_IS_HANDLED = "innerResultHandled";
    public static final String ENABLE_PUSH = "enablePush";
    public static final String PUSH_DATA = "pushData";
}
