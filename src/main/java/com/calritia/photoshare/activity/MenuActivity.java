/*
 * Hosts one fragment beside a sliding picture of the previous screen. onCreate sets up the
 * slide-out, adds the fragment from createFragment to its placeholder and slides open, and back
 * slides it closed.
 */
package com.calritia.photoshare.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.calritia.photoshare.R;
import com.calritia.photoshare.view.MenuFragment;
import com.telveto.android.slideout.SlideoutHelper;

/**
 * The slide-out list of the user's weddings: the timeline slides aside to show MenuFragment, and
 * back slides it closed.
 */
public class MenuActivity extends FragmentActivity {

	private SlideoutHelper slideoutHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		slideoutHelper = new SlideoutHelper(this);
		// activate sets the content view that holds slideout_placeholder, so it must run before
		// the fragment transaction that adds to that id.
		slideoutHelper.activate();
		getSupportFragmentManager().beginTransaction()
				.add(R.id.slideout_placeholder, createFragment()).commit();
		slideoutHelper.open();
	}

	protected Fragment createFragment() {
		return new MenuFragment();
	}

	public SlideoutHelper getSlideoutHelper() {
		return slideoutHelper;
	}

	@Override
	public void onBackPressed() {
		slideoutHelper.close();
	}
}
