/*
 * Picks one of several registered VDA component adapters and forwards every adapter call to it, so
 * callers can hold a single VdaComponentAdapter while the implementation behind it changes.
 * Adapters are stored by Name. add registers an adapter and select switches to another, and each
 * interface method reads the current field at call time. LANROTIA becomes current as soon as it is
 * registered. The older overloads and the V1 contract info call are converted here and routed
 * through the newer methods, so they also reach the current adapter.
 */
package at.prilara.common;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class VdaComponentSelector implements VdaComponentAdapter {

	public enum Name {
		DEMO, LANROTIA
	}

	/**
	 * Created lazily on the first getInstance call and shared after that; the constructor stays
	 * public, so other instances can still exist beside this one.
	 */
	public static VdaComponentSelector instance = null;

	public static VdaComponentSelector getInstance() {
		if (instance == null)
			instance = new VdaComponentSelector();
		return instance;
	}

	/**
	 * Keyed by Name, so it holds at most one adapter per name; a second add with the same name
	 * replaces the first.
	 */
	public final Map<Name, VdaComponentAdapter> adapters;
	/**
	 * Starts null, so every forwarding method throws NullPointerException until add has been
	 * called at least once.
	 */
	public VdaComponentAdapter current;
	
	public VdaComponentSelector() {
		adapters = new HashMap<>(2);
		current = null;
	}
	
	/**
	 * Registers or replaces the adapter for name and makes it current, then switches to LANROTIA if
	 * that is registered. LANROTIA therefore stays current whenever it exists, whatever order
	 * adapters are added in.
	 */
	public void add(Name name, VdaComponentAdapter adapter) {
		adapters.put(name, adapter);
		current = adapter;
		// Select throws while LANROTIA is not yet registered. Swallowing that keeps the adapter just
		// added as current.
		try {
			select(Name.LANROTIA); //Reset to LANROTIA, if already registered
		} catch (Throwable t) {}
	}
	
	/**
	 * Throws IllegalArgumentException and leaves current unchanged when nothing is registered
	 * under name; add relies on this to keep its new adapter when LANROTIA is absent.
	 */
	public void select(Name name) {
		VdaComponentAdapter adapter = adapters.get(name);
		if (adapter == null)
			throw new IllegalArgumentException("name");
		current = adapter;
	}

	/**
	 * Returns a copy, so changing the list does not touch the registered adapters.
	 */
	public Collection<VdaComponentAdapter> getAll() {
		return new ArrayList<>(adapters.values());
	}


	@Override
	public void getVdaContractInfoV4(ContractInfoCallbackV4 cb) {
		current.getVdaContractInfoV4(cb);
	}

	@Override
	public boolean isDeviceSupported() {
		return current.isDeviceSupported();
	}

	@Override
	public boolean isVdaActivated() {
		return current.isVdaActivated();
	}

	@Override
	public void getEidRegistrationStatus(EidRegistrationStatusCallback cb) {
		current.getEidRegistrationStatus(cb);
	}

	@Override
	public void setPushId(String pushId) {
		current.setPushId(pushId);
	}

	@Override
	public void resetPassword(boolean requestBindingCertificate, String otp, IpcCallback cb) {
		current.resetPassword(requestBindingCertificate, otp, cb);
	}

	@Override
	public void activate(String vdaEnvironment, VdaHelpTextHolder helpMessageHolder, IpcCallback callback, Success successCallback) {
		current.activate(vdaEnvironment, helpMessageHolder, callback, successCallback);
	}

	@Override
	public void deactivate(IpcCallback cb, Success successCallback) {
		current.deactivate(cb, successCallback);
	}

	@Override
	public void showSignatureScreen(VdaHelpTextHolder helpMessageHolder, IpcCallback callback) {
		current.showSignatureScreen(helpMessageHolder, callback);
	}

	@Override
	public boolean acceptRedirect(String redirect, boolean checkOnly) {
		return current.acceptRedirect(redirect, checkOnly);
	}

	@Override
	public void getVdaContractInfoV3(ContractInfoCallbackV3 cb) {
		current.getVdaContractInfoV3(cb);
	}

	@Override
	public void getVdaContractInfoV2(ContractInfoCallbackV2 cb) {
		current.getVdaContractInfoV2(cb);
	}

	/**
	 * Goes through this class's own V4 method, so the same current adapter answers as for every
	 * other call.
	 */
	@Override
	public void getVdaContractInfo(final ContractInfoCallback cb) {
		// Adapts the V4 result to the V1 callback, passing on the second to seventh values
		getVdaContractInfoV4((errorCode, contractType, certificate, firstname, lastname, phoneNumberStored, validTo, canUpgradeToFull, subjectSerialNumber, contractId, contractIdHex, canSendPushNotification) -> cb.success(contractType, certificate, firstname, lastname, phoneNumberStored, validTo));
	}

	@Override
	public void queryVdaStatus(StatusListener listener) {
		current.queryVdaStatus(listener);
	}

	@Override
	public void activatePush(boolean activate, PushActivationCallback callback) {
		current.activatePush(activate, callback);
	}

	@Override
	public void handlePush(String json, IpcCallback cb) {
		current.handlePush(json, cb);
	}

	@Override
	public VdaEnvironment getEnvironment() {
		return current.getEnvironment();
	}

	@Override
	public void callVdaComponent(final SlCommandProcessor processor, final VdaClientIpcCallback callback, final String function, final JSONObject data, SignatureButtonLabelHolder holder, VdaHelpTextHolder helpMessageHolder) {
		current.callVdaComponent(processor, callback, function, data, holder, helpMessageHolder);
	}



	/**
	 * Forwards only to the current adapter; any other registered adapters are not destroyed.
	 */
	@Override
	public void destroySilently() {
		current.destroySilently();
	}

	@Override
	public ExceptionContainer getExceptionForVdaResult(int resultCode, Intent intent) {
		return current.getExceptionForVdaResult(resultCode, intent);
	}

	/**
	 * Converts the label and help text enums to holders by their int values; both arguments must
	 * be non-null, since getValue is called on each.
	 */
	@Deprecated
	@Override
	public void callVdaComponent(SlCommandProcessor processor, VdaClientIpcCallback callback, String function, JSONObject data, SignatureButtonLabel buttonLabel, VdaHelpText helpMessage) {
		callVdaComponent(processor, callback, function, data, new SignatureButtonLabelHolder(buttonLabel.getValue()), new VdaHelpTextHolder(helpMessage.getValue()));
	}

	/**
	 * Wraps the help text's int in a holder and delegates to the holder overload, so
	 * EID_REGISTRATION_APP becomes a holder with value 2.
	 */
	@Deprecated
	@Override
	public void activate(String vdaEnvironment, VdaHelpText helpMessage, IpcCallback callback, Success successCallback) {
		VdaHelpTextHolder helpTextHolder = new VdaHelpTextHolder(helpMessage.getValue());
		activate(vdaEnvironment, helpTextHolder, callback, successCallback);
	}

	/**
	 * Does the same conversion as the deprecated activate, then reaches the current adapter
	 * through the holder overload.
	 */
	@Deprecated
	@Override
	public void showSignatureScreen(VdaHelpText helpMessage, IpcCallback callback) {
		VdaHelpTextHolder helpTextHolder = new VdaHelpTextHolder(helpMessage.getValue());
		showSignatureScreen(helpTextHolder, callback);

	}
}
