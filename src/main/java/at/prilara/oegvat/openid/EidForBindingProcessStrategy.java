/*
 * Runs the eID OpenID flow for app binding. It does not show an auth selection but picks the
 * action that matches the configured BindingAuthMethod. The chosen action goes through a
 * PerformActionCallback that posts the DTO's parameters to its submit URL. The flow counts as
 * successful once a redirect URL starts with bindingUrl; until setBindingUrl is called, the
 * inherited check decides.
 */
package at.prilara.oegvat.openid;

import android.net.Uri;

import at.prilara.authclient.ProcessStrategy;
import at.prilara.common.BindingAuthMethod;
import at.prilara.common.ContextAdapter;
import at.prilara.common.SignatureButtonLabel;
import at.prilara.common.SignatureButtonLabelHolder;
import at.prilara.common.VdaClientIpcCallback;
import at.prilara.common.VdaHeader;
import at.prilara.common.VdaHelpText;
import at.prilara.common.VdaHelpTextHolder;
import at.prilara.common.exception.detail.CertificateException;
import at.prilara.common.exception.detail.LoginException;
import at.prilara.common.exception.detail.UnexpectedErrorException;
import at.prilara.utils.KeyStoreService;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EidForBindingProcessStrategy extends EidOpenIdProcessStrategy {

    public final static Logger logger = LoggerFactory.getLogger(EidForBindingProcessStrategy.class);
    public final BindingAuthMethod bindingAuthMethod;
    /**
     * This is null until setBindingUrl is called, and while it is null isRedirectForSuccess uses
     * the inherited check.
     */
    public String bindingUrl;

    @Deprecated
    public EidForBindingProcessStrategy(boolean shouldHandle,
                                        final ContextAdapter contextAdapter,
                                        final UserInterfaceAdapter userInterfaceAdapter,
                                        final VdaClientIpcCallback ipcCallback,
                                        final KeyStoreService keyStoreService,
                                        final VdaHeader vdaHeader,
                                        final SignatureButtonLabel signatureButtonLabel,
                                        final VdaHelpText vdaHelpText,
                                        final BindingAuthMethod bindingAuthMethod) {
        // The deprecated variant copies the label and help-text values into holder objects and
        // delegates to the main constructor.
        this(
                shouldHandle,
                contextAdapter,
                userInterfaceAdapter,
                ipcCallback,
                keyStoreService,
                vdaHeader,
                new SignatureButtonLabelHolder(signatureButtonLabel.getValue()),
                new VdaHelpTextHolder(vdaHelpText.getValue()),
                bindingAuthMethod);
    }

    /**
     * Create process strategy for application binding.
     */
    public EidForBindingProcessStrategy(boolean shouldHandle,
                                        final ContextAdapter contextAdapter,
                                        final UserInterfaceAdapter userInterfaceAdapter,
                                        final VdaClientIpcCallback ipcCallback,
                                        final KeyStoreService keyStoreService,
                                        final VdaHeader vdaHeader,
                                        final SignatureButtonLabelHolder signatureButtonLabel,
                                        final VdaHelpTextHolder vdaHelpText,
                                        final BindingAuthMethod bindingAuthMethod) {
        super(
                contextAdapter,
                userInterfaceAdapter,
                ipcCallback,
                keyStoreService,
                vdaHeader,
                null,
                signatureButtonLabel,
                vdaHelpText,
                false, true, true);

        // shouldHandle is not declared here, so it is set after the superclass constructor has
        // run.
        this.shouldHandle = shouldHandle;
        this.bindingAuthMethod = bindingAuthMethod;
    }

    @Override
    public UserInterfaceAdapter.PerformActionCallback performActionCallbackFor(
            final EidProcessDto eidProcessDto,
            final ProcessStrategy.Callback strategyCallback,
            UserInterfaceAdapter.CancelCallback cancelCallback
    ) {
        // The cancel callback is ignored here. Each action is turned straight into a post to the
        // DTO's submit URL.
        return eidProcessAction -> performProcessAction(eidProcessDto, strategyCallback, eidProcessAction);
    }

    @Override
    public void showAuthSelection(
            final EidProcessDto eidProcessDto,
            final ProcessStrategy.Callback strategyCallback,
            final at.prilara.common.Error errorCallback) {

        // A cancel callback is built for the contract, but performActionCallbackFor in this class
        // does not use it.
        final UserInterfaceAdapter.PerformActionCallback performAction = performActionCallbackFor(eidProcessDto, strategyCallback, cancelCallbackFor(eidProcessDto, strategyCallback, errorCallback));

        // Only VDA and EIDAS are accepted. VDA maps to USE_EID, EIDAS maps to USE_EIDAS, and any
        // other value, null included, ends with an UnexpectedErrorException.
        if (bindingAuthMethod == BindingAuthMethod.VDA) {
            logger.debug("showAuthSelection: eID is preconfigured");

            List<EidProcessAction> actions = eidProcessDto.actions;
            // The configured method must be one of the actions the DTO offers. If USE_EID is
            // missing, a CertificateException is reported and nothing is posted.
            if (actions.contains(EidProcessAction.USE_EID)) {
                performAction.performAction(EidProcessAction.USE_EID);
            } else {
                logger.error("showAuthSelection: AuthHandler does not support USE_EID");
                errorCallback.error(new CertificateException("Binding auth method not supported by AuthHandler"));
            }

        } else if (bindingAuthMethod == BindingAuthMethod.EIDAS) {
            List<EidProcessAction> actions = eidProcessDto.actions;
            if (actions.contains(EidProcessAction.USE_EIDAS)) {
                logger.debug("showAuthSelection: EIDAS is preconfigured");
                performAction.performAction(EidProcessAction.USE_EIDAS);
            } else {
                logger.error("showAuthSelection: AuthHandler does not support USE_EIDAS");
                // Unlike the VDA branch, a missing USE_EIDAS is reported as a LoginException that
                // wraps an UnexpectedErrorException.
                errorCallback.error(new LoginException(new UnexpectedErrorException("Binding auth method not supported")));
            }

        } else {
            logger.error("showAuthSelection: nothing is preconfigured");
            errorCallback.error(new UnexpectedErrorException("Binding auth method not supported"));
        }

    }

    @Override
    public boolean isRedirectForSuccess(final Uri url) throws IOException {
        if (bindingUrl != null) {
            // This is a plain prefix test on the full URL string, so a redirect that adds a path
            // or query after bindingUrl still counts as success.
            final boolean ret = url.toString().startsWith(bindingUrl);
            if (ret)
                logger.debug("isRedirectForSuccess: true for " + url);
            return ret;
        }
        return super.isRedirectForSuccess(url);
    }

    public void setBindingUrl(String bindingUrl) {
        this.bindingUrl = bindingUrl;
    }

    private void performProcessAction(
            final EidProcessDto eidProcessDto,
            final ProcessStrategy.Callback strategyCallback,
            final EidProcessAction eidProcessAction) {

        // The DTO's post parameters, the chosen action and the fixed value "true" go to the
        // inherited performAction with the DTO's submit URL, and the result is reported to
        // strategyCallback.
        performAction(eidProcessDto.getPostParams(), eidProcessAction, "true", eidProcessDto.submitUrl, strategyCallback);

    }

}
