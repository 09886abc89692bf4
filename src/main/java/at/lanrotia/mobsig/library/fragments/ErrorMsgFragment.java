/*
 * Shows an error screen whose text is either a literal string or a string resource, with up to two
 * buttons whose targets depend on the theme and on two flags. The static show methods build an
 * instance, set its message and swap it in through FragmentUtil.replaceFragment. The message
 * setters run before any view exists, so the private setMessage() returns early at that point, and
 * onCreateView calls it again once the layout is inflated. The two flag setters must be called
 * before onCreateView, which is the only place that reads them. Under the Oegv theme both flags
 * are ignored.
 */
package at.lanrotia.mobsig.library.fragments;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ErrorMsgFragment extends DefaultFragment {

    private static final Logger LOGGER = LoggerFactory.getLogger(ErrorMsgFragment.class);

    /**
     * At most one of these two fields is non-null after a public setter runs, because each setter
     * clears the other. If both are null, the default error_to_report_message text is shown.
     */
    private String errorMessage = null;
    private Integer errorMessageResId = null;
    private boolean showButtonToSettings = false;
    private boolean nextButtonGosToSettings = false;

    /**
     * Stays null until onCreateView inflates a layout. setMessage() treats null here as "no view
     * yet" and does nothing.
     */
    private View rootView = null;

    /*** Required empty public constructor */
    public ErrorMsgFragment() {

    }

    @Override
    public boolean canChangeOnPushReceived() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LOGGER.info("onCreateView");
        title = getLifecycleActivity().getString(R.string.error_headline);
        rootView = null;

        if (ThemeUtil.isOegv(context)) {
            rootView = inflater.inflate(R.layout.fragment_oegv_error, container, false);
        } else {
            rootView = inflater.inflate(R.layout.fragment_lanrotia_error, container, false);
            // The back icon is disabled only for the non-Oegv layout.
            fragmentActivity.disableBackIcon();
        }

        // The button with id btnCancel is the "next" button. It is null-checked because either
        // layout may lack it. Its label is replaced only in the settings case; otherwise the
        // layout's own text stays.
        Button buttonNext = rootView.findViewById(R.id.btnCancel);
        if (buttonNext != null) {
            if (!ThemeUtil.isOegv(context) && nextButtonGosToSettings) {
                buttonNext.setText(R.string.button_settings);
                buttonNext.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LOGGER.debug("ErrorMsgFragment button pressed - goto settings");
                        fragmentActivity.goToSettings();
                    }
                });
            } else {
                buttonNext.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LOGGER.debug("ErrorMsgFragment button pressed");

                        // The theme is checked again when the button is clicked. Under Oegv the
                        // activity's error handling takes over; otherwise the app returns to its
                        // start fragment.
                        if (ThemeUtil.isOegv(context)) {
                            fragmentActivity.handleError(1);
                        } else {
                            fragmentActivity.goToStartFragment();
                        }
                    }
                });
            }
        }

        Button buttonToSettings = rootView.findViewById(R.id.buttonToSettings);
        if (buttonToSettings != null) {
            // The button is visible only when the theme is not Oegv and showButtonToSettings is
            // true. Every other case sets GONE, so a layout that shows it by default never
            // displays it.
            if (ThemeUtil.isOegv(context)) {
                buttonToSettings.setVisibility(View.GONE);
            } else {
                if (showButtonToSettings) {
                    buttonToSettings.setVisibility(View.VISIBLE);
                    buttonToSettings.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            fragmentActivity.goToSettings();
                        }
                    });
                } else {
                    buttonToSettings.setVisibility(View.GONE);
                }
            }
        }

        TextView titleView = rootView.findViewById(R.id.error_title);
        // The layout's own title view is hidden in both themes.
        if (titleView != null) titleView.setVisibility(View.GONE);

        // Applies whichever message was stored before the view existed.
        setMessage();

        return rootView;
    }

    public void setButtonToSettings(boolean enable) {
        showButtonToSettings = enable;
    }

    public void setNextToSettings(boolean enable) {
        nextButtonGosToSettings = enable;
    }

    /**
     * Clearing the string is needed because the private setMessage() prefers the string over the
     * resource id, so the most recent setter wins.
     */
    public void setMessage(int messageId) {
        errorMessageResId = messageId;
        errorMessage = null;
        setMessage();
    }

    public void setMessage(String errorMessage) {
        this.errorMessage = errorMessage;
        errorMessageResId = null;
        setMessage();
    }

    /**
     * Returns without effect until the fragment is attached and its view is inflated. onCreateView
     * repeats the call, so a message set earlier is not lost.
     */
    private void setMessage() {
        if (fragmentActivity == null) {
            return;
        }
        if (rootView == null) {
            return;
        }
        try {
            TextView messageView = rootView.findViewById(R.id.error_message);
            messageView.setMovementMethod(LinkMovementMethod.getInstance());
            if (messageView != null) {
                if (errorMessage != null) {
                    messageView.setText(errorMessage);
                } else if (errorMessageResId != null) {
                    messageView.setText(errorMessageResId);
                } else {
                    messageView.setText(R.string.error_to_report_message);
                }
            }
        } catch (Exception e) {
        }
    }

    public static void showGenericErrorMessage(FragmentActivity activity) {
        ErrorMsgFragment fragment = new ErrorMsgFragment();
        // Each theme gets its own generic report message; a caller-supplied text is not used here.
        if (ThemeUtil.isOegv(activity)) {
            fragment.setMessage(R.string.error_to_report_message);
        } else {
            fragment.setMessage(R.string.error_to_report_message_lanrotia);
        }
        FragmentUtil.replaceFragment(activity, fragment);
    }

    public static void showUserMessage(FragmentActivity activity, int messageId) {
        ErrorMsgFragment fragment = new ErrorMsgFragment();
        fragment.setMessage(messageId);
        FragmentUtil.replaceFragment(activity, fragment);
    }

    public static void showUserMessage(FragmentActivity activity, String errorMessage) {
        ErrorMsgFragment fragment = new ErrorMsgFragment();
        fragment.setMessage(errorMessage);
        FragmentUtil.replaceFragment(activity, fragment);
    }
}
