/*
 * Hosts the deregistration screen: on creation it clears preferences and calls handleError(6) if
 * preferences say not activated, and on each resume it puts DeregisterFragment in place.
 */
package at.lanrotia.mobsig.library;

import android.os.Bundle;

import at.lanrotia.mobsig.library.activity.BaseOegvActivity;
import at.lanrotia.mobsig.library.fragments.DeregisterFragment;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.FragmentUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeregistrationActivity extends BaseOegvActivity {
	private static final Logger LOGGER = LoggerFactory.getLogger(DeregistrationActivity.class);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LOGGER.debug("onCreate");
		super.onCreate(savedInstanceState);
		
		if(!PreferenceData.isActivated(this)){
			PreferenceData.clear(this);
			this.handleError(6);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// This runs on every resume, not only at creation, so the fragment is replaced again each
		// time the activity returns to the foreground.
		FragmentUtil.replaceFragment(this, DeregisterFragment.class);
	}
}
