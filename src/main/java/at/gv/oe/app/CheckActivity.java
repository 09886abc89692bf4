/*
 * Entry activity with no layout of its own: it hands its launching intent to SignPlugin's
 * companion handler, tagged with the check type and naming MainActivity.
 */
package at.gv.oe.app;

import android.app.Activity;
import android.os.Bundle;

import com.selvivex.sign.SignPlugin;

public class CheckActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SignPlugin.Companion.handleIntent(this, getIntent(), MainActivity.class, SignPlugin.Companion.getTYPE_CHECK());
    }
}
