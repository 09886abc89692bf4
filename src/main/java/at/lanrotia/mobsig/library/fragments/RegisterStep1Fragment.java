/*
 * Shows the first registration screen in one of two themes and starts biometric activation when
 * the next button is tapped. onCreateView picks a layout builder by ThemeUtil.isOegv. The Oegv
 * builder chooses one of three layouts from the activity's helpTextId. The other builder wires
 * text rows to open RegisterInfoFragment with a chosen page. Either builder must leave rootView
 * set before the shared code looks up the progress bar and buttons, and ActivationHelper's
 * callbacks later hide the progress bar and re-enable the buttons that onClickStart disabled.
 */
package at.lanrotia.mobsig.library.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.activity.BaseLanroTiaActivity;
import at.lanrotia.mobsig.library.extendedUI.ViewUtils;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.ATBiometricError;
import at.lanrotia.mobsig.library.util.ATBiometricManagerCallback;
import at.lanrotia.mobsig.library.util.ActivationHelper;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import java.security.Signature;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegisterStep1Fragment extends DefaultFragment implements ATBiometricManagerCallback {
    private static final Logger LOGGER = LoggerFactory.getLogger(RegisterStep1Fragment.class);

    private View rootView;

    private Button buttonBack = null;
    private Button buttonNext = null;
    private ProgressBar progressBar;

    private ActivationHelper activationHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOGGER.info("onCreateView");

        // Both builders work by side effect, writing the title field and rootView instead of
        // returning a view.
        if (ThemeUtil.isOegv(context)) {
            onCreateView_oegv(inflater, container);
            fragmentActivity.disableBackIcon();
        } else {
            onCreateView_LanroTia(inflater, container);
            fragmentActivity.disableBackIcon();
            // Only the non-Oegv path stores the "automatic" server preference.
            PreferenceData.setServer(fragmentActivity, "automatic");

            // The cast needs the host activity to be a BaseLanroTiaActivity; any other activity type
            // throws ClassCastException.
            BaseLanroTiaActivity activity = (BaseLanroTiaActivity)fragmentActivity;
            // A required PIN is only logged as a warning; the screen is still built as usual.
            if(activity!= null && activity.pinRequired()) {
                LOGGER.warn("in RegisterStep1Fragment and pin required !!!");
            }
        }

        // Guards against a builder leaving rootView unset; code 1 is reported and no view is
        // returned, so none of the wiring below happens.
        if (rootView == null) {
            LOGGER.error("rootView is null????");
            fragmentActivity.handleError(1);
            return null;
        }

        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar4);
        // The progress bar starts hidden and becomes visible only while an activation attempt
        // runs, through disableButtons.
        if (progressBar != null) {
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.GONE);
        }

        this.buttonNext  = (Button)rootView.findViewById(R.id.buttonNext);
        if (this.buttonNext != null) {
            this.buttonNext.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onClickStart(v);
                }
            });
        }

        this.buttonBack = (Button)rootView.findViewById(R.id.buttonBack);
        if (this.buttonBack != null) {
            this.buttonBack.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    cancel();
                }
            });
        }

        // The helper receives this fragment as its callback, so the onATBiometricManager methods
        // below are how its result comes back.
        activationHelper = new ActivationHelper(context, fragmentActivity, this);

        return rootView;
    }

    /**
     * Disabling first shows the progress bar and blocks repeated taps; confirmFingerprint does not
     * disable anything itself, so a caller going straight to it leaves the buttons active.
     */
    private void onClickStart(View v) {
        disableButtons();
        confirmFingerprint(v);
    }

    private void onCreateView_LanroTia(LayoutInflater inflater, ViewGroup container) {

        title = getLifecycleActivity().getString(R.string.register_1_lanrotia_title);

        rootView = inflater.inflate(R.layout.fragment_lanrotia_register_1, container, false);

        TextView textViewLine1 = (TextView) rootView.findViewById(R.id.line1);
        TextView textViewLine2 = (TextView) rootView.findViewById(R.id.line2);
        TextView textViewLine3 = (TextView) rootView.findViewById(R.id.line3);

        View viewLine1 = rootView.findViewById(R.id.viewLine1);
        View viewLine2 = rootView.findViewById(R.id.viewLine2);
        View viewLine3 = rootView.findViewById(R.id.viewLine3);

        if(textViewLine1 != null) {

            // With auto-linking off and links not clickable, the HTML text is display only; taps
            // are handled by the row views that hold each line.
            textViewLine1.setAutoLinkMask(0); // disable autolinking
            textViewLine1.setLinksClickable(false);

            textViewLine1.setText(Html.fromHtml(getString(R.string.register_1_lanrotia_text_1)));
        }

        if (viewLine1 != null)
        {
            viewLine1.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                }

            });
        }

        if(textViewLine2 != null) {
            textViewLine2.setAutoLinkMask(0); // disable autolinking
            textViewLine2.setLinksClickable(false);

            textViewLine2.setText(Html.fromHtml(getString(R.string.register_1_lanrotia_text_3)));
        }

        if (viewLine2 != null)
        {
            // The show method is called before the replace, so the flag is already set when the
            // new RegisterInfoFragment builds its view. The second row opens the web page and the
            // third row the Behoerde page.
            viewLine2.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    RegisterInfoFragment registerInfoFragment = new RegisterInfoFragment();
                    registerInfoFragment.showInfoWeb();
                    FragmentUtil.replaceFragment(fragmentActivity, registerInfoFragment);
                }

            });
        }

        if(textViewLine3 != null) {
            textViewLine3.setAutoLinkMask(0); // disable autolinking
            textViewLine3.setLinksClickable(false);

            textViewLine3.setText(Html.fromHtml(getString(R.string.register_1_lanrotia_text_2)));
        }

        if (viewLine3 != null)
        {
            viewLine3.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    RegisterInfoFragment registerInfoFragment = new RegisterInfoFragment();
                    registerInfoFragment.showInfoBehoerde();
                    FragmentUtil.replaceFragment(fragmentActivity, registerInfoFragment);
                }

            });
        }
    }

    private void onCreateView_oegv(LayoutInflater inflater, ViewGroup container) {

        // Values 1 and 2 select the two eID layouts, which share one title; any other helpTextId
        // falls back to the default Oegv register layout.
        if (1 == fragmentActivity.helpTextId) {

            title = getLifecycleActivity().getString(R.string.oegv_eid_reg_title);
            rootView = inflater.inflate(R.layout.fragment_oegv_register_1_vorregistrierung, container, false);

            String bodyText = getLifecycleActivity().getString(R.string.eogv_eid_vorreg_text);

            TextView bodyTextView = (TextView) rootView.findViewById(R.id.helpText);
            if (bodyTextView != null)
                bodyTextView.setText(Html.fromHtml(bodyText));

        } else  if (2 == fragmentActivity.helpTextId) {

            title = getLifecycleActivity().getString(R.string.oegv_eid_reg_title);
            rootView = inflater.inflate(R.layout.fragment_oegv_register_1_eidregother, container, false);

            String bodyText = getLifecycleActivity().getString(R.string.oegv_eid_reg1_body);

            TextView bodyTextView = (TextView) rootView.findViewById(R.id.helpText);
            if (bodyTextView != null)
                bodyTextView.setText(Html.fromHtml(bodyText));

            TextView tvInfoboxText = (TextView) rootView.findViewById(R.id.tvInfoboxText);
            if (tvInfoboxText != null)
            {
                String msgstr_unescaped = getString(R.string.oegv_reg_step1_infobox_body);

                // The infobox string is HTML; when it parses to empty text the raw string is shown
                // instead and no span replacement takes place.
                Spanned msg_spanned = Html.fromHtml(msgstr_unescaped);
                if (msg_spanned.length() <= 0)
                {
                    tvInfoboxText.setText(msgstr_unescaped);
                }
                else
                {
                    SpannableStringBuilder msg_builder = new SpannableStringBuilder(msg_spanned);
                    // The span array is fetched before any edits, so replacing spans inside the
                    // loop does not change what is iterated. Each span with one of the two anchors
                    // becomes a ClickableSpan over the same range with the same flags. Spans with
                    // any other href keep their URLSpan.
                    URLSpan[] urls = msg_builder.getSpans(0, msg_spanned.length(), URLSpan.class);

                    for(URLSpan span: urls){
                        int start = msg_builder.getSpanStart(span);
                        int end   = msg_builder.getSpanEnd(span);
                        int flags = msg_builder.getSpanFlags(span);

                        if (span.getURL().equals("#einfacherUmstieg"))
                        {
                            ClickableSpan clickable = new ClickableSpan()
                            {
                                public void onClick(View view)
                                {
                                    // Opens a fixed page in an external viewer; setFlags replaces
                                    // any flags on the intent, and the launched activity is kept
                                    // out of the recent tasks list.
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse("https://oe.gv.at/u/id-austria-einfach"));
                                    intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                    startActivity(intent);
                                }
                            };
                            msg_builder.setSpan(clickable, start, end, flags);
                            msg_builder.removeSpan(span);
                        }
                        else if (span.getURL().equals("#AppAnmelden"))
                        {
                            ClickableSpan clickable = new ClickableSpan()
                            {
                                // Tapping this link passes code 16 to the activity's handleError
                                // instead of opening any address.
                                @Override
                                public void onClick(View widget)
                                {
                                    //weiter zur App-Anmeldung
                                    fragmentActivity.handleError(16);
                                }
                                // Drops the default underline for this link only; the other
                                // replaced link keeps the standard ClickableSpan look.
                                @Override
                                public void updateDrawState(TextPaint ds)
                                {
                                    ds.setUnderlineText(false);
                                }
                            };
                            msg_builder.setSpan(clickable, start, end, flags);
                            msg_builder.removeSpan(span);
                        }
                    }

                    tvInfoboxText.setText(msg_builder);
                }

                // LinkMovementMethod lets the TextView deliver taps to the ClickableSpans; it is
                // also set on the empty-parse path, where there are no spans to tap.
                tvInfoboxText.setMovementMethod(LinkMovementMethod.getInstance());

            }

        } else {

            title = getLifecycleActivity().getString(R.string.register_1_oegv_title);
            rootView = inflater.inflate(R.layout.fragment_oegv_register_1, container, false);

            String bodyText = getString(R.string.register_1_oegv_text);

            TextView bodyTextView = (TextView) rootView.findViewById(R.id.helpText);
            if (bodyTextView != null)
                bodyTextView.setText(Html.fromHtml(bodyText));
        }
    }

    /**
     * Paired with enableButtons: the progress bar shows and the buttons are off while activation
     * runs, and this is reversed when it ends or fails to start.
     */
    private void disableButtons() {
        if(progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        ViewUtils.disable(buttonNext);
        ViewUtils.disable(buttonBack);
    }

    private void enableButtons() {
        if(progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        ViewUtils.enable(buttonNext);
        ViewUtils.enable(buttonBack);
    }

    public void cancel() {
        // The back button reports code 5 to the activity rather than navigating by itself.
        fragmentActivity.handleError(5);
    }

    /**
     * A false result from the helper means no attempt is running, so the UI is restored at once
     * and code 1 is reported.
     */
    public void confirmFingerprint(View view) {
        LOGGER.debug("confirm fingerprint");
        if (!activationHelper.confirmFingerprint(view)) {
            enableButtons();
            fragmentActivity.handleError(1);
        }
    }

    @Override
    public void onATBiometricManagerError(ATBiometricError error, String errmsg) {
        // Buttons and progress bar are restored only after the helper has handled the error, so
        // the user can try again.
        activationHelper.onATBiometricManagerError(error, errmsg);
        enableButtons();
    }

    @Override
    public void onATBiometricManagerSucceeded(Signature sign) {
        LOGGER.debug("onATBiometricManagerSucceeded");
        activationHelper.onATBiometricManagerSucceeded(sign);
        enableButtons();
    }
}
