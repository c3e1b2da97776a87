package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.os.Looper;

import backend.BackendServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's host here, beside Robolectric: starts the server replacement once and points the app
 * (photoshare.api.url) and twitter4j (twitter4j.restBaseURL) at it, runs the main looper while
 * background tasks work, shows each screen the app starts, and makes Robolectric act as a device.
 */
public final class Host {

	private static BackendServer server;

	private Host() {
	}

	public static synchronized BackendServer server() {
		if (server == null) {
			server = BackendServer.start("127.0.0.1", 0);
			System.setProperty("photoshare.api.url", server.apiUrl());
			System.setProperty("twitter4j.restBaseURL", server.twitterUrl());
		}
		return server;
	}

	/**
	 * Makes Robolectric act as a device: a connected network (see network), and no picture from a
	 * file that is missing or no image (Robolectric's default legacy graphics would make up a
	 * blank one, so BitmapManager would never download).
	 */
	public static void device() {
		network(true);
		ShadowBitmapFactory.setAllowInvalidImageData(false);
	}

	/**
	 * Gives the device a mobile network, connected or not, and a Wi-Fi network that is off.
	 * Robolectric's own networks have no type name, which a device's always have and
	 * Utils.HaveNetworkConnection reads.
	 */
	public static void network(boolean connected) {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = named(ConnectivityManager.TYPE_MOBILE, "MOBILE", connected);
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, named(ConnectivityManager.TYPE_WIFI, "WIFI", false));
		shadowOf(manager).setActiveNetworkInfo(connected ? mobile : null);
	}

	private static NetworkInfo named(int type, String name, boolean connected) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? DetailedState.CONNECTED : DetailedState.DISCONNECTED,
				type, 0, true, connected);
		ReflectionHelpers.setField(info, "mTypeName", name);
		return info;
	}

	/**
	 * Runs the main looper until the condition holds, failing after 20 seconds. The looper's clock
	 * moves on with the wait, so layouts and animations go on as on a device.
	 */
	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits for the next activity the app starts and returns its intent. */
	public static Intent nextIntent() {
		waitFor("the next screen", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Creates, starts and shows the screen the intent names. */
	public static Activity show(Intent intent) {
		try {
			Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			System.out.println("Screen: " + screen.getSimpleName());
			return Robolectric.buildActivity(screen, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Shows the manifest's launcher activity, as a device starts the app. */
	public static Activity launch() {
		Context app = RuntimeEnvironment.getApplication();
		return show(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	/** Shows the next screen the app starts. */
	public static Activity next() {
		return show(nextIntent());
	}
}
