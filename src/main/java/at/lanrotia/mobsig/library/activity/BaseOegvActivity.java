/*
 * Activity variant that configures its own logging, shows the main layout with a back arrow and a
 * close menu item, and closes itself on errors, cancels and back presses. Close and home first let
 * the current fragment handle the cancel and otherwise report code 5. Numeric results are returned
 * to the caller as an activity result with inner-code extras. Status results either set a result
 * for a calling package, open a return URL, or simply finish.
 */
package at.lanrotia.mobsig.library.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.fragments.DefaultFragment;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.LoggingOegv;
import at.lanrotia.mobsig.library.util.SLCommand;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseOegvActivity extends BaseAppCompatActivity   {
    private static final Logger LOGGER = LoggerFactory.getLogger(BaseOegvActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before the first log statement and before the base onCreate.
        LoggingOegv.configureLogging(getApplicationContext());
        LOGGER.debug("onCreate");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_oegv_main);

        // Called after setContentView, once the action bar for this layout is available.
        enableBackIcon();
    }


    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.close_menu, menu);
        return true;
    }



    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Close and home share the same path: if the fragment does not consume the cancel, code 5
        // is reported. With isOegv true this yields result 5, innerResultCode 0,
        // innerResultHandled true, and the activity finishes.
        if (item.getItemId() == R.id.action_close) {
            if( !handleCancel() ) {
                // canceled
                handleError(5);
            }
            return true;
        } else if( item.getItemId() == android.R.id.home) {
            if( !handleCancel() ) {
                handleError(5);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Returns false when there is no current DefaultFragment or when asking it throws.
     */
    private boolean handleCancel() {
        try {
            final DefaultFragment currentDefaultFragment =
                    FragmentUtil.getCurrentDefaultFragment(this);
            if (currentDefaultFragment != null) {
                return currentDefaultFragment.handleCancel();
            }
        } catch (Exception e) {
            LOGGER.error("excpetion handleCancel", e);
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        LOGGER.debug("onBackPressed");
        handleError(5);
    }

    @Override
    public void handleError(int resultCode, int innerResultCode,
                            boolean handled, final boolean addSLCommand) {
        // The inner code and handled flag travel as extras. An embedded activity sets the result
        // on its parent instead of itself.
        final Intent resultIntent = new Intent();
        resultIntent.putExtra("innerResultCode", innerResultCode);
        resultIntent.putExtra("innerResultHandled", handled);
        if( getParent() == null) {
            setResult(resultCode, resultIntent);
        } else {
            LOGGER.debug("getParent().setResult");
            getParent().setResult(resultCode, resultIntent);
        }
        LOGGER.info("finish()");
        finish();
    }


    @Override
    public void handleError(final Status status, final boolean addSLCommand) {
        try {
            if (packageName != null) {
                final Intent resultIntent = new Intent();

                if (addSLCommand) {
                    final String slcommand = SLCommand.getUnclassifiedError(reqID, transactionID);
                    resultIntent.putExtra("slcommand", slcommand);
                }

                if (status == Status.NETWORK_ERROR) {
                    setResult(3, resultIntent);
                } else {
                    setResult(1, resultIntent);
                }
                LOGGER.info("finish()");
                finish();
            } else if (slIPCReturnUrl != null) {
                try {
                    Uri uri = Uri.parse(slIPCReturnUrl);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // If the return URL cannot be started, the activity falls back to result 1
                    // with an empty intent.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    LOGGER.info("finish()");
                    finish();
                } catch (Exception e2) {
                    LOGGER.error("exception in startActivity - set result", e2);
                    setResult(1, new Intent());
                    LOGGER.info("finish()");
                    finish();
                }

            } else {
                LOGGER.info("finish()");
                finish();
            }
        } catch (Exception e) {
            LOGGER.error("exception in handleError", e);
            LOGGER.info("finish()");
            finish();
        }
    }


    @Override
    public void goToSettings() {
        handleError(Status.OK);
    }


    @Override
    public void goToStartFragment() {
        handleError(Status.OK);
    }




}
