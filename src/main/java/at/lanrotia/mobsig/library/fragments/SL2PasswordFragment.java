/*
 * Asks for the SL/2 password and submits it in a background task whose result comes back to
 * pollingIdReceived. The password is sent together with the phone number stored in the preferences
 * and the session id set by the caller. On success the flow moves to SL2PollingFragment with the
 * returned polling id and the same session id. A server error with a message shows that message,
 * clears the password and re-enables the buttons for another try. It also marks the fragment so
 * that a later cancel in the Oegv theme passes different codes to handleError. Other failures,
 * including network errors, are handed to the activity.
 */
package at.lanrotia.mobsig.library.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.dataClasses.SL2IdResponse;
import at.lanrotia.mobsig.library.extendedUI.ViewUtils;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.task.SL2PollingIdListener;
import at.lanrotia.mobsig.library.task.SL2PollingIdSubmitPasswordTask;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.NotifyUser;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*****************************************************************************/
/*!
  SL2PasswordFragment Klasse
	Enthält alle Funktionalitäten bezogen auf die SL/2 Passwort Eingabe
*/
/*****************************************************************************/
public class SL2PasswordFragment extends DefaultFragment implements SL2PollingIdListener
{
    private static final Logger LOGGER = LoggerFactory.getLogger(SL2PasswordFragment.class);

    /*!
     * View welche in das Fragment eingebettet wird
     */
    private View rootView = null;
    private ProgressBar progressBar = null;
    private Button buttonNext = null;
    private Button buttonBack = null;
    /**
     * Must be set by whoever creates this fragment before the password is submitted. It is sent
     * with the password and passed on to the polling fragment, and stays null if never set.
     */
    public String SessionId = null;
    /**
     * Tapping this text closes the keyboard and passes code 21 to the activity's handleError.
     */
    public TextView pwdWrong = null;
    /**
     * Set after the first server error that carries a message, and never cleared in this class. In
     * the Oegv theme it makes cancel call handleError(5, 14, true) instead of handleError(5).
     */
    private boolean hadServerError = false;

    /*****************************************************************************/
    /*!
     Konstruktor (muss bei jedem Fragment vorhanden sein)
    */
    /*****************************************************************************/
    public SL2PasswordFragment()
    {
    }

    /*****************************************************************************/
    /*!
     wird bei Fragment Erzeugung aufgerufen: layout wird mit einer View verbunden
     return: View - View welche das Layout beinhaltet
    */
    /*****************************************************************************/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        LOGGER.info("onCreateView");

        Integer layoutId;
        // There are three layouts: Oegv with helpTextId 1 uses the first-signature layout and
        // title, any other Oegv case uses the normal Oegv layout, and every other theme uses the
        // lanrotia layout. helpTextId 1 also changes the next button's label further down.
        if(ThemeUtil.isOegv(context))
        {
            if(1 == fragmentActivity.helpTextId)
            {
                layoutId = R.layout.fragment_oegv_sign_password_first_sig;
                title = getLifecycleActivity().getString(R.string.oegv_eid_first_sig_title);
            }
            else
            {
                layoutId = R.layout.fragment_oegv_sign_password;
                title = getLifecycleActivity().getString(R.string.sign_password_oegv_title);
            }
        }
        else
        {
            layoutId = R.layout.fragment_lanrotia_sl2_password;
            title = getLifecycleActivity().getString(R.string.sign_password_lanrotia_title);
        }
        rootView = inflater.inflate(layoutId, container, false);

        // Outside the Oegv theme the phone number is shown but cannot take focus; submitData reads
        // the number from the preferences, not from this field. In the Oegv theme the back icon is
        // disabled instead.
        if(!ThemeUtil.isOegv(context))
        {
            final EditText phoneNumberField = (EditText) rootView.findViewById(R.id.sl2_tel);
            if(null != phoneNumberField)
            {
                phoneNumberField.setFocusableInTouchMode(false);
                phoneNumberField.setFocusable(false);
                phoneNumberField.setText(PreferenceData.getLastPhoneNumber(context));
            }
        }
        else
        {
            fragmentActivity.disableBackIcon();
        }

        final EditText pwd = (EditText) rootView.findViewById(R.id.sl2_pwd);
        if(null != pwd)
        {
            pwd.requestFocus();
        }

        // Stays null if the chosen layout has no such view, and then no listener is attached
        // below.
        pwdWrong = (TextView) rootView.findViewById(R.id.idPwdWrong);

        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar2);
        buttonNext = (Button) rootView.findViewById(R.id.buttonNext);
        buttonBack = (Button) rootView.findViewById(R.id.buttonBack);

        if(null != progressBar)
        {
            progressBar.setVisibility(View.GONE);
        }

        if(1 == fragmentActivity.helpTextId)
        {
            buttonNext.setText(getString(R.string.oegv_sl2_login));
        }

        if(null != buttonNext)
        {
            buttonNext.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    submitData(view);
                }
            });
        }
        if(null != buttonBack)
        {
            buttonBack.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    cancel();
                }
            });
        }
        if(null != pwdWrong)
        {
            pwdWrong.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    InputMethodManager imm = (InputMethodManager) fragmentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Toggling with flags 0 closes the keyboard that onCreateView forced open,
                    // before the activity handles code 21.
                    imm.toggleSoftInputFromWindow(view.getRootView().getWindowToken(), 0, 0);

                    fragmentActivity.handleError(21, 21, false);
                }
            });
        }

        // SoftInput Keyboard gleich beim Start anzeigen
        fragmentActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        InputMethodManager imm = (InputMethodManager)fragmentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED keeps the keyboard open until it is explicitly closed, as submitData and the
        // pwdWrong listener do.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

        return rootView;
    }

    /**
     * Both buttons are turned off together. Only switchToInputViewAndShowKeyboard turns them back
     * on, after a server error that carries a message.
     */
    private void disableButtons()
    {
        ViewUtils.disable(buttonNext);
        ViewUtils.disable(buttonBack);
    }

    /*****************************************************************************/
    /*!
    Button Aktion: Daten (Tel.nr. & Pwd) an den Server senden...
    */
    /*****************************************************************************/
    public void submitData(View v)
    {
        // The buttons are disabled and the progress bar shown before the task starts, so the
        // screen stays locked until pollingIdReceived answers.
        disableButtons();

        if(null != progressBar)
        {
            progressBar.setVisibility(View.VISIBLE);
        }

        // The number comes from the preferences; the visible phone field is never read.
        String tel = PreferenceData.getLastPhoneNumber(context);
        final EditText pwd = (EditText) rootView.findViewById(R.id.sl2_pwd);
        String pwd_val = pwd.getText().toString();
        
        new SL2PollingIdSubmitPasswordTask(fragmentActivity.server, fragmentActivity.getApiKey(), context, this, tel, pwd_val, SessionId).execute();

        InputMethodManager imm = (InputMethodManager)fragmentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // After the task has started, the keyboard is toggled closed using the tapped view's
        // window.
        imm.toggleSoftInputFromWindow(v.getRootView().getWindowToken(), 0, 0);
    }

    /*****************************************************************************/
    /*!
    Button Aktion: Eingabe abbrechen...
    */
    /*****************************************************************************/
    public void cancel()
    {
        // Cancel codes: Oegv after a server error calls handleError(5, 14, true), Oegv otherwise
        // calls handleError(5), and any other theme calls handleError(5, true). The buttons are
        // disabled first and are not re-enabled here.
        LOGGER.debug("cancel pressed");
        disableButtons();

        if(ThemeUtil.isOegv(context))
        {
            if (hadServerError)
            {
                fragmentActivity.handleError(5, 14, true);
            }
            else
            {
                fragmentActivity.handleError(5);
            }
        }
        else
        {
            fragmentActivity.handleError(5, true);
        }
    }

    /*****************************************************************************/
    /*!
    implements SL2PollingIdListener
    Daten an Server gesendet... die Antwort wurde empfangen!
    SL2IdResponse result: Antwort Informationen vom Server
    */
    /*****************************************************************************/
    @Override
    public void pollingIdReceived(SL2IdResponse result)
    {
        LOGGER.debug("pollingIdReceived");

        if(result.wasSuccessful())
        {
            //Daten an Server gesendet & verstanden...

            //Aktion: Polling Antwort empfangen
            SL2PollingFragment pollingFragment = new SL2PollingFragment();
            // The polling id and session id are set on the new fragment before it replaces this
            // one.
            pollingFragment.PollingId = result.getPollingId();
            pollingFragment.SessionId = SessionId;
            FragmentUtil.replaceFragment(fragmentActivity, pollingFragment);
        }
        else if(result.getStatus() == Status.NETWORK_ERROR)
        {
            // A network error goes to the activity as code 3. The buttons stay disabled and the
            // progress bar stays visible.
            fragmentActivity.handleError(3, true);
        }
        else
        {
            // A non-empty server message keeps the user on this screen: the message is shown, the
            // input view and keyboard are restored, the password is cleared and the error flag is
            // set. A null or empty message instead passes the result status itself to handleError.
            if((null != result.getErrorMessage()) && !result.getErrorMessage().isEmpty())
            {
                NotifyUser.notifyError(fragmentActivity, result.getErrorMessage());


                switchToInputViewAndShowKeyboard();
                //Bestehende Daten löschen...
                resetViewData();

                hadServerError = true;
            }
            else
            {
                LOGGER.error("pollingIdReceived erroneous");
                fragmentActivity.handleError(result.getStatus(), true);
            }
        }
    }

    /*****************************************************************************/
    /*!
     * DataFragement Daten zurücksetzen und Default anzeigen
    */
    /*****************************************************************************/
    private void resetViewData()
    {
        // The work is posted to the UI thread with runOnUiThread. The field is cleared and the bar
        // hidden only when a progress bar was found in the layout.
        fragmentActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if(null != progressBar)
                {
                    final EditText pwd = (EditText) rootView.findViewById(R.id.sl2_pwd);
                    if(null != pwd)
                    {
                        pwd.setText("");
                    }
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
    }

    /*****************************************************************************/
    /*!
     * Eingabeansicht wiederherstellen und Tastatur anzeigen
    */
    /*****************************************************************************/
    private void switchToInputViewAndShowKeyboard()
    {
        // Runs on the calling thread, unlike resetViewData. Outside the Oegv theme it refreshes
        // the read-only phone field. It then focuses the password field, forces the keyboard open
        // and re-enables both buttons so another password can be submitted.
        if(!ThemeUtil.isOegv(context))
        {
            final EditText phoneNumberField = (EditText) rootView.findViewById(R.id.sl2_tel);
            phoneNumberField.setFocusableInTouchMode(false);
            phoneNumberField.setFocusable(false);
            phoneNumberField.setText(PreferenceData.getLastPhoneNumber(context));
        }

        final EditText pwd = (EditText) rootView.findViewById(R.id.sl2_pwd);
        pwd.requestFocus();

        // SoftInput Keyboard anzeigen
        fragmentActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        InputMethodManager imm = (InputMethodManager)fragmentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

        ViewUtils.enable(buttonBack);
        ViewUtils.enable(buttonNext);
    }
}
