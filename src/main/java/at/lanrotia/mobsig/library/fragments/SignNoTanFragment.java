/*
 * Shows the screen for when no signature is waiting, and asks the server whether a TAN has
 * arrived. The layout depends on ThemeUtil.isOegv. The oegv layout only offers a button to
 * RequestTanFragment and a cancel button. The other layout shows the signer's details, a refresh
 * button and an infobox that hides itself. Each resume calls checkSignerData: if it returns true,
 * refresh starts GetTanTask, whose result comes back in receivedTanResponse; otherwise
 * GetSignerInfoTask runs and its result comes back in signerInfoReceived. Both callbacks map the
 * server's codes to errors, to NotActivatedFragment or to the infobox.
 */
package at.lanrotia.mobsig.library.fragments;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.activity.BaseLanroTiaActivity;
import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.constants.TANResponseStatus;
import at.lanrotia.mobsig.library.dataClasses.SL2SignerInfoResponse;
import at.lanrotia.mobsig.library.dataClasses.TANData;
import at.lanrotia.mobsig.library.dataClasses.TANResponse;
import at.lanrotia.mobsig.library.extendedUI.ViewUtils;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.task.GetSignerInfoTask;
import at.lanrotia.mobsig.library.task.GetSignerInfoTaskListener;
import at.lanrotia.mobsig.library.task.GetTanTask;
import at.lanrotia.mobsig.library.task.GetTanTaskListener;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.SignerData;
import at.lanrotia.mobsig.library.util.SystemInfo;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignNoTanFragment extends DefaultFragment implements GetTanTaskListener, GetSignerInfoTaskListener
{
	private static final Logger LOGGER = LoggerFactory.getLogger(SignNoTanFragment.class);

	private Button buttonRefresh;
	private ProgressBar progressBar;
	private View rootView;
	/**
	 * The box shown when a TAN request gives nothing usable; it stays null in the oegv layout, and
	 * showInfobox and hideInfobox null-check it.
	 */
	private View infobox = null;
	/**
	 * Pending timer that hides the infobox again; showInfobox replaces it on every call.
	 */
	private Timer msgTimer = null;
	/**
	 * One-permit semaphore, so showInfobox and hideInfobox never cancel or replace msgTimer at the
	 * same time.
	 */
	private Semaphore mutex = new Semaphore(1);


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		LOGGER.info("onCreateView");

		// Both layout helpers assign rootView, and setSignerInfo does nothing while it is null.
		rootView = null;

		if (ThemeUtil.isOegv(context))
		{
			onCreateView_oegv(inflater, container);
		}
		else
		{
			onCreateView_lanrotia(inflater, container);

			// no back button ...
			fragmentActivity.disableBackIcon();
		}

		return rootView;
	}

	/**
	 * In this layout progressBar and infobox stay unset, so the null checks elsewhere make those
	 * steps do nothing. Refreshing here means moving to RequestTanFragment, not polling in place.
	 */
	private void onCreateView_oegv(LayoutInflater inflater, ViewGroup container)
	{
		title = getLifecycleActivity().getString(R.string.sign_no_tan_oegv_title);

		rootView = inflater.inflate(R.layout.fragment_oegv_sign_no_tan, container, false);

		Button bt = rootView.findViewById(R.id.buttonRefresh);
		if (bt != null)
		{
			bt.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					FragmentUtil.replaceFragment(fragmentActivity, RequestTanFragment.class);
				}
			});
		}

		bt = rootView.findViewById(R.id.buttonBack);
		if (bt != null)
		{
			bt.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					LOGGER.debug("cancel pressed");

					fragmentActivity.handleError(5);
				}
			});
		}


	}

	/**
	 * TANs are fetched only when signer data is already stored. Otherwise checkSignerData has
	 * already disabled the view, and signerInfoReceived enables it again.
	 */
	@Override
	public void onResume()
	{
		LOGGER.debug("onResume");

		if (checkSignerData())
		{
			refresh();
		}

		super.onResume();
	}

	@Override
	public void onPause()
	{
		LOGGER.debug("onPause");
		super.onPause();
	}


	/**
	 * The cast assumes the host activity is a BaseLanroTiaActivity. If a PIN is still required,
	 * PIN_REQUIRED is reported and the method returns before any widgets are wired, so rootView is
	 * inflated but the fields stay unset.
	 */
	private void onCreateView_lanrotia(LayoutInflater inflater, ViewGroup container)
	{
		title = getLifecycleActivity().getString(R.string.title_pending_signatures);
		rootView = inflater.inflate(R.layout.fragment_lanrotia_sign_no_tan, container, false);

		if (SystemInfo.isPinRequired(getContext()))
		{
			BaseLanroTiaActivity ac = (BaseLanroTiaActivity) fragmentActivity;
			if (ac != null && ac.pinRequired())
			{
				LOGGER.warn("in SignNoTanFragment and pin required !!!");
				fragmentActivity.handleError(Status.PIN_REQUIRED);
				return;
			}
		}


		progressBar = rootView.findViewById(R.id.no_tan_progress);
		buttonRefresh = rootView.findViewById(R.id.button_refresh);
		infobox = rootView.findViewById(R.id.infobox);


		if (progressBar != null)
		{
			// The bar stays hidden until disableView shows it for a running request.
			progressBar.setIndeterminate(true);
			progressBar.setVisibility(View.GONE);
		}

		// Signer rows are filled only once a non-empty CIN is stored.
		if (SignerData.getCin(getContext()) != null && !SignerData.getCin(getContext()).isEmpty())
		{
			setSignerInfo();
		}

		if (buttonRefresh != null)
		{
			buttonRefresh.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					refresh();
				}
			});
		}


		if (infobox != null)
		{
			infobox.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					hideInfobox();

				}
			});
			// The infobox starts hidden, and a tap on it hides it early and cancels its timer.
			hideInfobox();
		}
	}


	/**
	 * The view is hidden first, so it disappears even if the wait for the mutex is interrupted.
	 */
	private void hideInfobox()
	{
		if (infobox != null)
		{
			infobox.setVisibility(View.GONE);
		}

		try
		{
			mutex.acquire();
			if (msgTimer != null)
			{
				msgTimer.cancel();
			}
		}
		catch (InterruptedException e)
		{
		}
		finally
		{
			mutex.release();
		}
	}

	/**
	 * Cancelling the old timer first makes repeated calls restart the countdown. For example,
	 * shows at 0 s and 1.5 s hide the box at 3.5 s, not at 2 s. The timer thread posts hideInfobox
	 * to the UI thread because views must only be changed there.
	 */
	private void showInfobox()
	{
		if (infobox != null)
		{
			infobox.setVisibility(View.VISIBLE);
		}

		try
		{
			mutex.acquire();
			if (msgTimer != null)
			{
				msgTimer.cancel();
			}
			msgTimer = new Timer();

			// hide the infobox again after two seconds
			msgTimer.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					fragmentActivity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							hideInfobox();
						}
					});
				}
			}, 2000);
		}
		catch (InterruptedException e)
		{
		}
		finally
		{
			mutex.release();
		}
	}


	/**
	 * A stored given name or a stored contract type counts as having signer data. Otherwise the
	 * view is disabled and GetSignerInfoTask starts, using server and API key from PreferenceData,
	 * and false tells onResume not to start a TAN request.
	 */
	private boolean checkSignerData()
	{
		String name = SignerData.getGivenname(context);
		if (name != null && !name.isEmpty())
		{
			return true;
		}

		if (SignerData.hasContractType(context))
		{
			return true;
		}

		LOGGER.info("reload signer data");
		disableView();
		String server = PreferenceData.getServer(context);
		String apiKey = PreferenceData.getApiKey(context);
		new GetSignerInfoTask(server, apiKey, context, this).execute();
		return false;
	}

	private void disableView()
	{
		if (progressBar != null)
		{
			progressBar.setVisibility(View.VISIBLE);
		}

		ViewUtils.disable(buttonRefresh);
	}

	private void enableView()
	{
		if (progressBar != null)
		{
			progressBar.setVisibility(View.GONE);
		}

		ViewUtils.enable(buttonRefresh);
	}

	/**
	 * Disables the refresh button while GetTanTask runs; this task takes server and API key from
	 * the host activity, not from PreferenceData.
	 */
	private void refresh()
	{
		disableView();
		hideInfobox();

		new GetTanTask(fragmentActivity.server, fragmentActivity.getApiKey(), context, this).execute();
	}

	private void setSignerInfo()
	{

		// The view can be missing here, because signerInfoReceived can call this method after the
		// view is gone.
		if (rootView == null)
		{
			return;
		}

		TextView textView = rootView.findViewById(R.id.no_tan_data1);
		if (textView != null)
		{
			// Each row is a bold label plus a value, rendered through Html.fromHtml.
			textView.setText(Html.fromHtml("<b>" + getString(R.string.signer_info_user) + ":</b> " + SignerData.getFirstFactorId(getContext())));
		}


		textView = rootView.findViewById(R.id.no_tan_data2);
		if (textView != null)
		{
			textView.setText(Html.fromHtml("<b>" + getString(R.string.signer_info_validity)
					+ ":</b> " + SignerData.getValidity(getContext())));
		}

		textView = rootView.findViewById(R.id.no_tan_data3);
		if (textView != null)
		{
			textView.setText(Html.fromHtml("<b>" + getString(R.string.signer_info_cert_serial)
					+ ":</b> " + SignerData.getCertSerial(getContext())));
		}

		textView = rootView.findViewById(R.id.no_tan_data4);
		if (textView != null)
		{
			textView.setText(Html.fromHtml("<b>" + getString(R.string.signer_info_cin)
					+ ":</b> " + SignerData.getCin(getContext())));
		}

		textView = rootView.findViewById(R.id.no_tan_data5);
		if (textView != null)
		{
			textView.setText(Html.fromHtml("<b>" + getString(R.string.signer_info_product)
					+ ":</b> " + SignerData.getContractTypeString(getContext())));
		}


		String givenname = SignerData.getGivenname(getContext());
		String surname = SignerData.getSurname(getContext());


		// When both name parts are empty, the full name goes into the surname view and the
		// given-name view is hidden. Here "" and "" become getName() and "".
		if (surname.isEmpty() && givenname.isEmpty())
		{
			surname = SignerData.getName(getContext());
			givenname = "";
		}

		textView = rootView.findViewById(R.id.givenname);
		if (textView != null)
		{
			if (givenname.isEmpty())
			{
				textView.setVisibility(View.GONE);
			}
			else
			{
				textView.setText(givenname);
			}
		}

		textView = rootView.findViewById(R.id.surname);
		if (textView != null)
		{
			textView.setText(surname);
		}

	}


	@Override
	public void receivedTanResponse(TANResponse response)
	{
		TANResponseStatus status = response.getStatus();
		Integer code = response.getServerResponseCode();

		// An OK status with at least one TAN goes to RequestTanFragment.handleValidTanResponse. OK
		// with a null or empty list falls through to the code checks and the infobox below.
		if (response.isStatusOk())
		{
			List<TANData> tans = response.getTanData();

			if (tans != null && tans.size() > 0)
			{
				RequestTanFragment.handleValidTanResponse(fragmentActivity, response.sessionId, tans);
				enableView();
				return;
			}

			// we have no tan, and we have no other information as to why ...


		}

		// status != OK
		else
		{
			// A deleted key ends here with error 13, before the activation codes are checked.
			if (TANResponseStatus.KEY_DELETED == status)
			{
				fragmentActivity.handleError(13);
				return;
			}
		}


		// The server code is unboxed only when the status is OTHER, because && stops early, so
		// other statuses never unbox code. Codes 101, 102 and 103 mean activation problems. Any
		// other case shows the infobox and re-enables the view.
		if (ThemeUtil.isOegv(context))
		{
			if (TANResponseStatus.OTHER == status && 101 == code.intValue())
			{
				LOGGER.error("BKU_ERROR_NOT_ACTIVATED");
				fragmentActivity.handleError(6);
				return;
			}
			else if (TANResponseStatus.OTHER == status && 102 == code.intValue())
			{
				LOGGER.error("BKU_ERROR_ACTIVATION_IN_PROGRESS_BEFORE_CODE");
				fragmentActivity.handleError(6);
				return;
			}
			else if (TANResponseStatus.OTHER == status && 103 == code.intValue())
			{
				LOGGER.error("BKU_ERROR_ACTIVATION_IN_PROGRESS_CODE_ENTERED");
				fragmentActivity.handleError(6);
				return;
			}
		}
		else
		{
			// Code 101 opens NotActivatedFragment with errorInActivation false. Codes 102 and 103
			// open it with true.
			if (TANResponseStatus.OTHER == status && 101 == code.intValue())
			{
				LOGGER.error("BKU_ERROR_NOT_ACTIVATED");
				NotActivatedFragment notActivatedFragment = new NotActivatedFragment();
				notActivatedFragment.errorInActivation = false;
				FragmentUtil.replaceFragment(fragmentActivity, notActivatedFragment);
				return;
			}
			else if (TANResponseStatus.OTHER == status && 102 == code.intValue())
			{
				LOGGER.error("BKU_ERROR_ACTIVATION_IN_PROGRESS_BEFORE_CODE");
				NotActivatedFragment notActivatedFragment = new NotActivatedFragment();
				notActivatedFragment.errorInActivation = true;
				FragmentUtil.replaceFragment(fragmentActivity, notActivatedFragment);
				return;
			}
			else if (TANResponseStatus.OTHER == status && 103 == code.intValue())
			{
				LOGGER.error("BKU_ERROR_ACTIVATION_IN_PROGRESS_CODE_ENTERED");
				NotActivatedFragment notActivatedFragment = new NotActivatedFragment();
				notActivatedFragment.errorInActivation = true;
				FragmentUtil.replaceFragment(fragmentActivity, notActivatedFragment);
				return;
			}
		}


		// nothing valid
		showInfobox();
		enableView();
	}

	/**
	 * New signer data is saved and shown only on OK. The error codes 101 to 103 are checked
	 * whatever the status, with the same mapping as receivedTanResponse. This method never starts
	 * a TAN request itself; it only re-enables the view.
	 */
	@Override
	public void signerInfoReceived(SL2SignerInfoResponse response)
	{
		LOGGER.debug("Received signer info with status " + response.getStatus() + " and errorCode=" + response.getErrorCode());

		if (response.getStatus() == Status.OK)
		{
			// store the received signer data and show it
			SignerData.saveSignatorData(context, response.getSignatorData());
			setSignerInfo();
		}

		if (ThemeUtil.isOegv(context))
		{
			// getErrorCode is unboxed here for every response, including OK ones.
			if (101 == response.getErrorCode().intValue())
			{
				LOGGER.error("BKU_ERROR_NOT_ACTIVATED");
				fragmentActivity.handleError(6);
				return;
			}
			else if (102 == response.getErrorCode().intValue())
			{
				LOGGER.error("BKU_ERROR_ACTIVATION_IN_PROGRESS_BEFORE_CODE");
				fragmentActivity.handleError(6);
				return;
			}
			else if (103 == response.getErrorCode().intValue())
			{
				LOGGER.error("BKU_ERROR_ACTIVATION_IN_PROGRESS_CODE_ENTERED");
				fragmentActivity.handleError(6);
				return;
			}
		}
		else
		{
			if (101 == response.getErrorCode().intValue())
			{
				LOGGER.error("BKU_ERROR_NOT_ACTIVATED");
				NotActivatedFragment notActivatedFragment = new NotActivatedFragment();
				notActivatedFragment.errorInActivation = false;
				FragmentUtil.replaceFragment(fragmentActivity, notActivatedFragment);
				return;
			}
			else if (102 == response.getErrorCode().intValue())
			{
				LOGGER.error("BKU_ERROR_ACTIVATION_IN_PROGRESS_BEFORE_CODE");
				NotActivatedFragment notActivatedFragment = new NotActivatedFragment();
				notActivatedFragment.errorInActivation = true;
				FragmentUtil.replaceFragment(fragmentActivity, notActivatedFragment);
				return;
			}
			else if (103 == response.getErrorCode().intValue())
			{
				LOGGER.error("BKU_ERROR_ACTIVATION_IN_PROGRESS_CODE_ENTERED");
				NotActivatedFragment notActivatedFragment = new NotActivatedFragment();
				notActivatedFragment.errorInActivation = true;
				FragmentUtil.replaceFragment(fragmentActivity, notActivatedFragment);
				return;
			}
		}


		enableView();
	}

	@Override
	public boolean canChangeOnPushReceived()
	{
		return true;
	}
}
