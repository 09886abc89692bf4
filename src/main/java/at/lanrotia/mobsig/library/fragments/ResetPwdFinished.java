/*
 * Reuses the post-TAN-sent layout and replaces its title and text with the finished strings. That
 * leaves a single Ok button, which hands -1 to the activity's handleError.
 */
package at.lanrotia.mobsig.library.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import at.lanrotia.mobsig.library.R;

/**
 * The new password is set; Ok ends the reset with -1.
 */
public class ResetPwdFinished extends DefaultFragment {

    public ResetPwdFinished() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        title = getString(R.string.oegv_pwd_reset_title);
        View rootView = inflater.inflate(R.layout.fragment_oegv_pwd_reset_post_tan_sent, container, false);
        ((TextView) rootView.findViewById(R.id.pwd_reset_title_post_tan)).setText(R.string.pwd_reset_finished_title);
        ((TextView) rootView.findViewById(R.id.pwd_reset_txt)).setText(R.string.pwd_reset_finished_text);
        Button ok = rootView.findViewById(R.id.pwd_ok);
        // -1 is the success code, as in DeregisterFragment's OK result; handleCancel is not
        // overridden, so closing falls back to code 5.
        ok.setOnClickListener(v -> fragmentActivity.handleError(-1));
        return rootView;
    }
}
