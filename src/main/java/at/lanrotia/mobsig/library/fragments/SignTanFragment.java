/*
 * Shows the current TAN, formatted by AccessibilityUtil.formatTan, for the user to check. Its send
 * button returns to RequestTanFragment. With the oegv theme it reports error 1 and leaves rootView
 * null, but onCommonCreateView still runs.
 */
package at.lanrotia.mobsig.library.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.util.AccessibilityUtil;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignTanFragment extends BaseSignFragment
{
	private static final Logger LOGGER = LoggerFactory.getLogger(SignTanFragment.class);


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		LOGGER.info("onCreateView");

		rootView = null;

		if (ThemeUtil.isOegv(context))
		{
			LOGGER.error("oegv with sign tan not allowed");
			fragmentActivity.handleError(1);
		}
		else
		{
			title = getLifecycleActivity().getString(R.string.sign_fingerprint_lanrotia_title);
			rootView = inflater.inflate(R.layout.fragment_lanrotia_sign_tan, container, false);

			// no back button ...
			fragmentActivity.disableBackIcon();
		}

		onCommonCreateView();

		if (null != sendButton)
		{
			sendButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					FragmentUtil.replaceFragment(getLifecycleActivity(), RequestTanFragment.class);
				}
			});
		}

		// rootView is null on the oegv path, so the lookup is skipped and null is returned.
		TextView tanView = rootView != null ? (TextView) rootView.findViewById(R.id.tan) : null;
		if (tanView != null)
		{
			tanView.setText(AccessibilityUtil.formatTan(data.getTan()));
		}


		return rootView;
	}
}
