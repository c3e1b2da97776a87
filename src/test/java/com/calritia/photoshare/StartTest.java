/*
 * Checks where the splash screen leads on launch: to the home page without a session, to the
 * timeline with one, and nowhere, behind a no-internet dialog, without network.
 */
package com.calritia.photoshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.calritia.photoshare.activity.HomePageActivity;
import com.calritia.photoshare.activity.NavigatorActivity;
import com.calritia.photoshare.util.Utils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import start.Host;

public class StartTest extends AppTest {

	@Test
	public void startWithoutSessionSavesDeviceIdAndOpensHomePage() {
		// A registration intent delivered before launch carries the id the app must keep as its
		// device id.
		deliverGcm(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-42"));
		Activity splash = launch();
		assertEquals(HomePageActivity.class.getName(), Host.nextIntent().getComponent().getClassName());
		assertEquals("reg-42", Utils.getDeviceID(app));
		assertTrue(splash.isFinishing());
	}

	@Test
	public void startWithSessionOpensTimeline() throws Throwable {
		signUp();
		join("Robin", "ROSE2026");
		launch();
		assertEquals(NavigatorActivity.class.getName(), Host.nextIntent().getComponent().getClassName());
	}

	@Test
	public void startWithoutNetworkShowsDialogAndStays() {
		// With the network off, the splash neither finishes nor starts anything; the dialog can
		// appear after launch returns, hence the wait.
		Host.network(false);
		Activity splash = launch();
		Host.waitFor("the internet dialog", () -> ShadowDialog.getLatestDialog() != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.netDialogText), ((TextView) dialog.findViewById(R.id.textMessage)).getText().toString());
		assertFalse(splash.isFinishing());
		// A null next intent means no activity at all was started.
		assertEquals(null, shadowOf(app).getNextStartedActivity());
	}
}
