/*
 * Each of the two choices stores a flag on the hosting PwdResetActivity and moves on to
 * ResetPwdStart, which can then use the chosen delivery.
 */
package at.lanrotia.mobsig.library.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import at.lanrotia.mobsig.library.PwdResetActivity;
import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.util.FragmentUtil;

/**
 * The user chooses how the reset code comes: electronically or by letter; then ResetPwdStart.
 */
public class ResetPwdChooseElectronicDelivery extends DefaultFragment {

    public ResetPwdChooseElectronicDelivery() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        title = getString(R.string.oegv_pwd_reset_title);
        View rootView = inflater.inflate(R.layout.fragment_oegv_pwd_reset_choose_delivery, container, false);
        rootView.findViewById(R.id.pwd_reset_electronic).setOnClickListener(v -> choose(1));
        rootView.findViewById(R.id.pwd_reset_post).setOnClickListener(v -> choose(0));
        return rootView;
    }

    /**
     * 1 stands for electronic and 0 for letter delivery, as wired in onCreateView; the host must
     * be a PwdResetActivity for the cast to succeed.
     */
    private void choose(int electronicDelivery) {
        ((PwdResetActivity) fragmentActivity).setElectronicDelivery(electronicDelivery);
        FragmentUtil.replaceFragment(fragmentActivity, ResetPwdStart.class);
    }
}
