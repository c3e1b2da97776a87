/*
 * Drives the home page from a fresh launch under Robolectric, with accounts made directly through
 * APIManager against the server replacement. Each test reaches the home page by tapping the splash
 * and taking the next started activity. Buttons that switch between the page layouts are followed
 * by idling the main looper past their fades, and errors are read from the latest dialog.
 * forgetSession clears the saved preferences, so the app starts logged out even after signUp or
 * join stored a session. The Facebook test picks its account id through the facebook.id system
 * property, which is cleared after each test.
 */
package com.calritia.photoshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.calritia.photoshare.APIManager.APIManager;
import com.calritia.photoshare.activity.HowItWorksActivity;
import com.calritia.photoshare.activity.NavigatorActivity;
import com.calritia.photoshare.activity.WeddingCodeActivity;
import com.calritia.photoshare.util.BitmapUtil;
import com.calritia.photoshare.util.Utils;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import start.Host;

/** The home page's four pages, How it works and the plan-your-wedding dialog. */
public class HomePageTest extends AppTest {

	/**
	 * The message expected whenever a required field on the login, register or reset page is left
	 * empty.
	 */
	private static final String EMPTY = "You must complete all the empty fields!";

	@After
	public void forgetFacebookAccount() {
		// System properties outlive a test, so without this a later test would reuse the same
		// Facebook id.
		System.clearProperty("facebook.id");
	}

	/** The home page, reached as a new device reaches it: the splash, tapped. */
	private Activity home() {
		launch();
		return Host.next();
	}

	/** Taps a button, then lets the pages' fades run out. */
	private static void tap(Activity activity, int id) {
		activity.findViewById(id).performClick();
		// Idling 700 ms on the paused main looper runs the posted fade steps, so the visibility
		// checks see the end state of the switch.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
	}

	private static boolean shows(Activity activity, int page) {
		return activity.findViewById(page).getVisibility() == View.VISIBLE;
	}

	private void forgetSession() {
		// Mode 0 is private. Clearing every key removes token, user id, email and wedding, so the
		// app finds no saved session.
		app.getSharedPreferences(app.getString(R.string.PREF_NAME), 0).edit().clear().commit();
	}

	private static String screen() {
		// The class name from the next activity intent the app started; the activity itself is not
		// created.
		return Host.nextIntent().getComponent().getClassName();
	}

	@Test
	public void howItWorksPagesFollowTheRadioButtonsAndXCloses() {
		home().findViewById(R.id.howItWorksBtn).performClick();
		Activity how = Host.next();
		assertTrue(how instanceof HowItWorksActivity);
		ViewPager pager = (ViewPager) how.findViewById(R.id.viewPager);
		RadioGroup indexer = (RadioGroup) how.findViewById(R.id.pageIndexer);
		// Five pages. Moving the pager to page 3 must check radio 3 and uncheck the first radio,
		// and clicking radio 1 must move the pager back.
		assertEquals(5, pager.getAdapter().getCount());
		pager.setCurrentItem(3);
		assertTrue(((RadioButton) indexer.getChildAt(3)).isChecked());
		assertFalse(((RadioButton) indexer.getChildAt(0)).isChecked());
		indexer.getChildAt(1).performClick();
		assertEquals(1, pager.getCurrentItem());
		how.findViewById(R.id.buttonX).performClick();
		assertTrue(how.isFinishing());
	}

	@Test
	public void planYourWeddingShowsItsLinkUntilDone() {
		home().findViewById(R.id.planYourWeddingBtn).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		CharSequence link = ((TextView) dialog.findViewById(R.id.linkText)).getText();
		// Exactly one URL span shows that the link text carries a clickable link.
		assertEquals(1, ((Spanned) link).getSpans(0, link.length(), URLSpan.class).length);
		dialog.findViewById(R.id.buttonDone).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void registerSavesTheSessionAndAsksForACode() {
		Activity home = home();
		tap(home, R.id.registerBtn);
		tap(home, R.id.createAccountBtn);
		assertTrue(shows(home, R.id.register_layout));
		assertFalse(shows(home, R.id.login_layout));
		// Both fields are still empty here, so the empty-fields message is expected.
		home.findViewById(R.id.buttonCreate).performClick();
		assertEquals(EMPTY, dialogMessage());

		String email = "new." + System.nanoTime() + "@example.com";
		type(home, R.id.emailTextRegister, email);
		type(home, R.id.passwordTextRegister, "tulips");
		home.findViewById(R.id.buttonCreate).performClick();
		// Registering an account with no wedding leads to the wedding-code screen. It also stores
		// the email, the token and the user id.
		assertEquals(WeddingCodeActivity.class.getName(), screen());
		assertEquals(email, Utils.getEmail(app));
		assertNotEquals("", Utils.getToken(app));
		assertNotEquals("", Utils.getUserID(app));

		// Pressing create again with the same email gets the server's duplicate refusal, shown as
		// its message.
		home.findViewById(R.id.buttonCreate).performClick();
		assertEquals("This email is already registered.", dialogMessage());
	}

	@Test
	public void loginRefusesEmptyFieldsAndAWrongPasswordThenAsksForACode() throws Throwable {
		String email = signUp();
		// signUp saved a session; clearing it makes the app open on the home page, as it would for
		// a returning user on a new device.
		forgetSession();
		Activity home = home();
		tap(home, R.id.registerBtn);
		assertTrue(shows(home, R.id.login_layout));
		assertFalse(shows(home, R.id.homepage_layout));
		type(home, R.id.emailText, email);
		// Only the email is filled in, so this still counts as an empty field.
		home.findViewById(R.id.buttonLogin).performClick();
		assertEquals(EMPTY, dialogMessage());
		type(home, R.id.passwordText, "wrong");
		home.findViewById(R.id.buttonLogin).performClick();
		assertEquals("Wrong email or password.", dialogMessage());
		type(home, R.id.passwordText, "secret");
		home.findViewById(R.id.buttonLogin).performClick();
		assertEquals(WeddingCodeActivity.class.getName(), screen());
		assertEquals(email, Utils.getEmail(app));
		assertNotEquals("", Utils.getToken(app));
		// Logging in finishes the home page, so back from the next screen does not return to it.
		assertTrue(home.isFinishing());
	}

	@Test
	public void loginOpensTheLastWedding() throws Throwable {
		String email = signUp();
		// Joining gives the account a last wedding, so login goes to the navigator instead of the
		// code screen. The bride and groom names checked afterwards are that wedding's couple.
		join("Robin", "LILY2026");
		String wedding = Utils.getWeddingID(app);
		forgetSession();
		Activity home = home();
		tap(home, R.id.registerBtn);
		type(home, R.id.emailText, email);
		type(home, R.id.passwordText, "secret");
		home.findViewById(R.id.buttonLogin).performClick();
		assertEquals(NavigatorActivity.class.getName(), screen());
		assertEquals(wedding, Utils.getWeddingID(app));
		assertEquals("Nadia Brooks", Utils.getBrideName(app));
		assertEquals("Elliot Marsh", Utils.getGroomName(app));
	}

	@Test
	public void facebookLoginSendsTheFacebookNameAndPicture() throws Throwable {
		String id = String.valueOf(System.nanoTime());
		System.setProperty("facebook.id", id);
		// The Facebook account was made and joined a wedding on an earlier visit.
		JSONObject account = APIManager.loginWedding(Utils.SHA1(id), "", "0", "", "").getJSONObject("response");
		Utils.saveToken(app, account.getString("token"));
		join("Sam", "IVY2025");
		String wedding = Utils.getWeddingID(app);
		forgetSession();

		Activity home = home();
		home.findViewById(R.id.facebookBtn).performClick();
		assertEquals(NavigatorActivity.class.getName(), screen());
		assertEquals(wedding, Utils.getWeddingID(app));
		JSONObject profile = APIManager.getProfileById(Utils.getToken(app), wedding, Utils.getUserID(app));
		// The profile shows the Facebook name and an 80-pixel-wide picture, not the name Sam given
		// when joining.
		assertEquals("Sam Guest", profile.getString("username"));
		assertEquals(80, BitmapUtil.getBitmap(profile.getString("userprofilephoto")).getWidth());
	}

	@Test
	public void resetPasswordShowsTheServersMessage() throws Throwable {
		String email = signUp();
		Activity home = home();
		tap(home, R.id.registerBtn);
		// The reset page is reached from the login page through the forgot-password link.
		tap(home, R.id.forgotPasswordTextView);
		assertTrue(shows(home, R.id.resetpassword_layout));
		home.findViewById(R.id.buttonReset).performClick();
		assertEquals(EMPTY, dialogMessage());
		type(home, R.id.emailTextReset, "nobody@example.com");
		home.findViewById(R.id.buttonReset).performClick();
		// For an unknown email, the server's refusal text is shown as it is.
		assertEquals("No account is registered with this email.", dialogMessage());
		type(home, R.id.emailTextReset, email);
		home.findViewById(R.id.buttonReset).performClick();
		assertEquals("Instructions to reset your password were sent to " + email + ".", dialogMessage());
		// On success the dialog's errorText view stays hidden and only the message is shown.
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.errorText).getVisibility());
		// Back from the reset page returns to the login page, not to the home layout.
		tap(home, R.id.buttonBack);
		assertTrue(shows(home, R.id.login_layout));
	}
}
