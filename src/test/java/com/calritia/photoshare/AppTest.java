package com.calritia.photoshare;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.calritia.photoshare.APIManager.APIManager;
import com.calritia.photoshare.util.Utils;
import com.facebook.Session;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import start.Host;

/** Runs the app under Robolectric against the server replacement, with a connected network. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	private static int accounts;

	protected Application app;

	@Before
	public void startHost() {
		Host.server();
		Host.device();
		app = RuntimeEnvironment.getApplication();
	}

	/** The static Facebook session would outlive the test: close it, as a new process would start. */
	@After
	public void closeFacebook() {
		Session.setActiveSession(null);
	}

	/** Starts the app from its launcher and taps the splash screen, which ends its wait. */
	protected static Activity launch() {
		Activity splash = Host.launch();
		splash.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		return splash;
	}

	/** Registers a new account on the server and saves its session as the app does. */
	protected String signUp() throws Throwable {
		String email = "guest" + (++accounts) + "." + System.nanoTime() + "@example.com";
		JSONObject response = APIManager.registerWedding(email, "secret", "").getJSONObject("response");
		Utils.saveToken(app, response.getString("token"));
		Utils.saveUserID(app, response.getString("userid"));
		Utils.saveEmail(app, email);
		return email;
	}

	/** Joins the wedding under the given name, saving it as the app does. */
	protected void join(String name, String code) throws Throwable {
		APIManager.joinWedding(app, name, code, "", Utils.getToken(app));
	}

	/** Hands an intent to the GCM stand-in's receiver and runs the service it starts. */
	protected void deliverGcm(Intent intent) {
		app.sendBroadcast(intent.addCategory(app.getPackageName()));
		Host.waitFor("the GCM service", () -> shadowOf(app).peekNextStartedService() != null);
		Robolectric.buildIntentService(GCMIntentService.class, shadowOf(app).getNextStartedService()).create().handleIntent();
	}

	protected static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The message of the error dialog shown last, once it shows. */
	protected static String dialogMessage() {
		Host.waitFor("a dialog", () -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.messageText) != null);
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.messageText)).getText().toString();
	}
}
