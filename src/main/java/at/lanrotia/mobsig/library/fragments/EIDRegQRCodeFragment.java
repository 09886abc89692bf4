/*
 * Completes eID registration by reading a QR code, checking that it names the configured server
 * and has type "4", and sending it with the TAN and session id to the server. The caller must set
 * sessionId and tanData first. Content comes from the camera view through onQrViewResult, or in
 * test mode from a typed prompt through onTestModeQRSucceeded. Both paths end in
 * handleQRCodeContent, which pauses the camera, shows the spinner, validates and starts
 * SendQrCodeTask. handleQrResponse then opens the eID status screen on OK or shows a wrong-code
 * notice, whose confirmation comes back through confirm and restarts the camera. Network and other
 * errors go to the activity's handleError, and the screen is kept on while the view exists.
 */
package at.lanrotia.mobsig.library.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.constants.QRStatus;
import at.lanrotia.mobsig.library.dataClasses.TANData;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.qr.QrViewFinderAndPreview;
import at.lanrotia.mobsig.library.qr.QrViewFinderAndPreviewListener;
import at.lanrotia.mobsig.library.task.SendQrCodeTask;
import at.lanrotia.mobsig.library.task.SendQrCodeTaskListener;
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
 * Fragment for finishing eID registration process
 * by scanning a QR code
 */

public class EIDRegQRCodeFragment extends DefaultFragment implements TestModeQRInputCallback, ConfirmCallbackInterface, QrViewFinderAndPreviewListener, SendQrCodeTaskListener  {

    public String sessionId;
    public TANData tanData;
    private static final Logger LOGGER = LoggerFactory.getLogger(EIDRegQRCodeFragment.class);
    /**
     * Passed to NotifyUser with this fragment as callback, so confirm can recognise the wrong-code
     * notice and restart the camera; any other id passes 1 to handleError.
     */
    private static final int NOTIFICATION_ID_WRONG_QR_CODE = 1;

    private View rootView;

    private ProgressBar progressBar = null;

    private QrViewFinderAndPreview qrViewHandler;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        LOGGER.info("onCreateView");

        title = getString(R.string.lanrotia_eid_reg_title);

        // Set here and cleared in onDestroyView, so the screen stays on for as long as this view
        // exists.
        fragmentActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        rootView = inflater.inflate(R.layout.fragment_lanrotia_eid_reg_qrcode, container, false);

        // The four border views around the scan area get the theme background colour; each may be
        // absent from the layout.
        int bgcol = ThemeUtil.getBgColor(fragmentActivity);

        View borderView = rootView.findViewById(R.id.border_left);
        if (borderView != null) borderView.setBackgroundColor(bgcol);

        borderView = rootView.findViewById(R.id.border_right);
        if (borderView != null) borderView.setBackgroundColor(bgcol);

        borderView = rootView.findViewById(R.id.border_bottom);
        if (borderView != null) borderView.setBackgroundColor(bgcol);

        borderView = rootView.findViewById(R.id.border_top);
        if (borderView != null) borderView.setBackgroundColor(bgcol);

        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar3);
        if (progressBar!=null) {
            progressBar.setVisibility(View.GONE);
        }

        qrViewHandler = (QrViewFinderAndPreview)rootView.findViewById(R.id.qrViewHandler);
        if(qrViewHandler != null) {
            qrViewHandler.setListener(this);
        }
        // In test mode the camera is not started here and the content is typed in instead.
        if (fragmentActivity.testMode) {
            TestModePrompt.showQRCodeInput(context, this);
        } else {
            if(qrViewHandler != null) {
                qrViewHandler.initCamera();
            }
        }

        return rootView;
    }

    @Override
    public void onResume() {
        LOGGER.debug("onResume");
        // qrViewHandler is used here without a null check, so the layout must contain it.
        qrViewHandler.initCamera();
        super.onResume();
    }

    @Override
    public void onPause() {
        LOGGER.debug("onPause");
        qrViewHandler.pauseCamera();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        fragmentActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroyView();
    }

    private void disableView() {
        if (progressBar!=null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    private void enableView() {
        if (progressBar!=null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onTestModeQRSucceeded(String qrcodeContent) {
        handleQRCodeContent(qrcodeContent);
    }

    @Override
    public void onTestModeQRError() {
        notifyWrongQrCode();
    }

    private void notifyWrongQrCode() {
        String text = getString(R.string.eid_reg_lanrotia_error_wrong_qr_eid_reg);
        NotifyUser.notifyError(fragmentActivity, text, this, NOTIFICATION_ID_WRONG_QR_CODE);
    }

    @Override
    public void confirm(int notificationId) {
        if (notificationId == NOTIFICATION_ID_WRONG_QR_CODE) {
            qrViewHandler.initCamera();
        } else {
            LOGGER.error("Unknown notificationId");
            fragmentActivity.handleError(1);
        }
    }

    private void handleQRCodeContent(String qrcodeContent) {

        LOGGER.debug("Received qr code " + qrcodeContent);

        // Scanning is paused first so no further results arrive while this one is checked or sent;
        // after a rejection it resumes only when the user confirms the notice.
        qrViewHandler.pauseCamera();

        disableView();

        String parsedJSON = JsonUtil.parse("system", qrcodeContent);
        String serverFromData = PreferenceData.getServer(context);

        // A missing or empty "system" entry is rejected before any server comparison.
        if (parsedJSON == null || parsedJSON.isEmpty()) {
            LOGGER.error("Parsing server from qr code failed");
            notifyWrongQrCode();
            enableView();
            return;
        }

        // the system named in the qr code has to match the configured server
        if ((parsedJSON.equals("atrustecht") && !serverFromData.equals("production.signing.example"))
                || (parsedJSON.equals("abnahme") && !serverFromData.equals("acceptance.signing.example"))
                || (parsedJSON.equals("test1") && !serverFromData.equals("test1.signing.example"))) {
            LOGGER.error("Parsing server from qr code failed qrcode= " + parsedJSON + " and prefdata=" + serverFromData);
            notifyWrongQrCode();
            enableView();
            return;
        }

        // System names other than the three listed pass the check above. parsedJSON is reused for
        // the qridentifier value, which must be present, although an empty string is accepted.
        parsedJSON = JsonUtil.parse("qridentifier", qrcodeContent);


        String type = JsonUtil.parse("type", qrcodeContent);


        if (parsedJSON == null ) {
            LOGGER.debug("qrIdentifier==null ; start notifyWrongQrCode");
            notifyWrongQrCode();
            enableView();
            return;
        }

        // The type must be exactly "4"; a missing type also fails, because the literal is the
        // receiver of equals.
        if (!("4".equals(type))) {
            LOGGER.debug("wrong qrcode for eid post activation " + type);
            notifyWrongQrCode();
            enableView();
            return;
        }

        // Server and API key are read from preferences, the same source as the server check above.
        String server = PreferenceData.getServer(context);
        String apiKey = PreferenceData.getApiKey(context);

        // The full raw QR content is sent, not the parsed identifier; the answer arrives in
        // handleQrResponse.
        SendQrCodeTask task = new SendQrCodeTask(server, apiKey, context, this, tanData.getTan(), qrcodeContent, sessionId);
        task.execute();


    }

    @Override
    public void onQrViewException(Exception e) {
        NotifyUser.displayFrameworkBugMessageAndExit(fragmentActivity);
    }

    @Override
    public void onQrViewRuntimeException(RuntimeException e) {
        NotifyUser.displayFrameworkBugMessageAndExit(fragmentActivity);
    }

    @Override
    public void onQrViewResult(String result) {
        handleQRCodeContent(result);
    }

    @Override
    public void handleQrResponse(QRStatus status) {
        // On OK the spinner is hidden after the replacement is requested. A network error passes 3
        // to handleError and any other unlisted status passes 1, and in both cases the spinner
        // stays visible.
        if (status == QRStatus.OK) {
            FragmentUtil.replaceFragment(fragmentActivity, EIDGetStatusFragment.class);
            enableView();
        } else if(status == QRStatus.NETWORK_ERROR){
            fragmentActivity.handleError(3);
        } else if(status == QRStatus.WRONG_QR_CODE) {
            notifyWrongQrCode();
            enableView();
        } else {
            fragmentActivity.handleError(1);
        }

    }
}
