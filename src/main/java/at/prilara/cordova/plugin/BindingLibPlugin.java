/*
 * Bridges JavaScript calls from a Cordova web app to an OegvatPlugin instance and serves as that
 * instance's delegate for Android UI and cookie work. execute lowercases the action name, runs a
 * one-time device check, and dispatches to a handler. Each handler reads its options from the
 * first object in the argument array and submits the OegvatPlugin call to Cordova's thread pool,
 * passing error and success lambdas bound to the callback context. The oegvatPlugin field is set
 * in pluginInitialize, which Cordova runs before any execute call. deviceChecked is the only other
 * shared state.
 */
package at.prilara.cordova.plugin;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.webkit.CookieManager;

import at.prilara.common.AppCertVerificationCallback;
import at.prilara.common.BindingEnvironment;
import at.prilara.common.JsonObjectSuccess;
import at.prilara.common.VdaHeader;
import at.prilara.common.VdaHelpTextHolder;
import at.prilara.common.exception.general.ExceptionUtils;
import at.prilara.oegvat.OegvatDelegate;
import at.prilara.oegvat.OegvatPlugin;

import java.net.CookieHandler;
import java.net.CookieStore;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BindingLibPlugin extends CordovaPlugin implements OegvatDelegate {

  private static final Logger log = LoggerFactory.getLogger(BindingLibPlugin.class);

  private OegvatPlugin oegvatPlugin;

  /**
   * Set to true only after a successful check; after a failed check it stays false, so the next
   * execute call runs the check again.
   */
  private boolean deviceChecked = false;  // Device check runs only once.

  @Override
  protected void pluginInitialize() {
    // The activity is passed twice and this plugin is passed as the delegate, so OegvatPlugin
    // calls back into the delegate methods below.
    oegvatPlugin = new OegvatPlugin(cordova.getActivity(), cordova.getActivity(), this);
  }

  @Override
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {

    // Runs before any validation, so it also happens for null, unknown or device-rejected actions.
    oegvatPlugin.updateLogs();

    log.info("execute action: {}, arguments: {}, Callback ID: {}", action, args, callbackContext.getCallbackId());

    // Must come before toLowerCase, which would throw a NullPointerException on a null action.
    if (action == null) {
      errorHandler(callbackContext).error(new IllegalArgumentException("Action is null"));
      return false;
    }

    // The check runs before the switch, so even an unknown action can trigger it; on failure the
    // error has already been sent to the callback.
    if (!checkDevice(callbackContext, action)) {
      return false;
    }

    // Matching is case-insensitive, so "createQrBinding" and "CREATEQRBINDING" both reach
    // createQrBinding; a fixed locale keeps letters such as "I" from lowercasing differently on
    // devices set to other languages.
    switch (action.toLowerCase(Locale.ENGLISH)) {

      // Both action names share one handler and read the same arguments.
      case "startauth":
      case "createauth":
        startAuth(args, callbackContext);
        break;

      case "startauthopenid":
        startAuthOpenId(args, callbackContext);
        break;

      case "createbinding":
        createBinding(args, callbackContext);
        break;

      case "createqrbinding":
        createQrBinding(args, callbackContext);
        break;

      case "createeidasbinding":
        createEidasBinding(args, callbackContext);
        break;

      case "hasbinding":
        hasBinding(callbackContext);
        break;

      case "destroybinding":
        destroyBinding(args, callbackContext);
        break;

      case "destroysession":
        destroySession(callbackContext);
        break;

      case "bindingkeyneedsmigration201904":
        bindingKeyNeedsMigration201904(callbackContext);
        break;

      // Returning false tells Cordova the action was not handled, in addition to the error sent
      // through the callback.
      default:
        errorHandler(callbackContext).error(new IllegalArgumentException("Action: " + action));
        return false;
    }
    // True only means the action was accepted; the actual result arrives later through the
    // callback, from the thread-pool task.
    return true;
  }

  private void bindingKeyNeedsMigration201904(CallbackContext callbackContext) {
    cordova.getThreadPool().submit(() -> oegvatPlugin.executeBindingKeyNeedsMigration201904(errorHandler(callbackContext), successHandler(callbackContext)));
  }

  /**
   * Returns true without work after the first success; otherwise runs the capability and integrity
   * check once per call until one succeeds.
   */
  private boolean checkDevice(CallbackContext callbackContext, String action) {
    if (deviceChecked) {
      return true;
    }
    try {
      oegvatPlugin.performCapabilityAndIntegrityCheck();
      deviceChecked = true;
      return true;
    } catch (Exception e) {
      log.error("checkDevice failed, destroying VDA, binding", e);

      // On failure the destroy step runs before the error is reported, and the requested action is
      // not executed.
      oegvatPlugin.executeDestroyAfterDeviceCheck();
      errorHandler(callbackContext).error(e);
      return false;
    }
  }

  private void destroySession(CallbackContext callbackContext) {
    cordova.getThreadPool().submit(() -> {

      // Clear all cookies in web view.
      CookieManager.getInstance().removeAllCookies(null);

      // Clear cookies in the default java.net cookie handler.
      try {
        // Store cookies are cleared only when the default handler is a java.net.CookieManager;
        // with no default or a different handler, that part is skipped.
        if (CookieHandler.getDefault() instanceof java.net.CookieManager) {
          CookieStore store = ((java.net.CookieManager) CookieHandler.getDefault()).getCookieStore();
          store.removeAll();
        }
      } catch (Throwable t) {
        log.error("destroySession failed", t);
      }

      // Success is reported even if clearing the java.net store failed; if building the JSON
      // somehow fails, an empty object is sent instead.
      try {
        successHandler(callbackContext).success(new JSONObject().put("success", true));
      } catch (JSONException e) {
        successHandler(callbackContext).success(new JSONObject());
      }
    });
  }

  private void destroyBinding(JSONArray args, CallbackContext callbackContext) {
    cordova.getThreadPool().submit(() -> {
      // Defaults to false when the option is absent.
      boolean revokeVda = getRevokeVdaFromArgs(args);
      oegvatPlugin.executeDestroyBinding(errorHandler(callbackContext), successHandler(callbackContext), revokeVda);
    });
  }

  private void hasBinding(CallbackContext callbackContext) {
    cordova.getThreadPool().submit(() -> {
      oegvatPlugin.executeHasBinding(errorHandler(callbackContext), successHandler(callbackContext));
    });
  }

  private void createQrBinding(JSONArray args, CallbackContext callbackContext) {
    cordova.getThreadPool().submit(() -> {
      // A missing or non-string "url" yields null, which is passed on unchecked.
      String url = getUrlFromArgs(args);
      oegvatPlugin.executeCreateQrBinding(url, errorHandler(callbackContext), successHandler(callbackContext));
    });
  }

  private void createBinding(JSONArray args, CallbackContext callbackContext) {
    cordova.getThreadPool().submit(() -> {
      String url = getUrlFromArgs(args);
      // A missing or invalid "moavda" becomes VdaHeader.valueOf(-1).
      VdaHeader moavda = getMoaVdaFromArgs(args);
      VdaHelpTextHolder helpText = getHelpTextFromArgs(args);
      oegvatPlugin.executeCreateBinding(url, moavda, helpText, errorHandler(callbackContext), successHandler(callbackContext));
    });
  }

  private void createEidasBinding(JSONArray args, CallbackContext callbackContext) {
    cordova.getThreadPool().submit(() -> {
      String url = getUrlFromArgs(args);
      oegvatPlugin.executeCreateEidasBinding(url, errorHandler(callbackContext), successHandler(callbackContext));
    });
  }

  private void startAuth(JSONArray args, CallbackContext callbackContext) {
    cordova.getThreadPool().submit(() -> {
      String authUrl = getUrlFromArgs(args);
      boolean openExternal = getOpenExternalFromArgs(args);
      boolean returnSuccessUrl = getReturnSuccessUrl(args);
      // Absent or malformed "extraQueryParams" gives an empty map, never null.
      Map<String, String> extraQueryParams = getExtraQueryParamsFromArgs(args);
      oegvatPlugin.executeStartAuth(authUrl, openExternal, extraQueryParams, returnSuccessUrl, errorHandler(callbackContext), successHandler(callbackContext));
    });
  }

  private void startAuthOpenId(JSONArray args, CallbackContext callbackContext) {
    cordova.getThreadPool().submit(() -> {
      String authUrl = getUrlFromArgs(args);
      boolean openExternal = getOpenExternalFromArgs(args);
      boolean returnSuccessUrl = getReturnSuccessUrl(args);
      VdaHeader moavda = getMoaVdaFromArgs(args);
      boolean fromExtApp = getFromExtAppFromArgs(args);
      String callingPackageName = getCallingPackageNameFromArgs(args);
      boolean hideConsent = getHideConsentFromArgs(args);
      oegvatPlugin.executeStartAuthOpenId(authUrl, moavda, openExternal, fromExtApp, hideConsent, returnSuccessUrl, errorHandler(callbackContext), successHandler(callbackContext), callingPackageName);
    });
  }

  /**
   * Copies every key of args[0].extraQueryParams into a new map; any failure, including one on a
   * single entry, discards the entries already copied and returns an empty map.
   */
  private Map<String, String> getExtraQueryParamsFromArgs(JSONArray args) {
    try {
      JSONObject jsonExtraParams = args.getJSONObject(0).getJSONObject("extraQueryParams");
      Iterator<String> it = jsonExtraParams.keys();
      Map<String, String> params = new HashMap<>();
      while (it.hasNext()) {
        String key = it.next();
        params.put(key, jsonExtraParams.getString(key));
      }
      return params;
    } catch (Throwable ignore) {
      return new HashMap<>();
    }
  }

  /**
   * Like the other boolean readers below, returns false when args is empty, the first element is
   * not an object, or the key is missing or not boolean.
   */
  private boolean getRevokeVdaFromArgs(JSONArray args) {
    try {
      return args.getJSONObject(0).getBoolean("revokeVda");
    } catch (Throwable ignored) {
      return false;
    }
  }

  private boolean getOpenExternalFromArgs(JSONArray args) {
    try {
      return args.getJSONObject(0).getBoolean("openExternal");
    } catch (Throwable ignored) {
      return false;
    }
  }

  private boolean getReturnSuccessUrl(JSONArray args) {
    try {
      return args.getJSONObject(0).getBoolean("returnSuccessUrl");
    } catch (Throwable ignored) {
      return false;
    }
  }

  private boolean getFromExtAppFromArgs(JSONArray args) {
    try {
      return args.getJSONObject(0).getBoolean("fromExtApp");
    } catch (Throwable ignored) {
      return false;
    }
  }

  private boolean getHideConsentFromArgs(JSONArray args) {
    try {
      return args.getJSONObject(0).getBoolean("hideConsent");
    } catch (Throwable t) {
      return false;
    }
  }

  private String getUrlFromArgs(JSONArray args) {
    try {
      return args.getJSONObject(0).getString("url");
    } catch (Throwable t) {
      return null;
    }
  }

  private VdaHeader getMoaVdaFromArgs(JSONArray args) {
    try {
      // Any failure, such as a missing key or a non-integer value, falls back to valueOf(-1).
      return VdaHeader.valueOf(args.getJSONObject(0).getInt("moavda"));
    } catch (Throwable t) {
      return VdaHeader.valueOf(-1);
    }
  }

  private VdaHelpTextHolder getHelpTextFromArgs(JSONArray args) {
    try {
      // Without a readable "helpTextId", the shared DEFAULT holder is used.
      int helpTextId = args.getJSONObject(0).getInt("helpTextId");
      return new VdaHelpTextHolder(helpTextId);
    } catch (Throwable t) {
      return VdaHelpTextHolder.DEFAULT;
    }
  }

  private String getCallingPackageNameFromArgs(JSONArray args) {
    try {
      String callingPackageName = args.getJSONObject(0).getString("callingPackageName");
      // The string value "null" is treated like an absent package name.
      return Objects.equals(callingPackageName, "null") ? null : callingPackageName;
    } catch (Throwable t) {
      return null;
    }
  }

  /**
   * Builds a fresh handler per call that converts the throwable with ExceptionUtils.toJson, logs
   * it with the callback ID, and sends it as the Cordova error result.
   */
  private at.prilara.common.Error errorHandler(CallbackContext callbackContext) {
    return e -> {
      JSONObject error = ExceptionUtils.toJson(e);
      log.error("errorHandler for Callback ID: " + callbackContext.getCallbackId() + ", message: " + error, e);
      callbackContext.error(error);
    };
  }

  /**
   * Logs and forwards the result object unchanged as the Cordova success result.
   */
  private JsonObjectSuccess successHandler(CallbackContext callbackContext) {
    return (JSONObject result) -> {
      log.info("successHandler for Callback ID: {}, message: {}", callbackContext.getCallbackId(), result);
      callbackContext.success(result);
    };
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    log.debug("onActivityResult: request {}, result {}, intent {}", requestCode, resultCode, intent);

    // Guards against results arriving before pluginInitialize has set the field.
    if (oegvatPlugin != null) {
      oegvatPlugin.onActivityResult(requestCode, resultCode, intent);
    } else {
      log.warn("Can't call oegvatPlugin, is null");
    }
  }

  @Override
  public void startActivityNoResult(Intent intent) {
    // FLAG_ACTIVITY_NEW_DOCUMENT makes the launched activity open as its own document in recents
    // rather than inside the Cordova activity's task.
    cordova.getActivity().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT));
  }

  @Override
  public void startActivityForResult(Intent intent, int requestCode) {
    // Registering first makes Cordova route the result to onActivityResult here, which forwards it
    // to oegvatPlugin.
    cordova.setActivityResultCallback(this);
    cordova.getActivity().startActivityForResult(intent, requestCode);
  }

  @Override
  public void startActivityVerifiedNoResult(Intent intent, AppCertVerificationCallback verificationCallback, BindingEnvironment bindingEnvironment) {
    // Do nothing.
  }

  @Override
  public void setCookie(String url, String value) {
    // The cookie is set in the WebView store and mirrored into the java.net default handler, so
    // both the web view and java.net HTTP code send it.
    webView.getCookieManager().setCookie(url, value);

    try {
      // Replaces a missing or differently typed default handler with an in-memory
      // java.net.CookieManager.
      if (!(CookieHandler.getDefault() instanceof java.net.CookieManager)) {
        CookieHandler.setDefault(new java.net.CookieManager());
      }

      java.net.CookieManager cookieManager = (java.net.CookieManager) CookieHandler.getDefault();

      // The value is wrapped as a Set-Cookie response header because CookieManager.put parses
      // cookies from headers for a given URI.
      Map<String, List<String>> cookieHeader = new HashMap<>();
      List<String> cookieList = new ArrayList<>();
      cookieList.add(value);
      cookieHeader.put("Set-Cookie", cookieList);

      // A malformed url makes URI.create throw; that is logged below, but the WebView cookie is
      // already set.
      cookieManager.put(URI.create(url), cookieHeader);

    } catch (Throwable t) {
      log.error("setCookie failed", t);
    }
  }

  @Override
  public void finishActivity() {
    // Do nothing.
  }

  @Override
  public void setResultOfActivity(int result, Intent data) {
    // Do nothing.
  }

  @Override
  public void showFragment(Fragment fragment, String tag) {
    // The two-argument form never adds a back stack entry.
    showFragment(fragment, tag, false);
  }

  @Override
  public void showFragment(Fragment fragment, String tag, boolean addToBackStack) {
    FragmentTransaction transaction = cordova.getActivity()
      .getFragmentManager()
      .beginTransaction()
      .add(fragment, tag);
    // The entry is named after the tag, so popBackStack can later target it by that name.
    if (addToBackStack) {
      transaction.addToBackStack(tag);
    }
    // Allows committing after the activity saved its state instead of throwing; the change may
    // then be lost on restore.
    transaction.commitAllowingStateLoss();
  }

  @Override
  public Fragment getFragment(String tag) {
    // Returns null when no fragment with that tag is attached.
    return cordova.getActivity()
      .getFragmentManager()
      .findFragmentByTag(tag);
  }

  @Override
  public void popBackStack(String name, int flags) {
    // FragmentManager.popBackStack is asynchronous; the pop happens when the manager next runs its
    // pending operations.
    cordova.getActivity()
      .getFragmentManager()
      .popBackStack(name, flags);
  }

  @Override
  public void showInternalErrorOnIpc(Throwable throwable) {
    // A non-cancelable dialog shows the exception's class name and message, so the user can only
    // leave by pressing OK.
    new AlertDialog.Builder(cordova.getActivity())
      .setTitle(throwable.getClass().getSimpleName())
      .setMessage(throwable.getMessage())
      .setCancelable(false)
      .setPositiveButton("OK", (dialog, which) -> {
        // Pressing OK finishes the Cordova activity.
        cordova.getActivity().finish();
      })
      .show();

  }
}
