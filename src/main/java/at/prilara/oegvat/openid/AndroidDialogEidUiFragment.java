/*
 * Shows a full-screen consent dialog for an eID process and builds its intro, header and
 * expandable detail texts as HTML from the process DTO. Its state (DTO, callbacks, delegate,
 * resume state) is set through the static factories and setResumeState, not read from fragment
 * arguments. Login pushes a BiometricFragment that gets the consent callback, the resume state and
 * the checkbox value. Cancel calls the cancel callback and pops this dialog, together with
 * anything above it, off the back stack.
 */
package at.prilara.oegvat.openid;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.text.HtmlCompat;

import at.prilara.authclient.StringBuilderHelper;
import at.prilara.oegvat.R;
import at.prilara.oegvat.databinding.DialogConsentBinding;
import at.prilara.oegvat.databinding.FragmentConsentBinding;
import at.prilara.oegvat.openid.UserInterfaceAdapter.CancelCallback;
import at.prilara.oegvat.openid.UserInterfaceAdapter.ConsentAcceptCallback;
import at.prilara.oegvat.openid.UserInterfaceAdapter.PerformActionCallback;
import at.prilara.utils.FragmentDelegate;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AndroidDialogEidUiFragment extends DialogFragment {

    private static final Logger logger = LoggerFactory.getLogger(AndroidDialogEidUiFragment.class);

    public EidProcessDto processDto;
    public ConsentAcceptCallback consentCallback;
    public CancelCallback cancelCallback;
    public PerformActionCallback performActionCallback;
    /**
     * The adapter sets this through setResumeState after a biometric attempt is cancelled. It is
     * null until then, and onLoginClicked passes it on unchanged.
     */
    public EidOpenIdProcessStrategy.ResumeCallback resumeState;

    public DialogConsentBinding binding;
    public FragmentDelegate fragmentDelegate;

    /**
     * The visibility is read before it is flipped, so the label and the icon describe the state
     * after the click. Example: the details start GONE, so the label gets consent_hide, the icon
     * becomes expand_less, and only then do the details become VISIBLE.
     */
    private void toggleDetailText(View v) {
        View detailLayout = binding.fragmentConsentInclude.hiddenUID;
        FragmentConsentBinding detailLayoutBinding = binding.fragmentConsentInclude;
        detailLayoutBinding.btToggleDetailText.setText(
                getString(R.string.consent_show_more_button,
                        (detailLayout.getVisibility() == View.GONE) ?
                                getString(R.string.consent_hide) :
                                getString(R.string.consent_show)
                ));

        detailLayoutBinding.btToggleDetailText.setIconResource(
                (detailLayoutBinding.hiddenUID.getVisibility() == View.GONE) ?
                        R.drawable.ic_baseline_expand_less_24 :
                        R.drawable.ic_baseline_expand_more_24
        );

        detailLayout.setVisibility((detailLayout.getVisibility() == View.GONE) ?
                View.VISIBLE :
                View.GONE);
    }

    /**
     * The callback runs before the pop so the flow learns of the cancel first. The INCLUSIVE pop
     * removes this dialog and any BiometricFragment above it.
     */
    private void onCancelClicked(final View view) {
        if (cancelCallback != null)
            cancelCallback.cancel();
        fragmentDelegate.popBackStack("AndroidDialogEidUiFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    private void onLoginClicked(final View view) {

        // The checkbox state becomes storeConsent for the biometric step. With resumeState still
        // null, the new fragment calls consentCallback.accept directly; if consentCallback is also
        // null, as in the mandate factory, it does neither.
        final BiometricFragment biometricFragment = BiometricFragment.newInstance(
                processDto,
                consentCallback,
                resumeState,
                binding.fragmentConsentInclude.storeConsentCheckbox.isChecked()
        );

        fragmentDelegate.showFragment(biometricFragment, "BiometricFragment", true);

    }

    /**
     * This is the consent factory: performActionCallback stays null and resumeState starts null.
     */
    public static AndroidDialogEidUiFragment newInstance(
            final EidProcessDto processDto,
            final ConsentAcceptCallback consentCallback,
            final CancelCallback cancelCallback,
            final FragmentDelegate fragmentDelegate) {
        AndroidDialogEidUiFragment fragment = new AndroidDialogEidUiFragment();
        fragment.processDto = processDto;
        fragment.cancelCallback = cancelCallback;
        fragment.consentCallback = consentCallback;
        fragment.fragmentDelegate = fragmentDelegate;
        return fragment;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        // This path runs when the dialog is cancelled (for example with back) rather than through
        // the cancel button. It calls the same callback but does no explicit popBackStack.
        if (cancelCallback != null)
            cancelCallback.cancel();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style has to be set in onCreate, before the dialog and view are created, so the
        // FullscreenDialog style takes effect.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.FullscreenDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        binding = DialogConsentBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The binding is dropped with the view. The click handlers read binding, so they are only
        // valid while the view exists.
        if (binding != null) binding = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        binding.fragmentConsentInclude.btToggleDetailText.setOnClickListener(this::toggleDetailText);
        binding.fragmentConsentInclude.btToggleDetailText.setText(
                getString(R.string.consent_show_more_button,
                        getString(R.string.consent_show))
        );
        binding.fragmentConsentInclude.btCancel.setOnClickListener(this::onCancelClicked);
        binding.fragmentConsentInclude.btLogin.setOnClickListener(this::onLoginClicked);

        // With a null DTO only the buttons and the default toggle label are set up, and every text
        // field keeps its layout default.
        if (processDto != null) {

            EidProcessDto.UiOptions uiOptions = processDto.getUiOptions();
            EidProcessDto.Consent consent = processDto.getConsent();

            // The checkbox starts checked when consent is already stored. It is locked when the
            // "storeConsent" option is off, so the user cannot change the stored choice.
            binding.fragmentConsentInclude.storeConsentCheckbox.setChecked(processDto.hasUiOptionActivated("userConsentStored"));
            if (!processDto.hasUiOptionActivated("storeConsent")) {
                // don't allow to change
                binding.fragmentConsentInclude.storeConsentCheckbox.setClickable(false);
            }

            // if no attributes are released set info message
            String introText = getString(
                    R.string.consent_text_consent,
                    uiOptions.containsKey("serviceUrl") ? uiOptions.get("serviceUrl") : "",
                    uiOptions.getSpFriendlyNameOrEmpty());
            // The info text replaces the consent text when there is nothing to consent to: no
            // consent, no attributes object, or a null or empty consentAttributes map. Example:
            // consentAttributes = {} gives consent_text_info.
            if (consent == null || consent.attributes == null || (consent.attributes.consentAttributes != null && consent.attributes.consentAttributes.isEmpty()) || consent.attributes.consentAttributes == null) {
                introText = getString(
                        R.string.consent_text_info,
                        (uiOptions.containsKey("serviceUrl") ? uiOptions.get("serviceUrl") : ""),
                        uiOptions.getSpFriendlyNameOrEmpty());
            }
            binding.fragmentConsentInclude.mainText.setText(HtmlCompat.fromHtml(introText, HtmlCompat.FROM_HTML_MODE_COMPACT));
            binding.fragmentConsentInclude.mainText.setMovementMethod(LinkMovementMethod.getInstance());

            binding.fragmentConsentInclude.headerText.setText(
                    getString(
                            R.string.consent_header,
                            uiOptions.getSpFriendlyNameOrEmpty()
                    )
            );

            // This stays empty when consent is null, so the hidden details then hold only the
            // privacy statement.
            String attributesString = "";
            // add storeConsent buttons and attribute details
            if (consent != null) {
                // The base-data heading names either the public or the private service-provider
                // variant, depending on consent.publicServiceProvider.
                final int consentType = consent.publicServiceProvider ?
                        R.string.consent_attributes_basedata_public :
                        R.string.consent_attributes_basedata_private;

                // build strings
                final String attributesTitle = StringBuilderHelper.builderFor("<b>")
                        .append(getString(R.string.consent_attributes))
                        .append("</b>")
                        .toString();

                final String basedataTitle = StringBuilderHelper.builderFor("<b><u>")
                        .append(
                                getString(
                                        R.string.consent_attributes_basedata,
                                        getString(consentType)
                                )
                        )
                        .append("</u></b>")
                        .toString();

                final String technicalTitle = StringBuilderHelper.builderFor("<b>")
                        .append(getString(R.string.consent_attributes_technical))
                        .append("</b>")
                        .toString();

                // Each of the three descriptor maps is rendered as its own HTML list through
                // buildAttributeList.
                final EidProcessDto.Consent.ConsentAttributes consentAttributes = consent.attributes;
                final String attributes = buildAttributeList(consentAttributes.consentAttributes);
                final String basedata = buildAttributeList(consentAttributes.infoAttributes);
                final String technicalData = buildAttributeList(consentAttributes.technicalAttributes);

                // put strings together
                attributesString = StringBuilderHelper.builderFor("<br>")
                        .append(attributesTitle)
                        .append(attributes)
                        .append("<br>") // newline
                        .append(basedataTitle)
                        .append(basedata)
                        .append("<br>") // newline
                        .append(technicalTitle)
                        .append(technicalData)
                        .append("<br>") // newline
                        .append(getString(
                                R.string.consent_uid,
                                uiOptions.getSpFriendlyNameOrEmpty(),
                                consent.appId
                        ))
                        .append("<br>") // newline
                        .toString();

                // this builds the checkbox text
                final String storeConsentTitle = StringBuilderHelper.builderFor("<b>")
                        .append(
                                (consentAttributes.consentAttributes.size() == 0 ?
                                        getString(R.string.consent_hide_info) :
                                        getString(R.string.consent_store_consent)
                                )
                        )
                        .append("</b><br>")
                        .append(getString(R.string.consent_skip))
                        .toString();

                // The bold line reads consent_hide_info when there are no consent attributes and
                // consent_store_consent otherwise. It is followed by the consent_skip text, and
                // the HTML is parsed before it becomes the checkbox label.
                binding.fragmentConsentInclude.storeConsentCheckbox.setText(HtmlCompat.fromHtml(storeConsentTitle, HtmlCompat.FROM_HTML_MODE_COMPACT));
            }

            // This is built even when consent is null. A missing "privacyStatementUrl" option
            // inserts an empty string into the template.
            final String privacyStatement = StringBuilderHelper.builderFor("<br>")
                    .append(
                            getString(
                                    R.string.consent_privacy,
                                    uiOptions.containsKey("privacyStatementUrl") ? uiOptions.get("privacyStatementUrl") : "",
                                    uiOptions.getSpFriendlyNameOrEmpty()
                            )
                    )
                    .append("<br>") // newline
                    .toString();

            // Both HTML parts are joined and parsed once. The LinkMovementMethod set next makes
            // their links clickable in the collapsed details view.
            final Spanned htmlStrings = HtmlCompat.fromHtml(attributesString + privacyStatement, HtmlCompat.FROM_HTML_MODE_COMPACT);

            binding.fragmentConsentInclude.hiddenUID.setText(htmlStrings);
            binding.fragmentConsentInclude.hiddenUID.setMovementMethod(LinkMovementMethod.getInstance());

        }
    }

    /**
     * Renders descriptors as an HTML list in HashMap order, which is unspecified. Example: two
     * entries give "<ul><li>&nbsp;A</li><li>&nbsp;B</li></ul>". An empty map gives one item with
     * the "none" text.
     */
    public final String buildAttributeList(
            final HashMap<
                    String,
                    EidProcessDto.Consent.AttributeDescriptor> attributeDescriptor) {
        StringBuilder attributeString = new StringBuilder()
                .append("<ul>");

        // For an empty map the "none" item is added and the loop below then adds nothing, so the
        // list is never empty.
        if (attributeDescriptor.size() == 0) {
            attributeString.append("<li>&nbsp;")
                    .append(getString(R.string.consent_attributes_none))
                    .append("</li>");
        }


        for (final EidProcessDto.Consent.AttributeDescriptor value : attributeDescriptor.values()) {
            // Each item shows the descriptor's toString() after a non-breaking space.
            attributeString.append("<li>&nbsp;")
                    .append(value.toString())
                    .append("</li>");
        }

        attributeString.append("</ul>");

        return attributeString.toString();
    }

    /**
     * The adapter calls this before it pops back to this dialog. The value is read at the next
     * login click.
     */
    public void setResumeState(EidOpenIdProcessStrategy.ResumeCallback resumeState) {
        this.resumeState = resumeState;
    }

    /**
     * This is the mandate-selection factory. consentCallback is set to null explicitly, so a
     * BiometricFragment opened from here accepts nothing unless a resume state is set.
     */
    public static AndroidDialogEidUiFragment newInstance(
            final EidProcessDto processDto,
            final PerformActionCallback performActionCallback,
            final CancelCallback cancelCallback,
            final FragmentDelegate fragmentDelegate
    ) {
        AndroidDialogEidUiFragment fragment = new AndroidDialogEidUiFragment();
        fragment.processDto = processDto;
        fragment.cancelCallback = cancelCallback;
        fragment.performActionCallback = performActionCallback;
        fragment.consentCallback = null;
        fragment.fragmentDelegate = fragmentDelegate;
        return fragment;
    }
}
