package at.lanrotia.mobsig.library;

import android.os.Bundle;

import at.lanrotia.mobsig.library.activity.BaseOegvActivity;
import at.lanrotia.mobsig.library.fragments.ResetPwdGetStatus;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.SystemInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This Activity allows to reset the password.
 */
public class PwdResetActivity extends BaseOegvActivity {
    private static final Logger LOGGER = LoggerFactory.getLogger(PwdResetActivity.class);

    /**
     * Stays 0 when the intent carries no BINDING_CERT extra.
     */
    private int m_BindingCert = 0;
    private String m_Session;
    private String m_ResetCodeDT = null;
    private String m_OTP;
    private boolean m_ElectronicDelivery = false;
    private String m_FirstFactorId = null;

    /**
     * Starts the PwdResetActivity
     *
     * @param savedInstanceState contain previous state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LOGGER.debug("Create PwdResetActivity");
        LOGGER.debug(SystemInfo.getInfoOegv(this));
        super.onCreate(savedInstanceState);

        boolean activated = PreferenceData.isActivated(this);
        if (!activated) {
            // A password reset needs a completed registration. Code 6 ends the activity before any
            // fragment is shown.
            handleError(6);
            return;
        }

        m_BindingCert = getIntent().getIntExtra(Parameter.BINDING_CERT, 0);
        // Null when the host app passes no OTP. It can be set later through setOTP.
        m_OTP = getIntent().getStringExtra(Parameter.OTP);

        setTitle(R.string.oegv_pwd_reset_title);
        // The setters and getters below hold the reset state in the activity, so it survives when
        // fragments are replaced.
        FragmentUtil.replaceFragment(this, ResetPwdGetStatus.class);
    }

    /**
     * public getter to retrieve parameter bindingCert
     *
     * @return the bindingCert parameter
     */
    public int getBindingCert() {
        return m_BindingCert;
    }

    /**
     * public setter to store session information
     *
     * @param session the session information
     */
    public void setSession(String session) {
        m_Session = session;
    }

    /**
     * public getter to retrieve session information
     *
     * @return the session information
     */
    public String getSession() {
        return m_Session;
    }

    /**
     * public setter for ElectronicDelivery
     *
     * @param status 1 enables ElectronicDelivery, any other value disables it
     */
    public void setElectronicDelivery(int status) {
        // Cleared first, so any status other than exactly 1, including 0 or negative values,
        // leaves it disabled.
        m_ElectronicDelivery = false;

        if (1 == status) {
            m_ElectronicDelivery = true;
        }
    }

    /**
     * public getter for ElectronicDelivery
     *
     * @return true if ElectronicDelivery was set
     */
    public boolean getElectronicDelivery() {
        return m_ElectronicDelivery;
    }

    /**
     * public setter to store passed One Time Password
     *
     * @param otp the one time password
     */
    public void setOTP(String otp) {
        m_OTP = otp;
    }

    /**
     * public getter to retrieve one time password
     *
     * @return the one time password
     */
    public String getOTP() {
        return m_OTP;
    }

    /**
     * public setter for resetCodeDT
     *
     * @param resetCodeDT the String to set
     */
    public void setResetCodeDT(String resetCodeDT) {
        m_ResetCodeDT = resetCodeDT;
    }

    /**
     * public getter for resetCodeDT
     *
     * @return the resetCodeDT
     */
    public String getResetCodeDT() {
        return m_ResetCodeDT;
    }

    /**
     * public setter for firstFactorId
     *
     * @param firstFactorId the String to set
     */
    public void setFirstFactorId(String firstFactorId) {
        m_FirstFactorId = firstFactorId;
    }

    /**
     * public getter for firstFactorId
     *
     * @return the firstFactorId
     */
    public String getFirstFactorId() {
        return m_FirstFactorId;
    }
}
