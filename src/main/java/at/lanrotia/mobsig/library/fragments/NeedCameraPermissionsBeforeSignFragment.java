/*
 * Controls entry to QR signing through the camera permission. If the permission is already granted
 * when the view is created, the fragment goes straight to SignQRFragment, initialized with
 * sessionId and data. Otherwise it shows an explanation with two buttons. The first press of the
 * next button asks the system for the permission. After a denial, either from that request or on
 * return from the settings screen, onceWrong makes the next button open the app's system settings
 * page instead, and the permission is checked again on return. Under the Oegv theme it reports
 * error 1 and shows nothing. Callers must set data and sessionId before the view is created.
 */
package at.lanrotia.mobsig.library.fragments;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.app.ActivityCompat;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.activity.BaseAppCompatActivity;
import at.lanrotia.mobsig.library.dataClasses.TANData;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A fragment to tell the user about the missing camera permissions that are needed
 * to use the QR scanning feature in the signing process.
 * User can either go to app settings or abort and go to general settings
 */
public class NeedCameraPermissionsBeforeSignFragment extends DefaultFragment {

    private static final Logger LOGGER = LoggerFactory.getLogger(NeedCameraPermissionsBeforeSignFragment.class);
    /**
     * Request code that lets onActivityResult recognize the return from the app settings screen.
     */
    private static final int REQUEST_APP_SETTINGS = 42;

    private View rootView;
    /**
     * Starts false and is only ever set to true here. Once true, the next button opens system
     * settings instead of asking again.
     */
    private boolean onceWrong = false;

    /**
     * Both fields are set by the caller and handed unchanged to SignQRFragment.init.
     */
    public TANData data;
    public String sessionId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LOGGER.info("onCreateView");
        rootView = null;

        if (ThemeUtil.isOegv(context)) {
            // an error, currently oegv is not allowed to use QR code signing!
            LOGGER.error("oegv with sign qr not allowed");
            fragmentActivity.handleError(1);
            // A null view means this fragment shows nothing; the activity's error handling takes
            // over.
            return null;
        }

        if (hasPermissions()) {
            continueWithQrSign();
            // The replacement has already been requested, so no layout is needed.
            return null;
        }

        LOGGER.debug("CAMERA permission has been denied");

        // The title is set only when the explanation screen is actually shown.
        title = getLifecycleActivity().getString(R.string.need_camera_permissions_title);
        rootView = inflater.inflate(R.layout.fragment_lanrotia_need_camera_permissions_before_sign, container, false);

        Button changeSigButton = rootView.findViewById(R.id.buttonChangeSigMethod);
        Button nextButton = rootView.findViewById(R.id.buttonNext);

        if (changeSigButton != null) {
            changeSigButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Leaves this flow for the activity's settings screen without granting the
                    // permission.
                    fragmentActivity.goToSettings();
                }
            });
        }
        if (nextButton != null) {
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onceWrong) {
                        goToAndroidAppPermissionSettings();
                    } else {
                        doRequestPermissions();
                    }
                }
            });
        }

        return rootView;
    }


    private boolean hasPermissions() {
        // Check if we have CAMERA permission
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return false;
        } else {
            return true;
        }
    }

    private void goToAndroidAppPermissionSettings() {

        // The "package:" URI opens this app's own details page in system settings. Starting it for
        // a result makes onActivityResult run when the user comes back.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + fragmentActivity.getPackageName()));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        startActivityForResult(intent, REQUEST_APP_SETTINGS);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not used; the permission itself is checked again instead.
        if (requestCode == REQUEST_APP_SETTINGS) {
            if (hasPermissions()) {
                continueWithQrSign();
            } else {
                onceWrong = true;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void continueWithQrSign() {
        SignQRFragment signQRFragment = new SignQRFragment();
        signQRFragment.init(sessionId, data);
        FragmentUtil.replaceFragment(fragmentActivity, signQRFragment);
    }


    /**
     * Request permissions for camera access.
     */
    private void doRequestPermissions() {
        // Camera permission has not been granted yet. Request it directly
        ActivityCompat.requestPermissions(fragmentActivity,
                new String[]{Manifest.permission.CAMERA}, BaseAppCompatActivity.REQUEST_CAMERA);
    }

    /**
     * The request goes through ActivityCompat with the activity, so the result goes to the
     * activity's own onRequestPermissionsResult. This override runs only if the activity forwards
     * it there.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // An empty grantResults array, as returned for an interrupted request, is treated as a
        // denial, like an explicit refusal.
        if (requestCode == BaseAppCompatActivity.REQUEST_CAMERA) {

            // Request for camera permission
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted
                // start the signing process
                continueWithQrSign();
            } else {
                // Permission denied
                onceWrong = true;
            }
        }
    }
}
