/*
 * Scans a registration QR code, or in test mode takes it from a prompt, checks it against the
 * configured signing server and opens the matching registration step. The QrViewFinderAndPreview
 * in the layout sends decoded text to onQrViewResult, and the test prompt sends it to
 * onTestModeQRSucceeded; both lead to handleQRCodeContent. That method uses setServerFromQrCode to
 * check the "system" field and store the server, then routes on the "type" field. A rejected code
 * shows an error notification, and confirming it restarts the camera. The screen is kept on from
 * view creation until the view is destroyed.
 */
package at.lanrotia.mobsig.library.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import androidx.annotation.NonNull;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.constants.SignatureServerConfig;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.qr.QrViewFinderAndPreview;
import at.lanrotia.mobsig.library.qr.QrViewFinderAndPreviewListener;
import at.lanrotia.mobsig.library.used.ConfirmCallbackInterface;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.JsonUtil;
import at.lanrotia.mobsig.library.util.NotifyUser;
import at.lanrotia.mobsig.library.util.TestModePrompt;
import at.lanrotia.mobsig.library.util.TestModeQRInputCallback;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Register Step 3: Fetch QR-Code
 */
public class RegisterStep3Fragment extends DefaultFragment implements TestModeQRInputCallback, ConfirmCallbackInterface, QrViewFinderAndPreviewListener {
    /**
     * Shared slf4j logger for every instance of this fragment.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(RegisterStep3Fragment.class);

    // Android Specific Members
    private static final int NOTIFICATION_ID_WRONG_QR_CODE = 1;

    // qr view handler
    private QrViewFinderAndPreview qrViewHandler;

    /**
     * Holds the layout inflated for the active theme for the current view.
     */
    private View rootView = null;

    ViewGroup container;
    LayoutInflater inflater;

    /**
     * Guards against acting on more than one scan result. It is set only after a successful
     * hand-off and reset on each view creation.
     */
    private boolean qrCodeHandled = false;


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOGGER.info("onCreateView");
        rootView = null;
        // A recreated view may scan again, even if an earlier view already handed off a code.
        qrCodeHandled = false;

        // Cleared again in onDestroyView, so the flag only lasts while the scanner view exists.
        fragmentActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (ThemeUtil.isOegv(context)) {
            // Same title rule as step 2: helpTextId 1 or 2 selects the alternative Oegv title.
            title = getLifecycleActivity().getString(R.string.register_2_oegv_title);

            if(1 == fragmentActivity.helpTextId ||
                    2 == fragmentActivity.helpTextId) {
                title = getLifecycleActivity().getString(R.string.oegv_eid_reg_title);
            }
            rootView = inflater.inflate(R.layout.fragment_oegv_register_2, container, false);
            // disable back on the DefaultActivity
            fragmentActivity.disableBackIcon();
        } else {
            title = getLifecycleActivity().getString(R.string.register_2_lanrotia_title);
            // The non-Oegv layout has up to four border views around the preview; each one present
            // is painted in the theme background colour.
            rootView = inflater.inflate(R.layout.fragment_lanrotia_register_2_horizontal, container, false);

            //inflate the layout with the correct background
            final int bgColor = ThemeUtil.getBgColor(fragmentActivity);
            View borderLeft = rootView.findViewById(R.id.border_left);
            if (borderLeft != null) {
                borderLeft.setBackgroundColor(bgColor);
            }

            View borderRight = rootView.findViewById(R.id.border_right);
            if (borderRight != null) {
                borderRight.setBackgroundColor(bgColor);
            }

            View borderBottom = rootView.findViewById(R.id.border_bottom);
            if (borderBottom != null) {
                borderBottom.setBackgroundColor(bgColor);
            }

            View borderTop = rootView.findViewById(R.id.border_top);
            if (borderTop != null) {
                borderTop.setBackgroundColor(bgColor);
            }

        }

        // Pressing this button pauses the camera and switches to activation-code registration.
        Button activationCodeButton = (Button) rootView.findViewById(R.id.buttonActivationCode);
        if (activationCodeButton != null) {
            activationCodeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestActivationCode(v);
                }
            });
        }

        // Set up the qr view handler:
        qrViewHandler = rootView.findViewById(R.id.qrViewHandler);
        // The listener is only attached when the layout contains the scanner view.
        if(qrViewHandler != null) {
            qrViewHandler.setListener(this);
        }

        if (fragmentActivity.testMode) {
            // Test mode skips the camera entirely and asks for the QR text in a prompt, whose
            // callbacks are onTestModeQRSucceeded and onTestModeQRError.
            TestModePrompt.showQRCodeInput(context, this);
        } else {
            if(qrViewHandler != null) {
                qrViewHandler.initCamera();
            }
        }

        return rootView;
    }

    /**
     * if the devie is rotated, restart the camera (e.g. to update the view size)
     * @param newConfig
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {

        // Both orientation branches do the same thing: pause the camera and start it again, so the
        // preview takes the new view size.
        super.onConfigurationChanged(newConfig);

        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            qrViewHandler.pauseCamera();
            qrViewHandler.initCamera();
        }else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            qrViewHandler.pauseCamera();
            qrViewHandler.initCamera();
        }

    }


    /**
     * Called via onClick if the activation code button has been pressed
     *
     * @param view
     */
    public void requestActivationCode(View view) {
        // The camera is paused before the fragment is replaced, so the preview is not left
        // running.
        qrViewHandler.pauseCamera();
        RegisterTaskFragment taskFragment = new RegisterTaskFragment();
        taskFragment.qrIdentifier = null;
        taskFragment.activationCodeRequested = true;

        FragmentUtil.replaceFragment(fragmentActivity, taskFragment);
    }

    @Override
    public void onResume() {
        LOGGER.debug("onResume");
        // Starts the camera when the fragment becomes visible, and again after returning from the
        // background.
        qrViewHandler.initCamera();
        super.onResume();
    }

    @Override
    public void onPause() {
        LOGGER.debug("onPause");
        // Pauses the camera on every pause, matching the start in onResume.
        qrViewHandler.pauseCamera();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Removes the keep-screen-on flag added in onCreateView.
        fragmentActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroyView();
    }

    @Override
    public void onTestModeQRSucceeded(String qrIdentifier) {
        // Test input goes through the same checks and routing as a real scan.
        handleQRCodeContent(qrIdentifier);
    }
    @Override
    public void onTestModeQRError() {
        // The test prompt reports an input error through the same wrong-code notification.
        notifyWrongQrCode();
    }


    /**
     * notify
     */
    private void notifyWrongQrCode() {

        String info;
        if (ThemeUtil.isOegv(context)) {
            // The error text depends on the theme, but the notification id is always
            // NOTIFICATION_ID_WRONG_QR_CODE, which confirm uses to restart the scanner.
            info = getString(R.string.register_2_oegv_error_wrong_qr_code);
        } else {
            info = getString(R.string.register_2_lanrotia_error_wrong_qr_code);
        }

        NotifyUser.notifyError(fragmentActivity, info, this, NOTIFICATION_ID_WRONG_QR_CODE);
    }

    /**
     * set failed, restart scanner...
     *
     * @param notificationId
     */
    @Override
    public void confirm(int notificationId) {
        // Confirming the wrong-code notification starts the camera again for another scan; any
        // other id is passed to handleError(1).
        if (notificationId == NOTIFICATION_ID_WRONG_QR_CODE) {
            qrViewHandler.initCamera();
        } else {
            LOGGER.error("Unknown notificationId");
            fragmentActivity.handleError(1);
        }
    }

    /**
     * Handles the Processed data. I.e. Activate mobile phone.
     */
    private synchronized void handleQRCodeContent(String data) {
        // Synchronized, so a camera callback and the test prompt cannot run the check-and-route
        // sequence at the same time.
        LOGGER.debug("Received qr code " + data);

        // Results that arrive after a successful hand-off are dropped, so the next fragment is not
        // pushed twice.
        if (qrCodeHandled) {
            LOGGER.warn("qrCodeHandled=true - abort!");
            return;
        }

        // Check if correct QR Code. In this case we search for a server which is part of QRIdentifier.
        if (!setServerFromQrCode(context, data, PreferenceData.getServer(context))) {
            notifyWrongQrCode();
            qrCodeHandled = false;
        } else {

            // Reads back the value that setServerFromQrCode just stored.
            fragmentActivity.server = PreferenceData.getServer(context);

            // Both fields are read from the full QR payload; type is compared as a string, so "1",
            // "2" and "3" are the only accepted values.
            String qrIdentifier=JsonUtil.parse("qridentifier", data);
            String type = JsonUtil.parse("type", data);


            // type = 1  =>  normal qr code
            // type = 2  =>  eID registration qr code (prereg, no tan)
            // type = 3  =>  eID registration qr code (tan required)
            if (qrIdentifier == null) {
                LOGGER.debug("qrIdentifier==null ; start notifyWrongQrCode");
                notifyWrongQrCode();
            } else if ("1".equals(type)) {
                LOGGER.debug("type==1 ; start RegisterTaskFragment");
                RegisterTaskFragment taskFragment = new RegisterTaskFragment();
                // Type 1 passes only the identifier; RegisterTaskFragment then registers and
                // activates without an activation code.
                taskFragment.qrIdentifier = qrIdentifier;

                FragmentUtil.clearBackstackAndSetNewTopActivity(fragmentActivity, taskFragment);

                qrCodeHandled = true;
            } else if ("2".equals(type)) {
                LOGGER.debug("type==2 ; start EIDRegisterTaskFragment, prereg");
                EIDRegisterTaskFragment taskFragment = new EIDRegisterTaskFragment();
                // Types 2 and 3 also pass the raw payload and differ only in tanRequired and
                // preRegistration: type 2 sets false/true, type 3 sets true/false.
                taskFragment.tanRequired = false;
                taskFragment.qrIdentifier = qrIdentifier;
                taskFragment.qrCodeData = data;
                taskFragment.preRegistration = true;
                FragmentUtil.clearBackstackAndSetNewTopActivity(fragmentActivity, taskFragment);
                qrCodeHandled = true;

            } else if ("3".equals(type)) {
                LOGGER.debug("type==3 ; start EIDRegisterTaskFragment, tanrequired");
                EIDRegisterTaskFragment taskFragment = new EIDRegisterTaskFragment();
                taskFragment.tanRequired = true;
                taskFragment.qrIdentifier = qrIdentifier;
                taskFragment.qrCodeData = data;
                taskFragment.preRegistration = false;
                FragmentUtil.clearBackstackAndSetNewTopActivity(fragmentActivity, taskFragment);
                qrCodeHandled = true;
            } else {
                LOGGER.debug("else ; start notifyWrongQrCode");
                notifyWrongQrCode();
                qrCodeHandled = false;
            }
        }
    }


    /**
     * Set the default server to the server retrieved from the QR Code
     *
     * @param context
     * @param qrCodeContent
     * @param defaultServer
     * @return
     */
    private static boolean setServerFromQrCode(Context context, String qrCodeContent, String defaultServer) {

        // Stays empty only on paths that return false, so an empty server is never stored.
        String usedServer = "";

        // Read the system type from the qridentifier.
        String system = JsonUtil.parse("system", qrCodeContent);

        // A code without a "system" field is rejected before any preference is written.
        if (system == null || system.isEmpty()) {
            LOGGER.error("Parsing server from qr code failed");
            return false;
        }

        // set the default server
        // no automatic detection for custom servers!
        if (defaultServer == null || defaultServer.isEmpty()) {
            // An unset stored server is treated as "automatic", so the QR code's system chooses
            // the host.
            defaultServer = "automatic";
        }

        // In automatic mode the system maps straight to a host. For example, "abnahme" gives
        // "acceptance.signing-server.example" and "test1" gives the test environment.
        if (defaultServer.equals("automatic")) {
            if (system.equals("atrustecht")) {
                usedServer = "handy-signatur.at";
            } else if (system.equals("abnahme")) {
                usedServer = "acceptance.signing-server.example";
            } else if (system.equals("test1")) {
                usedServer = SignatureServerConfig.TEST_ENVIRONMENT;
            } else {
                // could not match any known server
                return false;
            }
        } else {
            // Check if both servers match
            if (system.equals("atrustecht") && defaultServer.equals("handy-signatur.at")) {
                usedServer = "handy-signatur.at";
            } else if (system.equals("abnahme") && defaultServer.equals("acceptance.signing-server.example")) {
                usedServer = "acceptance.signing-server.example";
            } else if (system.equals("test1") && defaultServer.equals(SignatureServerConfig.TEST_ENVIRONMENT)) {
                usedServer = SignatureServerConfig.TEST_ENVIRONMENT;
            } else {
                // could not match any known server
                return false;
            }
        }

        // The server is stored only when a known system matched, and the method then returns true.
        PreferenceData.setServer(context, usedServer);

        return true;
    }

    @Override
    public void onQrViewException(Exception exception) {

        // Any scanner exception ends in the framework-bug message and exit path; there is no
        // retry.
        NotifyUser.displayFrameworkBugMessageAndExit(fragmentActivity);
    }

    @Override
    public void onQrViewRuntimeException(RuntimeException exception) {
        NotifyUser.displayFrameworkBugMessageAndExit(fragmentActivity);
    }

    @Override
    public void onQrViewResult(String qrData) {

        // Decoded camera text takes the same path as test-mode input.
        handleQRCodeContent(qrData);
    }
}
