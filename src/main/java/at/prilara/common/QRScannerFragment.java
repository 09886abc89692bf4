/*
 * Runs a journeyapps barcode scanner through a CaptureManager inside the hosting activity.
 * onViewCreated reads an optional PROMPT_MESSAGE extra for the hint text, builds the capture
 * manager from the host's intent and starts decoding. The later lifecycle callbacks and the
 * permission result are all forwarded to that manager, which exists only once onViewCreated has
 * run.
 */
package at.prilara.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import at.prilara.oegvat.R;
import at.prilara.oegvat.databinding.FragmentQrscannerBinding;

import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

/**
 * QR scanner as fragment.
 *
 * Activities that host this Fragment have to forward the result of
 * {@link #onRequestPermissionsResult(int, String[], int[])}, or the camera won't be initialized.
 */

public class QRScannerFragment extends Fragment {

    public FragmentQrscannerBinding binding;
    public CaptureManager capture;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = FragmentQrscannerBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Activity activity = requireActivity();
        Intent intent = activity.getIntent();
        if(intent != null) {
            if (intent.hasExtra("PROMPT_MESSAGE")) {
                binding.tvQrHintText.setText(intent.getStringExtra("PROMPT_MESSAGE"));
            }
        }
        DecoratedBarcodeView barcodeScannerView = view.findViewById(R.id.zxing_barcode_scanner);
        capture = new CaptureManager(activity, barcodeScannerView);
        // Scan options come from the activity's intent, and savedInstanceState lets the manager
        // restore its own state after the fragment is recreated.
        capture.initializeFromIntent(intent, savedInstanceState);
        // The library's own missing-permission dialog is turned off, so the permission result must
        // reach it through onRequestPermissionsResult forwarded by the host.
        capture.setShowMissingCameraPermissionDialog(false);
        capture.decode();
    }

    @Override
    public void onResume() {
        super.onResume();
        capture.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        capture.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // binding is dropped along with the view; capture is released here and a new one is built
        // in the next onViewCreated.
        binding = null;
        capture.onDestroy();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        capture.onSaveInstanceState(outState);
    }

    /**
     * Forwards onRequestPermissionsResult to {@link #capture}.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // capture is created in onViewCreated, so this callback relies on the view already
        // existing.
        capture.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
