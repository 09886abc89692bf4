/*
 * Builds BindingClient instances and eID or eIDAS authentication process strategies from one set
 * of services handed in at construction. The constructor also creates a single
 * RemoteRevocationService, so every client made by one factory shares it. The three client methods
 * differ only in their delegate: a fresh BindingEmptyDelegate, one the caller supplies, or a
 * BindingMdsDelegate built on the SAML client factory. The two strategy methods pair the factory's
 * context, UI, IPC and key store services with caller-chosen header, label, help text and auth
 * method.
 */
package at.prilara.oegvat;

import at.prilara.bindingclient.BindingClient;
import at.prilara.bindingclient.Delegate;
import at.prilara.bindingclient.RemoteRevocationService;
import at.prilara.bindingclient.RevocationService;
import at.prilara.bindingclient.RevocationTokenStorage;
import at.prilara.common.AppIdService;
import at.prilara.common.BindingAuthMethod;
import at.prilara.common.ContextAdapter;
import at.prilara.common.SignatureButtonLabelHolder;
import at.prilara.common.VdaClientIpcCallback;
import at.prilara.common.VdaHeader;
import at.prilara.common.VdaHelpTextHolder;
import at.prilara.oegvat.binding.BindingEmptyDelegate;
import at.prilara.oegvat.binding.BindingMdsDelegate;
import at.prilara.oegvat.openid.EidForBindingProcessStrategy;
import at.prilara.oegvat.openid.EidasForBindingProcessStrategy;
import at.prilara.oegvat.openid.UserInterfaceAdapter;
import at.prilara.utils.HttpClientBuilder;
import at.prilara.utils.JwtSignatureVerifier;
import at.prilara.utils.KeyStoreService;

public class BindingClientFactory {

  public final AppIdService appIdService;
  public final HttpClientBuilder httpClientBuilder;
  public final KeyStoreService keyStoreService;
  public final JwtSignatureVerifier jwtSignatureVerifier;
  public final SamlClientFactory samlClientFactory;
  /**
   * Not a constructor parameter; it is derived once in the constructor and passed to every
   * BindingClient this factory creates.
   */
  public final RevocationService revocationService;
  public final ContextAdapter contextAdapter;

  /**
   * Used only by the two strategy methods; none of the BindingClient constructions here take the
   * UI adapter or the IPC callback.
   */
  public final UserInterfaceAdapter userInterfaceAdapter;
  public final VdaClientIpcCallback vdaClientIpcCallback;


  public BindingClientFactory(HttpClientBuilder httpClientBuilder, KeyStoreService keyStoreService,
                              AppIdService appIdService,
                              JwtSignatureVerifier jwtSignatureVerifier,
                              SamlClientFactory samlClientFactory,
                              RevocationTokenStorage revocationTokenStorage,
                              ContextAdapter contextAdapter, UserInterfaceAdapter userInterfaceAdapter,
                              VdaClientIpcCallback vdaClientIpcCallback) {
    this.httpClientBuilder = httpClientBuilder;
    this.keyStoreService = keyStoreService;
    this.appIdService = appIdService;
    this.jwtSignatureVerifier = jwtSignatureVerifier;
    this.samlClientFactory = samlClientFactory;
    this.contextAdapter = contextAdapter;
    this.userInterfaceAdapter = userInterfaceAdapter;
    this.vdaClientIpcCallback = vdaClientIpcCallback;

    // The token storage is not kept in a field, so after construction it is reached only through
    // this revocation service.
    revocationService =
        new RemoteRevocationService(appIdService, httpClientBuilder,
            jwtSignatureVerifier, revocationTokenStorage);
  }

  /**
   * A new delegate is built on each call, so clients from this method never share delegate state.
   */
  public BindingClient createBindingClient() {
    BindingEmptyDelegate bindingDelegate = new BindingEmptyDelegate();

    return new BindingClient(
        bindingDelegate, this.keyStoreService, this.appIdService,
        this.revocationService, this.httpClientBuilder, this.jwtSignatureVerifier, this.contextAdapter
    );
  }

  /**
   * Client whose delegate authenticates the user when the binding service asks for it.
   */
  public BindingClient createBindingClient(Delegate bindingDelegate) {
    // The caller owns the delegate; the remaining six services are the same instances used by the
    // other client methods.
    return new BindingClient(
        bindingDelegate, this.keyStoreService, this.appIdService,
        this.revocationService, this.httpClientBuilder, this.jwtSignatureVerifier, this.contextAdapter
    );
  }

  /**
   * Auth handler strategy of a binding by eID, with the given method preselected.
   */
  public EidForBindingProcessStrategy createProcessForEidStrategy(VdaHeader vdaHeader,
      SignatureButtonLabelHolder buttonLabel, VdaHelpTextHolder helpText, BindingAuthMethod authMethod) {
    // Both strategy methods pass the literal false as the first argument, so callers cannot change
    // it through this factory.
    return new EidForBindingProcessStrategy(false, contextAdapter, userInterfaceAdapter,
        vdaClientIpcCallback, keyStoreService, vdaHeader, buttonLabel, helpText, authMethod);
  }

  /**
   * Auth handler strategy of a binding by eIDAS, whose QR step goes to the delegate.
   */
  public EidasForBindingProcessStrategy createProcessForEidasStrategy(VdaHeader vdaHeader,
      SignatureButtonLabelHolder buttonLabel, VdaHelpTextHolder helpText, BindingAuthMethod authMethod,
      EidasForBindingProcessStrategy.Delegate delegate) {
    // Identical to the eID variant except for the extra delegate, which is passed through
    // unchanged as the last argument.
    return new EidasForBindingProcessStrategy(false, contextAdapter, userInterfaceAdapter,
        vdaClientIpcCallback, keyStoreService, vdaHeader, buttonLabel, helpText, authMethod, delegate);
  }

  public BindingClient createBindingClientForMdsBinding() {
    // Header, help text and auth method are fixed to NO_AUTH, DEFAULT and QR_CODE here, unlike the
    // strategy methods, where the caller chooses them.
    BindingMdsDelegate bindingDelegate = new BindingMdsDelegate(samlClientFactory, VdaHeader.NO_AUTH, VdaHelpTextHolder.DEFAULT, BindingAuthMethod.QR_CODE);

    return new BindingClient(
        bindingDelegate, this.keyStoreService, this.appIdService,
        this.revocationService, this.httpClientBuilder, this.jwtSignatureVerifier, this.contextAdapter
    );
  }
}
