package at.lanrotia.mobsig.library.fragments;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.dataClasses.SL2Response;
import at.lanrotia.mobsig.library.task.SL2Task1;
import at.lanrotia.mobsig.library.task.SL2Task1Listener;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.SLCommand;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import java.io.ByteArrayInputStream;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongycastle.util.encoders.Base64;

public class SL2Step1Task extends DefaultFragment implements SL2Task1Listener {

    private final static Logger LOGGER = LoggerFactory.getLogger(GetSignerInfoFragment.class);

    private View rootView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOGGER.info("onCreateView");
        title = getLifecycleActivity().getString(R.string.waiting_head);
        rootView = null;

        if (ThemeUtil.isOegv(context)) {
            rootView = inflater.inflate(R.layout.fragment_oegv_waiting, container, false);

            fragmentActivity.disableBackIcon();
        } else {
            rootView = inflater.inflate(R.layout.fragment_lanrotia_waiting, container, false);
        }

        TextView waitingText = (TextView) rootView.findViewById(R.id.waiting_text);
        if (waitingText != null) {
            waitingText.setText(R.string.waiting_loading_data);
        }

        // The submit task is started on every view creation.
        startSubmitCommandTask();


        return rootView;
    }

    public void startSubmitCommandTask() {

        // A missing or empty command ends in Status.FAILURE and no task is started.
        String sl2cmd = SLCommand.parseCommand(fragmentActivity.getIntent());

        if(sl2cmd != null && !sl2cmd.isEmpty()) {
            LOGGER.debug("Received command " + sl2cmd);
        } else {
            fragmentActivity.handleError(Status.FAILURE, true);
            return;
        }


        // get reqID and transactionID from sl2cmd
        try {
            // Decoding is best effort. A decode or JSON error is only logged, missing keys leave
            // the activity fields as they were, and the still-encoded sl2cmd is sent regardless.
            String decodedCmd = new String(Base64.decode(sl2cmd),"UTF-8");
            JSONObject obj = new JSONObject(decodedCmd);

            if (obj.has("reqID")) {
                fragmentActivity.reqID = obj.getString("reqID");
                LOGGER.debug("reqID = " + fragmentActivity.reqID );
            }
            if (obj.has("transactionID")) {
                fragmentActivity.transactionID = obj.getString("transactionID");
                LOGGER.debug("transactionID = " + fragmentActivity.transactionID );
            }
        } catch (Exception e) {
            LOGGER.error("Error parsing sl2command", e);
        }

        // send to server
        SL2Task1 st = null;
        // Only the first available identity source is used; the later branches run only when the
        // earlier fields are null.
        if (fragmentActivity.appName != null) {
            st = new SL2Task1(fragmentActivity.server, fragmentActivity.getApiKey(), context, this, sl2cmd, fragmentActivity.slIPCReturnUrl, fragmentActivity.appName, fragmentActivity.appSignature);
        }
        else if (fragmentActivity.packageName != null) {
            String pubkey = getPubKey(fragmentActivity.packageName);
            st = new SL2Task1(fragmentActivity.server, fragmentActivity.getApiKey(), context, this, sl2cmd, fragmentActivity.slIPCReturnUrl, fragmentActivity.packageName, pubkey );
        }
        else if (fragmentActivity.referrerUri != null) {
            String referrerUri = fragmentActivity.referrerUri;
            if (referrerUri.startsWith("android-app://")) {
                referrerUri = referrerUri.replace("android-app://","");
            }
            st = new SL2Task1(fragmentActivity.server, fragmentActivity.getApiKey(), context, this, sl2cmd, fragmentActivity.slIPCReturnUrl, referrerUri, "");
        }
        else {
            st = new SL2Task1(fragmentActivity.server, fragmentActivity.getApiKey(), context, this, sl2cmd, fragmentActivity.slIPCReturnUrl, "", "" );
        }
        st.execute();
    }


    /**
     * Parses the package's first signing certificate as X.509 and returns the string form of its
     * public key. Returns "" when the package has no signatures or any step throws, including when
     * the package is not found.
     */
    private String getPubKey(String packageName) {
        String ret = "";
        PackageManager pm = fragmentActivity.getApplicationContext().getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);

            if (packageInfo.signatures.length > 0) {
                Signature signature = packageInfo.signatures[0];
                byte[] signatureBytes = signature.toByteArray();

                CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                X509Certificate cert = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(signatureBytes));
                PublicKey pk = cert.getPublicKey();
                LOGGER.debug("pk.toString(): " + pk.toString());
                ret = pk.toString();
            }
        } catch (Exception ex) {
            LOGGER.error("Exception: ", ex);
        }

        return ret;
    }


    @Override
    public void task1finished(SL2Response resp) {
        LOGGER.debug("Task 1 finished");
        if (resp.wasSuccessful()) {
            SL2PasswordFragment pf = new SL2PasswordFragment();
            pf.SessionId = resp.getSessionId();
            FragmentUtil.replaceFragment(fragmentActivity, pf);
            return;
        }
        else {
            if (resp.getStatus() == Status.ERROR_WITH_USER_MESSAGE)
                ErrorMsgFragment.showUserMessage(fragmentActivity, resp.getErrorMessage());
            else {
                // The error code is unboxed for the comparisons below, so it must not be null on
                // this path.
                Integer errorCode = resp.getErrorCode();
                LOGGER.error("Task 1 erroneous " + resp.getStatus() + "/" + errorCode.toString());
                if (113 == errorCode.intValue())
                    fragmentActivity.handleError(19, true);
                else {
                    if (114 == errorCode.intValue())
                        fragmentActivity.handleError(20, true);
                    else {
                        fragmentActivity.handleError(resp.getStatus(), true);
                    }
                }
            }
        }
    }

}
