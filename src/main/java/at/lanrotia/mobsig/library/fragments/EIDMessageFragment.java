/*
 * Shows a message screen during eID registration and decides where its button leads. A caller uses
 * a static showMessage overload, which builds a fresh instance, sets its title, message lines,
 * button text and result code directly on the fields, then swaps it in through FragmentUtil.
 * onCreate restores those same fields from the saved state and onSaveInstanceState writes them
 * back, so they survive recreation. onCreateView picks one of two layouts by theme and fills it
 * from the fields. The button then either hands the stored result code to the activity's
 * handleError or moves on to the eID status screen, again depending on theme.
 */
package at.lanrotia.mobsig.library.fragments;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.activity.BaseAppCompatActivity;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows a title, one or two HTML message lines and a button during eID registration. The fields
 * are filled by showMessage on a fresh instance and kept in the saved instance state.
 */
public class EIDMessageFragment extends DefaultFragment {

    private static final Logger LOGGER = LoggerFactory.getLogger(EIDMessageFragment.class);

    /**
     * Root of the inflated layout, reset and reassigned on each onCreateView.
     */
    private View rootView;
    private String viewtitle = null;
    private String line1 = null;
    private String line2 = null;
    private String buttontxt = null;
    /**
     * Passed to handleError when the button is pressed under the Oegv theme; stays -1 unless the
     * six-argument showMessage supplies another value.
     */
    private  int resultCode = -1;

    /**
     * Bundle keys for the saved state; each field has one key, and onCreate reads back with the
     * same keys.
     */
    private static final String KEY_VIEWTITLE = "viewtitle";
    private static final String KEY_LINE1 = "line1";
    private static final String KEY_LINE2 = "line2";
    private static final String KEY_BUTTONTXT = "buttontxt";
    private static final String KEY_RESULTCODE = "resultCode";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On first creation the bundle is null and the fields keep what showMessage assigned; on
        // recreation they are restored here so the screen shows the same text.
        if (savedInstanceState != null) {
            viewtitle = savedInstanceState.getString(KEY_VIEWTITLE);
            line1 = savedInstanceState.getString(KEY_LINE1);
            line2 = savedInstanceState.getString(KEY_LINE2);
            buttontxt = savedInstanceState.getString(KEY_BUTTONTXT);
            // The default of -1 matches the field's initial value when the key is absent.
            resultCode = savedInstanceState.getInt(KEY_RESULTCODE, -1);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_VIEWTITLE, viewtitle);
        outState.putString(KEY_LINE1, line1);
        outState.putString(KEY_LINE2, line2);
        outState.putString(KEY_BUTTONTXT, buttontxt);
        outState.putInt(KEY_RESULTCODE, resultCode);
    }


    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        LOGGER.info("onCreateView");


        // Under the Oegv theme the message text is kept out of the debug log.
        if (!ThemeUtil.isOegv(context)) {
            LOGGER.debug("Show message '" + line1 + "' and '" + line2 + "'");
        }

        rootView = null;
        // Only the Oegv branch disables the back icon; both branches set the inherited title used
        // as a fallback below.
        if (ThemeUtil.isOegv(context)) {
            title = getLifecycleActivity().getString(R.string.oegv_eid_reg_title);

            rootView = inflater.inflate(R.layout.fragment_oegv_eid_message, container, false);
            fragmentActivity.disableBackIcon();
        } else {
            title = getLifecycleActivity().getString(R.string.lanrotia_eid_reg_title);

            rootView = inflater.inflate(R.layout.fragment_lanrotia_eid_message, container, false);
        }


        TextView textView = (TextView) rootView.findViewById(R.id.eid_message_title);
        // A caller-supplied title wins; otherwise the theme's default registration title set just
        // above is shown.
        if (this.viewtitle != null) {
            textView.setText(this.viewtitle);
        } else {
            textView.setText(title);
        }

        textView = (TextView) rootView.findViewById(R.id.eid_message);
        textView.setText(Html.fromHtml(this.line1));

        Button button = (Button) rootView.findViewById(R.id.buttonNext);
        // The button may be absent from the layout, so its text and its click listener are each
        // set only when it exists.
        if (button != null) {
            button.setText(this.buttontxt);
        }

        textView = (TextView) rootView.findViewById(R.id.eid_message2);
        // Without a second line the TextView is removed from main_layout. If that lookup or
        // removal throws, for example because main_layout is not a LinearLayout, the view is kept
        // and only emptied.
        if (this.line2 != null)
            textView.setText(Html.fromHtml(this.line2));
        else {
            try {
                LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.main_layout);
                linearLayout.removeView(textView);
            }
            catch (Exception exp) {
                textView.setText("");
            }
        }

        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    buttonClick();
                }
            });
        }
        return rootView;
    }

    /**
     * Under Oegv the stored result code decides the activity's next step through handleError;
     * otherwise registration continues on the status screen.
     */
    private void buttonClick() {
        if (ThemeUtil.isOegv(context)) {

            fragmentActivity.handleError(this.resultCode);

        } else {
            FragmentUtil.replaceFragment(fragmentActivity, EIDGetStatusFragment.class);

        }
    }

    /**
     * Convenience overload that uses result code -1, the theme's registration title and button
     * label, and no second line, so the second TextView is removed when the view is built.
     */
    public static void showMessage(BaseAppCompatActivity fragmentActivity, String line1) {

        if (ThemeUtil.isOegv(fragmentActivity.getApplicationContext())) {
            showMessage(fragmentActivity, -1, fragmentActivity.getString(R.string.oegv_eid_reg_title),
                    line1, null, fragmentActivity.getString(R.string.register_3_oegv_button));
        } else {
            showMessage(fragmentActivity, -1, fragmentActivity.getString(R.string.lanrotia_eid_reg_title),
                    line1, null, fragmentActivity.getString(R.string.register_3_lanrotia_button));
        }
    }

    /**
     * Fields are set directly on the new instance before the transaction; after that they are kept
     * only through onSaveInstanceState.
     */
    public static void showMessage(BaseAppCompatActivity fragmentActivity, int resultCode, String viewtitle, String line1, String line2, String buttontxt) {


        EIDMessageFragment fragment = new EIDMessageFragment();
        fragment.viewtitle = viewtitle;
        fragment.line1 = line1;
        fragment.line2 = line2;
        fragment.buttontxt = buttontxt;
        fragment.resultCode = resultCode;


        FragmentUtil.replaceFragment(fragmentActivity, fragment);
    }


}
