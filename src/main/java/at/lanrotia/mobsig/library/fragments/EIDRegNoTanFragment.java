/*
 * Shows the eID registration screen for a user without a TAN, using the current theme's layout
 * and, for the home case, its wording. Two public flags set by the caller steer it. EidHome swaps
 * the message text and, when nextGetEidStatus is false, makes the back button open a
 * RequestTanFragment with eidFingerprint set. When nextGetEidStatus is true the button goes to the
 * eID status screen, whatever EidHome says.
 */
package at.lanrotia.mobsig.library.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * eID registration if one doesn't have a TAN
 */

public class EIDRegNoTanFragment extends DefaultFragment {

    private static final Logger LOGGER = LoggerFactory.getLogger(EIDRegNoTanFragment.class);

    private View rootView;
    /**
     * Checked before EidHome when the back button is pressed.
     */
    public boolean nextGetEidStatus = false;
    /**
     * Read both while building the view and on click, so it must be set before the fragment is
     * shown.
     */
    public boolean EidHome = false;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        LOGGER.info("onCreateView");

        rootView = null;
        if (ThemeUtil.isOegv(context)) {
            title = getLifecycleActivity().getString(R.string.e_id_registrierung);

            rootView = inflater.inflate(R.layout.fragment_oegv_eidreg_no_tan, container, false);
            fragmentActivity.disableBackIcon();

            // message_no_tan may be absent from the layout; then the layout's own text stays.
            if (EidHome) {
                TextView tv = (TextView) rootView.findViewById(R.id.message_no_tan);
                if (tv != null) {
                    tv.setText(R.string.oegv_no_tan_home);
                }
            }

        } else {
            title = getLifecycleActivity().getString(R.string.e_id_registrierung);

            rootView = inflater.inflate(R.layout.fragment_lanrotia_eidreg_no_tan, container, false);

            if (EidHome) {
                TextView tv = (TextView) rootView.findViewById(R.id.message_no_tan);
                if (tv != null) {
                    tv.setText(R.string.lanrotia_eidreg_no_tan_home);
                }
            }

        }

        Button button = (Button) rootView.findViewById(R.id.buttonBack);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Three routes: nextGetEidStatus goes to the status screen; otherwise EidHome
                    // builds a RequestTanFragment with eidFingerprint set; otherwise a default
                    // RequestTanFragment is created from its class.
                    if (nextGetEidStatus) {
                        FragmentUtil.replaceFragment(fragmentActivity, EIDGetStatusFragment.class);
                    } else {
                        if (EidHome) {
                            RequestTanFragment frag = new RequestTanFragment();
                            frag.eidFingerprint = true;

                            FragmentUtil.replaceFragment(fragmentActivity, frag);

                        } else {
                            FragmentUtil.replaceFragment(fragmentActivity, RequestTanFragment.class);
                        }
                    }
                }
            });
        }
        return rootView;
    }
}
