/*
 * Shows a full-screen dialog with the service header during biometric login. Once its view exists,
 * it starts the next step at once. If a resume state was given, that state is invoked; otherwise
 * the consent callback is called with the stored storeConsent flag. The two factories decide which
 * path runs: only the four-argument one can carry a resume state.
 */
package at.prilara.oegvat.openid;

import android.app.DialogFragment;
import android.os.Bundle;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.text.HtmlCompat;

import at.prilara.oegvat.R;
import at.prilara.oegvat.databinding.DialogBiometricBinding;
import at.prilara.oegvat.openid.UserInterfaceAdapter.ConsentAcceptCallback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BiometricFragment extends DialogFragment {

    private static final Logger logger = LoggerFactory.getLogger(BiometricFragment.class);
    public EidProcessDto processDto;
    public EidOpenIdProcessStrategy.ResumeCallback resumeState;
    public ConsentAcceptCallback consentCallback;
    public boolean storeConsent;
    public DialogBiometricBinding binding;

    /**
     * This factory is used when consent is already stored. storeConsent is fixed to true and
     * resumeState stays null, so onViewCreated calls accept(true, false).
     */
    public static BiometricFragment newInstance(final EidProcessDto processDto, final ConsentAcceptCallback consentCallback) {
        final BiometricFragment fragment = new BiometricFragment();
        fragment.processDto = processDto;
        fragment.consentCallback = consentCallback;
        // default to true
        fragment.storeConsent = true;

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.FullscreenDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        binding = DialogBiometricBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (binding != null) binding = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final EidProcessDto procDto = processDto;

        { // text uses HTML markup
            // The two resource texts are joined with a line break, and the second one is made bold
            // before the HTML is parsed.
            Spanned htmlText = HtmlCompat.fromHtml(getText(R.string.consent_biometric_service_of)+
                    "<br><b>"+getText(R.string.consent_biometric_digital)+"</b>", HtmlCompat.FROM_HTML_MODE_COMPACT);
            binding.fragmentBiometricInclude.aServiceOfText.setText(htmlText);
        }
        if (procDto != null) {
            final EidProcessDto.UiOptions uiOptions = procDto.getUiOptions();
            binding.fragmentBiometricInclude.headerText.setText(
                    getString(
                            R.string.consent_header,
                            uiOptions.getSpFriendlyNameOrEmpty()
                    )
            );
        }

        // The resume state takes priority. When it is set, the consent callback is not called at
        // all, and when both are null nothing is triggered.
        if (resumeState != null) {
            resumeState.invoke();
        } else {
            if (consentCallback != null) {
                consentCallback.accept(storeConsent, false);
            }
        }
    }

    /**
     * The consent dialog's login button uses this factory, passing the checkbox value and any
     * resume state left from a cancelled attempt.
     */
    public static BiometricFragment newInstance(final EidProcessDto processDto,
                                                final ConsentAcceptCallback consentCallback,
                                                final EidOpenIdProcessStrategy.ResumeCallback resumeState,
                                                final boolean storeUserConsent) {
        final BiometricFragment fragment = new BiometricFragment();
        fragment.processDto = processDto;
        fragment.consentCallback = consentCallback;
        fragment.storeConsent = storeUserConsent;
        fragment.resumeState = resumeState;
        return fragment;
    }
}
