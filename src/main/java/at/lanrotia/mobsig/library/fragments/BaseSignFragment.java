package at.lanrotia.mobsig.library.fragments;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.activity.ViewData;
import at.lanrotia.mobsig.library.dataClasses.TANData;
import at.lanrotia.mobsig.library.extendedUI.ViewUtils;
import at.lanrotia.mobsig.library.util.AccessibilityUtil;

/**
 * Base of the screens that confirm one open signature (TAN) of the list: they show where it comes
 * from and its reference value, open its documents (Show) and send the confirmation (sendButton).
 */
public class BaseSignFragment extends DefaultFragment {

    protected View rootView = null;
    protected Button sendButton = null;
    protected Button showButton = null;
    protected TANData data = null;
    protected String sessionId = null;

    /** Must be called before the screen is shown. */
    public void init(String sessionId, TANData data) {
        this.sessionId = sessionId;
        this.data = data;
    }

    /** Binds the views every sign screen shares, once rootView is inflated. */
    protected void onCommonCreateView() {
        if (rootView == null) {
            return;
        }
        if (sendButton == null) {
            sendButton = rootView.findViewById(R.id.buttonNext);
        }
        showButton = rootView.findViewById(R.id.buttonShow);
        if (showButton != null) {
            showButton.setOnClickListener(v -> {
                Intent intent = new Intent(fragmentActivity, ViewData.class);
                intent.putExtra("WebDataUrl", data.getWebDataUrl());
                startActivity(intent);
            });
        }
        TextView server = rootView.findViewById(R.id.sl2_tan_server);
        if (server != null) {
            server.setText(data.getIdentificationURL());
        }
        TextView reference = rootView.findViewById(R.id.sl2_tan_reference_value);
        if (reference != null) {
            if (data.isShowReferenceValue()) {
                reference.setText(getString(R.string.one_tan_reference_value) + " "
                        + AccessibilityUtil.formatReferenceValue(data.getReferenceValue()));
            } else {
                reference.setVisibility(View.GONE);
            }
        }
    }

    protected void disableButtons() {
        ViewUtils.disable(sendButton);
        ViewUtils.disable(showButton);
    }

    protected void enableButtons() {
        ViewUtils.enable(sendButton);
        ViewUtils.enable(showButton);
    }
}
