/*
 * Runs the camera-permission gate before QR scanning in the registration flow. If CAMERA is
 * already granted, onCreateView replaces itself with RegisterStep3Fragment straight away and
 * returns no view. Otherwise it shows a no-permission layout for the active theme and asks for the
 * permission: at once for the non-Oegv theme, or from a snackbar's OK action for the Oegv theme.
 * onRequestPermissionsResult then moves on to scanning on a grant, or to RegisterTaskFragment in
 * activation-code mode on a denial.
 */
package at.lanrotia.mobsig.library.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.activity.BaseAppCompatActivity;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import com.google.android.material.snackbar.Snackbar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Register Step 2: Display QR-Camera
 */
public class RegisterStep2Fragment extends DefaultFragment {
    /**
     * Shared slf4j logger for every instance of this fragment.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(RegisterStep2Fragment.class);

    /**
     * Stays null when the permission is already granted, because no layout is inflated in that
     * case.
     */
    private View rootView;

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOGGER.info("onCreateView");
        // Cleared on each view creation so that a view from an earlier pass is never returned when
        // the permission is now granted.
        rootView = null;

        // The Oegv theme swaps the title when helpTextId is 1 or 2 and leaves the back icon alone;
        // the other theme turns the back icon on.
        if (ThemeUtil.isOegv(context)) {
            title = getLifecycleActivity().getString(R.string.register_2_oegv_title);
            if(1 == fragmentActivity.helpTextId ||
                    2 == fragmentActivity.helpTextId) {
                title = getLifecycleActivity().getString(R.string.oegv_eid_reg_title);
            }
        } else {
            fragmentActivity.enableBackIcon();
            title = getLifecycleActivity().getString(R.string.register_2_lanrotia_title);
        }

        // Checked against the current context on every view creation, so a permission granted in
        // system settings skips straight to the scanner on the next visit.
        int hasPermissionCamera = ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA);

        if (hasPermissionCamera != PackageManager.PERMISSION_GRANTED) {
            //if CAMERA permission has been denied request permission

            LOGGER.debug("CAMERA permission has been denied - request permission");
            if (ThemeUtil.isOegv(context)) {
                // The layout must be inflated before requestCameraPermission runs, because that
                // method anchors its snackbar on a view found inside rootView.
                rootView = inflater.inflate(R.layout.fragment_oegv_register_2_no_permission, container, false);
                // The back icon is turned off here while the Oegv permission prompt is showing.
                fragmentActivity.disableBackIcon();
                requestCameraPermission();
            } else {
                rootView = inflater.inflate(R.layout.fragment_lanrotia_register_2_no_permission, container, false);
                // The non-Oegv theme does not show a snackbar first; it asks for the permission as
                // soon as the view is built.
                doRequestPermissions();
            }

        } else {
            LOGGER.debug("CAMERA permission has been granted");
            // Swaps in the scanner fragment, so rootView stays null and the null check below skips
            // wiring the buttons.
            createQRView();
        }

        // The button lookups are guarded because each theme's layout may lack either button.
        if(rootView != null) {

            final Button activationCodeButton = (Button) rootView.findViewById(R.id.buttonActivationCode);
            final Button nextButton = (Button) rootView.findViewById(R.id.buttonNext);
            if (activationCodeButton != null) {
                activationCodeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Lets the user skip scanning and register with an activation code
                        // instead.
                        continueActivationCode();
                    }
                });
            }

            if (nextButton != null) {
                nextButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The next button asks for the permission again, for example after the
                        // user closed the snackbar.
                        doRequestPermissions();
                    }
                });
            }
        }

        // set the title
        getLifecycleActivity().setTitle(title);
        return rootView;
    }

    /**
     * For the Oegv theme this returns false and does nothing itself; otherwise it goes back to
     * step 1 and returns true.
     */
    @Override
    public boolean onBackPressed()
    {
        if (ThemeUtil.isOegv(context)) {
            return false;
        } else {
            RegisterStep1Fragment regStep1 = new RegisterStep1Fragment();
            FragmentUtil.replaceFragment(fragmentActivity, regStep1);
            return true;
        }
    }



    /**
     * continue with no qr
     */
    private void continueActivationCode() {
        // A null qrIdentifier together with activationCodeRequested=true makes
        // RegisterTaskFragment register without a QR code and then show the activation code.
        RegisterTaskFragment taskFragment = new RegisterTaskFragment();
        taskFragment.qrIdentifier = null;
        taskFragment.activationCodeRequested = true;

        FragmentUtil.replaceFragment(fragmentActivity, taskFragment);
    }

    /**
     * create the qr view
     */
    private void createQRView() {
        // Passes the class rather than an instance, unlike the other navigation calls in this
        // file.
        FragmentUtil.replaceFragment(fragmentActivity, RegisterStep3Fragment.class);
    }

    /**
     * Requests the Camera permission.
     * A SnackBar prompts the user to grant the permission.
     */
    private void requestCameraPermission() {
        LOGGER.debug("CAMERA permission has NOT been granted. Requesting permission.");

        // Uses LENGTH_INDEFINITE so the prompt stays on screen until the user taps OK, which then
        // triggers the system request.
        final Snackbar snackbar = Snackbar.make(rootView.findViewById(R.id.no_camera_permission),
                ThemeUtil.isOegv(context) ? fragmentActivity.getString(R.string.register_2_no_permission_oegv_snackbar_text) : fragmentActivity.getString(R.string.register_2_no_permission_lanrotia_snackbar_text),
                Snackbar.LENGTH_INDEFINITE);

        snackbar.setAction(R.string.button_ok, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doRequestPermissions();
            }
        });

        snackbar.show();
    }

    private void doRequestPermissions() {
        // Request code REQUEST_CAMERA must match the check in onRequestPermissionsResult, or the
        // result is ignored.
        ActivityCompat.requestPermissions(fragmentActivity,
                new String[]{Manifest.permission.CAMERA},
                BaseAppCompatActivity.REQUEST_CAMERA);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Logs the request code, not the grant result.
        LOGGER.info("onRequestPermissionsResult result="+requestCode);

        // Other request codes are ignored, so results of unrelated permission requests do not move
        // this step forward.
        if (requestCode == BaseAppCompatActivity.REQUEST_CAMERA) {

            // Request for camera permission.
            if (grantResults.length >= 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission has been granted. Show the qr view.
                LOGGER.debug("createQRView");
                // grantResults is only read when it has at least one entry; an empty array counts
                // as a denial and takes the activation-code path.
                createQRView();
            } else {
                // Permission request was denied.
                // close qr window continue without qr code
                continueActivationCode();
            }


        }
    }
}
