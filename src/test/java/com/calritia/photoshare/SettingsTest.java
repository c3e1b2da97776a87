/*
 * Exercises the settings screen: logging out with and without network, and the profile editor's
 * name, description, email and picture sources. Helpers open the editor and wait for its profile
 * to load. Others tap the picture and pick a chooser option, submit and then fetch the saved
 * profile from the server, or compare a served picture's middle colour. The editor activity is
 * held in a field that openEditProfile sets and that choose and submit use, so openEditProfile
 * must run first.
 */
package com.calritia.photoshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.calritia.photoshare.APIManager.APIManager;
import com.calritia.photoshare.activity.EditProfileActivity;
import com.calritia.photoshare.activity.HomePageActivity;
import com.calritia.photoshare.activity.NavigatorActivity;
import com.calritia.photoshare.activity.SettingsActivity;
import com.calritia.photoshare.util.BitmapUtil;
import com.calritia.photoshare.util.FacebookHelper;
import com.calritia.photoshare.util.Utils;
import com.facebook.Request;
import com.facebook.Session;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import start.Host;

public class SettingsTest extends AppTest {

	private Activity edit;

	/** Opens the profile editor from the settings screen and waits for the profile to load. */
	private void openEditProfile(String name) {
		UploadTest.Gallery.install();
		Activity settings = Host.show(new Intent(app, SettingsActivity.class));
		settings.findViewById(R.id.buttonEditProfile).performClick();
		edit = Host.next();
		// The name field filling with the given name is the sign that the profile has loaded.
		Host.waitFor("the profile", () -> text(edit, R.id.nameTextView).equals(name));
	}

	/** Taps the picture, then the chooser's option. */
	private Dialog choose(int option) {
		edit.findViewById(R.id.profileImageView).performClick();
		// The chooser is taken as the most recent dialog, so nothing else may open a dialog
		// between the tap and this read.
		Dialog chooser = ShadowDialog.getLatestDialog();
		chooser.findViewById(option).performClick();
		return chooser;
	}

	/** Taps Submit and returns the profile the server then holds. */
	private JSONObject submit() throws Throwable {
		View submit = edit.findViewById(R.id.buttonSubmitProfile);
		// Submit must be enabled before the tap; its turning disabled again is read as the save
		// having finished.
		assertTrue(submit.isEnabled());
		submit.performClick();
		Host.waitFor("the profile to be saved", () -> !submit.isEnabled());
		// Reads the profile back through the API with the stored token, wedding id and user id, so
		// the assertions check what the server holds rather than what the screen shows.
		return APIManager.getProfileById(Utils.getToken(app), Utils.getWeddingID(app), Utils.getUserID(app));
	}

	/** Checks the colour at the middle of the profile picture the server serves. */
	private static void assertPicture(int colour, JSONObject profile) throws Exception {
		Bitmap picture = BitmapUtil.getBitmap(profile.getString("userprofilephoto"));
		assertTrue(TimelineTest.shows(picture, colour));
	}

	@Test
	public void logOutEndsTheSessionOnServerAndHereAndReturnsHome() throws Throwable {
		signUp();
		join("Robin", "ROSE2026");
		String token = Utils.getToken(app);
		NavigatorActivity timeline = (NavigatorActivity) Host.show(new Intent(app, NavigatorActivity.class));
		timeline.findViewById(R.id.buttonSettings).performClick();
		Activity settings = Host.next();
		settings.findViewById(R.id.buttonEditProfile).performClick();
		assertEquals(EditProfileActivity.class.getName(), Host.nextIntent().getComponent().getClassName());
		// Opens a Facebook session so the logout below can be shown to close it.
		new FacebookHelper(settings).authorize(settings, null);
		Host.waitFor("Facebook to sign in", () -> Session.getActiveSession().isOpened());

		// With the network off, logout only shows the no-internet dialog: settings stays open and
		// the stored token is unchanged.
		Host.network(false);
		settings.findViewById(R.id.buttonLogout).performClick();
		assertEquals(app.getString(R.string.netDialogText), text(ShadowDialog.getLatestDialog().findViewById(R.id.textMessage)));
		assertFalse(settings.isFinishing());
		assertEquals(token, Utils.getToken(app));

		Host.network(true);
		settings.findViewById(R.id.buttonLogout).performClick();
		assertEquals(HomePageActivity.class.getName(), Host.nextIntent().getComponent().getClassName());
		assertTrue(timeline.isFinishing());
		assertTrue(settings.isFinishing());
		// Concatenating the three stored values gives an empty string only when each of them is
		// empty.
		assertEquals("", Utils.getToken(app) + Utils.getUserID(app) + Utils.getWeddingID(app));
		assertTrue(Session.getActiveSession().isClosed());
		// The old token must now be refused; the client raises the server's message as an
		// AndroidException.
		try {
			APIManager.myWeddings(token);
			throw new AssertionError("the server still takes the token");
		} catch (android.util.AndroidException refused) {
			assertEquals("Your session has expired. Please log in again.", refused.getMessage());
		}
	}

	private static String text(View view) {
		return ((android.widget.TextView) view).getText().toString();
	}

	@Test
	public void editProfileSendsNameDescriptionCameraPictureAndEmail() throws Throwable {
		String email = signUp();
		join("Robin", "ROSE2026");
		openEditProfile("Robin");
		assertEquals(email, text(edit, R.id.profileEmailText));
		assertFalse(edit.findViewById(R.id.buttonSubmitProfile).isEnabled());
		type(edit, R.id.nameTextView, "Robin Hale");
		type(edit, R.id.aboutMeText, "The bride's cousin");
		// The length counter shows the about text's character count, which is 18 for the text
		// typed above.
		assertEquals("18", text(edit, R.id.textLenght));

		choose(R.id.takePictureView);
		IntentForResult camera = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The camera intent names the file it should write to; deleting that file makes the first
		// capture return OK with nothing written.
		File shot = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		shot.delete();
		// A camera that returns without writing the picture leaves the picture shown as it was.
		android.widget.ImageView shown = (android.widget.ImageView) edit.findViewById(R.id.profileImageView);
		android.graphics.drawable.Drawable before = shown.getDrawable();
		shadowOf(edit).receiveResult(camera.intent, Activity.RESULT_OK, null);
		assertEquals(before, shown.getDrawable());
		choose(R.id.takePictureView);
		camera = shadowOf(edit).getNextStartedActivityForResult();
		// The second capture's picture is written to the file the first request named, so the
		// editor must read from that same path again.
		UploadTest.picture(shot, Color.RED);
		shadowOf(edit).receiveResult(camera.intent, Activity.RESULT_OK, null);
		JSONObject profile = submit();
		assertEquals("Robin Hale", profile.getString("username"));
		assertEquals("The bride's cousin", profile.getString("description"));
		assertPicture(Color.RED, profile);

		View submitEmail = edit.findViewById(R.id.buttonSubmitEmail);
		assertFalse(submitEmail.isEnabled());
		type(edit, R.id.profileEmailText, "robin.hale@example.com");
		submitEmail.performClick();
		Host.waitFor("the email to be saved", () -> !submitEmail.isEnabled());
		// The email is read off the test server's user record by reflection: its users map is
		// keyed by the integer user id, and the email sits in privateId.
		Object user = ((Map<?, ?>) ReflectionHelpers.getField(Host.server(), "users")).get(Integer.valueOf(Utils.getUserID(app)));
		assertEquals("robin.hale@example.com", ReflectionHelpers.getField(user, "privateId"));
	}

	@Test
	public void profilePictureFromGalleryOrFacebookOrRemoved() throws Throwable {
		signUp();
		join("Robin", "ROSE2026");
		openEditProfile("Robin");
		Dialog chooser = choose(R.id.chooseLibraryView);
		IntentForResult gallery = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
		File picture = UploadTest.picture(new File(app.getExternalFilesDir(null), "portrait.jpg"), Color.BLUE);
		// The gallery result carries the picked picture's URI as its data; the chooser must close
		// once that result arrives.
		shadowOf(edit).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(UploadTest.Gallery.pick(picture)));
		assertFalse(chooser.isShowing());
		assertPicture(Color.BLUE, submit());

		Dialog facebook = choose(R.id.importFacebookView);
		// The chooser closes only once the Facebook picture is in, so the test waits on that.
		Host.waitFor("the Facebook picture", () -> !facebook.isShowing());
		// The expected colour is taken at (40, 40) of the account's picture, decoded from the file
		// its URL points at.
		Bitmap standIn = BitmapFactory.decodeFile(new File(new java.net.URL(Request.account("picture")).getPath()).getPath());
		assertPicture(standIn.getPixel(40, 40), submit());

		// Removing the picture submits an empty photo field.
		choose(R.id.removePictureView);
		assertEquals("", submit().getString("userprofilephoto"));
	}

	@Test
	public void refusedProfileShowsTheServersMessageAndKeepsSubmit() throws Throwable {
		signUp();
		join("Robin", "ROSE2026");
		openEditProfile("Robin");
		// Overwriting the stored token makes the server refuse the save; the server's message is
		// shown and Submit stays enabled for another try.
		Utils.saveToken(app, "expired");
		type(edit, R.id.nameTextView, "Robin Hale");
		edit.findViewById(R.id.buttonSubmitProfile).performClick();
		assertEquals("Your session has expired. Please log in again.", dialogMessage());
		assertTrue(edit.findViewById(R.id.buttonSubmitProfile).isEnabled());
	}
}
