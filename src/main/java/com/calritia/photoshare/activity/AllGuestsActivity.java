package com.calritia.photoshare.activity;

import android.support.v4.app.Fragment;

import com.calritia.photoshare.view.AllGuestFragment;

/**
 * The slide-out list of the wedding's guests, shown as MenuActivity shows the weddings.
 */
public class AllGuestsActivity extends MenuActivity {

	@Override
	protected Fragment createFragment() {
		return new AllGuestFragment();
	}
}
