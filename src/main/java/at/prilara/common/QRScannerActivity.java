/*
 * Screen that shows a toolbar above a container holding the QR scanner fragment. The toolbar title
 * comes from the QR_TITLE intent extra or a default string, and the toolbar menu offers a close
 * action that finishes the activity. Permission results are passed on to the embedded fragment so
 * its camera can start.
 */
package at.prilara.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import at.prilara.oegvat.R;
import at.prilara.oegvat.databinding.ActivityQrscannerBinding;

/**
 * Activity that hosts a {@link at.prilara.common.QRScannerFragment QRScannerFragment}.
 */

public class QRScannerActivity extends AppCompatActivity {

    public ActivityQrscannerBinding binding;
    public static final String QR_TITLE = "QR_TITLE";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityQrscannerBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        Intent intent = getIntent();
        // The branch is chosen by the presence of the extra, not its value, so a QR_TITLE extra
        // that holds null still replaces the default title.
        if (intent != null && intent.hasExtra(QR_TITLE)) {
            String qrTitle = intent.getStringExtra(QR_TITLE);
            binding.toolbarTitle.setText(qrTitle);
        } else {
            binding.toolbarTitle.setText(getText(R.string.qr_scanner_header_title_eu).toString());
        }

        setSupportActionBar(binding.toolbar);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Clearing first keeps the close item from being added again each time the menu is
        // prepared.
        binding.toolbar.getMenu().clear();
        binding.toolbar.inflateMenu(R.menu.menu_qr_scanner);
        binding.toolbar.setOnMenuItemClickListener(this::handleMenuItem);
        return super.onPrepareOptionsMenu(menu);
    }

    private boolean handleMenuItem(@NonNull MenuItem menuItem) {
        final int id = menuItem.getItemId();
        if (id == R.id.action_close) {
            finish();
            return true;
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The result goes to whatever fragment sits in the container; without this forwarding the
        // scanner fragment never learns that camera permission was granted.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.qr_scanner_fragment_container);
        if (fragment != null) {
            // Hack to allow the embedded Fragment to receive the callback
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);

        }
    }

}
