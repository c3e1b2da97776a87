/*
 * Runs the app's photo upload end to end under Robolectric against Host's server. openTimeline
 * registers a camera and a gallery and opens a joined wedding's timeline. pick then drives the
 * chooser, the camera or gallery result and the editor until ShareActivity shows, and share types
 * a caption, confirms and hands ShareActivity's result back to the timeline. The helpers must run
 * in that order, because pick and share act on the timeline field and share reuses the shareIntent
 * that pick stored. The tests check the timeline order, the server's stored captions and photo
 * count, pending photos kept in Utils after a failure, retry and dismiss, Facebook and Twitter
 * posting, a missing picture, and upload percentages.
 */
package com.calritia.photoshare;

import static com.calritia.photoshare.TimelineTest.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import backend.BackendServer.Tweet;

import com.aviary.android.feather.FeatherActivity;
import com.calritia.photoshare.APIManager.APIManager;
import com.calritia.photoshare.activity.NavigatorActivity;
import com.calritia.photoshare.activity.ShareActivity;
import com.calritia.photoshare.model.CountingUrlEncodedFormEntity;
import com.calritia.photoshare.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import start.Host;

/**
 * Builds on AppTest, whose app, signUp, join, type, text and dialogMessage the helpers and tests
 * call throughout.
 */
public class UploadTest extends AppTest {

	/**
	 * Set by openTimeline and set again when a test reopens the timeline; pick clicks its tab, and
	 * pick and share deliver every activity result to it.
	 */
	private NavigatorActivity timeline;
	/**
	 * The intent the timeline started ShareActivity with. pick sets it, share passes it back as
	 * the request the result answers, and the social test reads the picture's path from its
	 * EXTRA_STREAM.
	 */
	private Intent shareIntent;

	/**
	 * The media store of a device: a pick's DATA column gives the picked picture's file, and a scan
	 * (which starting a capture asks for, for a file URI) leaves the file URI as it is.
	 */
	public static class Gallery extends ContentProvider {
		/**
		 * Static, so the value set by pick reaches the provider instance that Robolectric creates;
		 * a second pick replaces the first.
		 */
		static String picked;

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The row holds one value, so the cursor fits only a one-column projection such as the
			// DATA column a pick asks for; MatrixCursor.addRow throws when the row and the columns
			// differ in length.
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] { picked });
			return cursor;
		}

		/**
		 * The method name and extras are ignored, so every call is answered as a scan of the file
		 * at path.
		 */
		public Bundle call(String method, String path, Bundle extras) {
			Bundle scanned = new Bundle();
			scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return scanned;
		}

		public boolean onCreate() {
			return true;
		}

		/**
		 * Every URI reports image/jpeg, whatever it points to.
		 */
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		/**
		 * Writes store nothing: insert gives no URI, and delete and update report zero rows.
		 */
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}

		static void install() {
			Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
		}

		/** Puts the picture in the gallery and returns the content URI a pick hands back. */
		static Uri pick(File picture) {
			picked = picture.getPath();
			// The URI is the same for every pick; query ignores it, so the id in it is never read
			// and only picked decides the answer.
			return Uri.parse("content://media/external/images/media/7");
		}
	}

	/** Writes a 120x90 JPEG of one colour, as a camera or the gallery holds it. */
	static File picture(File file, int color) throws Exception {
		// The picture is 120 wide and 90 high. After the camera path's EXIF rotation of 90
		// degrees, an upright preview measures 90x120.
		Bitmap bitmap = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		// The stream is closed before returning so that ExifInterface reads and rewrites a
		// complete file.
		out.close();
		return file;
	}

	/** A device with a camera app and a gallery app, showing the timeline of a joined wedding. */
	private void openTimeline() throws Throwable {
		// Installed first so the gallery provider exists before any screen queries the media
		// store.
		Gallery.install();
		signUp();
		join("Robin", "ROSE2026");
		offer(new ComponentName("com.android.camera", "com.android.camera.Camera"), new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE));
		offer(new ComponentName("com.android.gallery3d", "com.android.gallery3d.app.Gallery"), IntentFilter.create(Intent.ACTION_GET_CONTENT, "image/*"));
		// Host.show gives a plain Activity, hence the cast.
		timeline = (NavigatorActivity) Host.show(new Intent(app, NavigatorActivity.class));
	}

	private void offer(ComponentName activity, IntentFilter filter) throws Exception {
		// Started implicit intents are resolved with MATCH_DEFAULT_ONLY, which matches only
		// filters that carry CATEGORY_DEFAULT, so without it neither offered app would match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(activity);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(activity, filter);
	}

	/**
	 * Taps the middle tab; the camera takes a picture held sideways (EXIF rotated 90), or the
	 * gallery hands one over; the editor returns it; ShareActivity shows it.
	 */
	private Activity pick(boolean camera, int color) throws Exception {
		timeline.findViewById(R.id.buttonTab2).performClick();
		// Takes the chooser the tab click started for a result; the test answers it in place of
		// the picked app.
		IntentForResult chooser = shadowOf(timeline).getNextStartedActivityForResult();
		// Stays null on the camera path: a capture answers with no data, so the picture has to be
		// read from the EXTRA_OUTPUT file.
		Intent picked = null;
		if (camera) {
			// The camera is the chooser's first initial intent. The test writes the picture itself
			// at the file URI the app asked the camera to fill.
			Intent capture = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
			String path = ((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
			ExifInterface exif = new ExifInterface(picture(new File(path), color).getPath());
			// ORIENTATION_ROTATE_90 is written as its number in text form, as ExifInterface stores
			// attributes.
			exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_90);
			exif.saveAttributes();
		} else {
			// On the gallery path, the chooser's main intent must be a GET_CONTENT pick.
			assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
			// The picture goes to the app's external files dir as cake.jpg. Gallery.pick makes the
			// provider answer with its path, and the result carries the content URI as its data.
			picked = new Intent().setData(Gallery.pick(picture(new File(app.getExternalFilesDir(null), "cake.jpg"), color)));
		}
		// The result is delivered against the chooser's intent, so the timeline sees the request
		// code it used to start the chooser.
		shadowOf(timeline).receiveResult(chooser.intent, Activity.RESULT_OK, picked);
		IntentForResult editor = shadowOf(timeline).getNextStartedActivityForResult();
		// setup runs the editor through create, start and resume; its result code and intent are
		// then passed back to the timeline unchanged.
		Activity feather = Robolectric.buildActivity(FeatherActivity.class, editor.intent).setup().get();
		shadowOf(timeline).receiveResult(editor.intent, shadowOf(feather).getResultCode(), shadowOf(feather).getResultIntent());
		// After the editor's result the timeline starts ShareActivity for a result; its intent is
		// stored so that share can answer it.
		shareIntent = shadowOf(timeline).getNextStartedActivityForResult().intent;
		return Host.show(shareIntent);
	}

	/** Types the caption, taps the check button and hands ShareActivity's result to the timeline. */
	private void share(Activity share, String caption) {
		type(share, R.id.captionEditText, caption);
		share.findViewById(R.id.buttonCheck).performClick();
		// Reads the result only once ShareActivity is finishing, so the result code and intent are
		// final.
		Host.waitFor("the share screen to close", share::isFinishing);
		shadowOf(timeline).receiveResult(shareIntent, shadowOf(share).getResultCode(), shadowOf(share).getResultIntent());
	}

	/** The captions the server keeps with the timeline's photos, top first (its API hands them to no one). */
	private List<String> timelineCaptions() {
		// The photos the timeline's adapter holds, top first.
		JSONArray photos = TimelineTest.adapter(timeline).getPhotos();
		// Reads the server's private photos map by reflection; it is keyed by photo id.
		Map<?, ?> kept = ReflectionHelpers.getField(Host.server(), "photos");
		List<String> captions = new ArrayList<String>();
		for (int i = 0; i < photos.length(); i++) {
			// Each timeline photo's id keys the server map, and callInstanceMethod calls the
			// record's caption accessor. For example, timeline ids [12, 9] give photo 12's
			// caption, then photo 9's.
			captions.add(ReflectionHelpers.callInstanceMethod(kept.get(photos.optJSONObject(i).optInt("photoid")), "caption"));
		}
		return captions;
	}

	private int serverPhotos() throws Throwable {
		// Asks for a page of 10 from lastphotoid "0", the start. nrofphotos is the wedding's total
		// photo count, not the page's, so the count is right above 10 photos too.
		return APIManager.getTimeline(app, Utils.getToken(app), Utils.getWeddingID(app), "0", "10").getNrofphotos();
	}

	@Test
	public void addPhotosFromCameraAndGalleryUploadsThemNewestFirst() throws Throwable {
		openTimeline();
		Activity share = pick(true, Color.RED);
		Bitmap preview = ((BitmapDrawable) ((ImageView) share.findViewById(R.id.sharePhotoImage)).getDrawable()).getBitmap();
		// Compares "WxH" strings so a failure shows both sizes. 90 + "x" + 120 gives "90x120": the
		// 120x90 capture turned upright by its EXIF rotation.
		assertEquals("upright", 90 + "x" + 120, preview.getWidth() + "x" + preview.getHeight());
		share(share, "First dance");
		Host.waitFor("the photo first on the timeline", () -> timelineCaptions().indexOf("First dance") == 0);
		idle(600);
		// The server gives photo ids from a rising counter and lists them in descending order, so
		// the later Cake photo must rise to index 0.
		share(pick(false, Color.BLUE), "Cake");
		Host.waitFor("the newer photo first", () -> timelineCaptions().indexOf("Cake") == 0);
		assertEquals(1, timelineCaptions().indexOf("First dance"));
		// Both uploads done, the upload bar reads Finished.
		assertEquals("Finished", text(timeline, R.id.progressText));

		// Without a gallery app the chooser still opens, on the plain pick.
		shadowOf(app.getPackageManager()).removeActivity(new ComponentName("com.android.gallery3d", "com.android.gallery3d.app.Gallery"));
		timeline.findViewById(R.id.buttonTab2).performClick();
		// The chooser's EXTRA_INTENT is the pick it wraps.
		Intent pick = shadowOf(timeline).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
		// Joining the three values checks action, type and the absence of a package ("null" when
		// concatenated) in one assertion.
		assertEquals(Intent.ACTION_GET_CONTENT + " image/* null", pick.getAction() + " " + pick.getType() + " " + pick.getPackage());
	}

	@Test
	public void withoutNetworkPhotoIsKeptForRetryOnceOrDismiss() throws Throwable {
		openTimeline();
		Activity share = pick(true, Color.RED);
		// Network off only after the screen is up, so the upload started by the check button
		// fails.
		Host.network(false);
		share(share, "Toast");
		assertEquals("Failed", text(timeline, R.id.progressText));
		assertEquals(View.VISIBLE, timeline.findViewById(R.id.imageViewRefresh).getVisibility());
		assertEquals(View.VISIBLE, timeline.findViewById(R.id.imageViewExit).getVisibility());
		// The failed photo is kept in the pending photos array Utils stores, one entry.
		assertEquals(1, new JSONArray(Utils.getPhotosArray(app)).length());

		// Counted before the network returns, so photos + 1 afterwards proves the retry uploaded
		// exactly once.
		int photos = serverPhotos();
		Host.network(true);
		timeline.findViewById(R.id.imageViewRefresh).performClick();
		Host.waitFor("the photo first on the timeline", () -> timelineCaptions().indexOf("Toast") == 0);
		idle(600);
		assertEquals("the bar closes, nothing more to upload", View.GONE, timeline.findViewById(R.id.uploadBar).getVisibility());
		assertEquals("uploaded once", photos + 1, serverPhotos());
		// A successful retry empties the pending array.
		assertEquals("[]", Utils.getPhotosArray(app));

		share = pick(false, Color.BLUE);
		Host.network(false);
		share(share, "Speech");
		// Exit dismisses the second failed upload instead of retrying it.
		timeline.findViewById(R.id.imageViewExit).performClick();
		idle(600);
		assertEquals(View.GONE, timeline.findViewById(R.id.uploadBar).getVisibility());
		assertEquals("[]", Utils.getPhotosArray(app));
		// The dismissed photo never reached the server; the count is still the one after the first
		// retry.
		assertEquals(photos + 1, serverPhotos());
	}

	@Test
	public void exitDropsTheFailedPhotoWithItsCaptionAndGoesOnWithAKeptOne() throws Throwable {
		openTimeline();
		// A photo kept without network by an earlier run of the app; kept photos have no caption.
		Bitmap kept = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
		kept.eraseColor(Color.GREEN);
		// The pending entry has only an image key, a base64 60x40 green bitmap, stored as the JSON
		// array string Utils keeps.
		Utils.savePhotosArray(app, new JSONArray().put(new JSONObject().put("image", Utils.encodeTobase64(kept))).toString());
		// Reopening the timeline lets it see the pending entry. The field is replaced, so pick and
		// share act on the new timeline.
		timeline = (NavigatorActivity) Host.show(new Intent(app, NavigatorActivity.class));
		Activity share = pick(false, Color.BLUE);
		Host.network(false);
		share(share, "Speech");
		timeline.findViewById(R.id.imageViewExit).performClick();
		idle(600);
		// Exit drops the failed Speech photo, and the kept photo is tried next; with no network it
		// fails too, so the bar reads Failed again.
		assertEquals("the kept photo is next", "Failed", text(timeline, R.id.progressText));

		int photos = serverPhotos();
		Host.network(true);
		timeline.findViewById(R.id.imageViewRefresh).performClick();
		Host.waitFor("the upload", () -> text(timeline, R.id.progressText).equals("Finished"));
		assertEquals(photos + 1, serverPhotos());
		// Asks for a page of one, which the server fills with its newest photo.
		int newest = APIManager.getTimeline(app, Utils.getToken(app), Utils.getWeddingID(app), "0", "1").getPhotos().getJSONObject(0).getInt("photoid");
		Map<?, ?> onServer = ReflectionHelpers.getField(Host.server(), "photos");
		// The newest photo's caption is empty, so it came from the caption-less kept entry and not
		// from the dropped Speech.
		assertEquals("", ReflectionHelpers.callInstanceMethod(onServer.get(newest), "caption"));
		idle(600);
	}

	@Test
	public void refusedUploadStaysPendingForRetry() throws Throwable {
		openTimeline();
		String token = Utils.getToken(app);
		Activity share = pick(true, Color.RED);
		// The server finds no user for an unknown token and refuses the request, so the upload
		// fails though the network is up.
		Utils.saveToken(app, "expired");
		share(share, "Vows");
		Host.waitFor("the upload to fail", () -> text(timeline, R.id.progressText).equals("Failed"));
		// The real token is still valid on the server, so restoring it lets the retry succeed.
		Utils.saveToken(app, token);
		int photos = serverPhotos();
		timeline.findViewById(R.id.imageViewRefresh).performClick();
		Host.waitFor("the photo first on the timeline", () -> timelineCaptions().indexOf("Vows") == 0);
		assertEquals(photos + 1, serverPhotos());
	}

	@Test
	public void shareToFacebookAndTwitterPostsPictureWithCaptionThenUploads() throws Throwable {
		openTimeline();
		Activity share = pick(true, Color.RED);
		View facebook = share.findViewById(R.id.buttonFacebookShare);
		View twitter = share.findViewById(R.id.buttonTwitterShare);
		facebook.performClick();
		twitter.performClick();
		// Each toggle shows as selected once its sign-in is done, so the test waits before
		// sharing.
		Host.waitFor("both toggles signed in", () -> facebook.isSelected() && twitter.isSelected());
		share(share, "Our first dance");

		List<ShadowLog.LogItem> facebookPosts = ShadowLog.getLogsForTag("upload");
		// The last message logged under the tag upload is the Facebook response; it expects the
		// upright 90x120 picture with the caption.
		assertEquals("{Response: photo 90x120 posted by Sam Guest with caption \"Our first dance\"}", facebookPosts.get(facebookPosts.size() - 1).msg);
		List<Tweet> tweets = Host.server().tweets();
		Tweet tweet = tweets.get(tweets.size() - 1);
		assertEquals("Our first dance", tweet.status());
		// The tweet must carry the exact bytes of the file ShareActivity received; EXTRA_STREAM
		// holds that file's path as a string.
		assertArrayEquals(Files.readAllBytes(new File(shareIntent.getStringExtra(Intent.EXTRA_STREAM)).toPath()), tweet.media());
		// Posting happens before the upload, which still has to reach the timeline.
		Host.waitFor("the photo first on the timeline", () -> timelineCaptions().indexOf("Our first dance") == 0);
	}

	@Test
	public void twitterFailureShowsItsMessageAndKeepsTheShareScreen() throws Throwable {
		openTimeline();
		Activity share = pick(true, Color.RED);
		View twitter = share.findViewById(R.id.buttonTwitterShare);
		twitter.performClick();
		Host.waitFor("the toggle signed in", twitter::isSelected);
		String twitterUrl = System.getProperty("twitter4j.restBaseURL");
		// twitter4j reads its REST base URL from this system property. With "gone/" the path
		// matches neither status endpoint, so the server answers 404.
		System.setProperty("twitter4j.restBaseURL", twitterUrl + "gone/");
		try {
			type(share, R.id.captionEditText, "Our first dance");
			// share() is not used here because it waits for the screen to close, which must not
			// happen.
			share.findViewById(R.id.buttonCheck).performClick();
			assertTrue(dialogMessage().contains("404"));
			assertFalse(share.isFinishing());
		} finally {
			// Restores the URL so later tests post to the working endpoints.
			System.setProperty("twitter4j.restBaseURL", twitterUrl);
		}
	}

	@Test
	public void aSharedPictureWithNoFileSaysSoAndClosesTheShareScreen() {
		// No provider answers for this address, so the query gives no cursor.
		Activity share = Host.show(new Intent(app, ShareActivity.class).putExtra(Intent.EXTRA_STREAM, Uri.parse("content://photos.example/7")));
		assertEquals("An error occured", dialogMessage());
		// The dialog's dismiss button also closes the share screen.
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonDismiss).performClick();
		Host.waitFor("the share screen to close", share::isFinishing);
	}

	@Test
	public void uploadPercentRisesOnceEachStepAndStopsAtHundred() throws Exception {
		// As TimelineActivity.postData sends it: the length given is the JSON's, which the
		// form's encoding of "+/=" and line breaks makes longer.
		String json = new JSONObject().put("photodata", "ab+/cd==\n".repeat(2000)).toString();
		CountingUrlEncodedFormEntity entity = new CountingUrlEncodedFormEntity(
				List.of(new BasicNameValuePair("data", json)), "UTF-8", json.length());
		List<Integer> heard = new ArrayList<Integer>();
		// Each percentage the entity reports is appended in order.
		entity.setUploadListener(heard::add);
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		entity.writeTo(sent);
		// Counting must not change the bytes: what writeTo sent equals the entity's own content.
		assertEquals(EntityUtils.toString(entity), sent.toString("UTF-8"));
		assertTrue(sent.size() > json.length());
		// Strictly rising: no percentage is reported twice or goes back.
		for (int i = 1; i < heard.size(); i++) {
			assertTrue(heard.toString(), heard.get(i) > heard.get(i - 1));
		}
		// The last report must be 100 even though more bytes were written than declared, so the
		// percentage cannot pass 100.
		assertEquals(100, (int) heard.get(heard.size() - 1));
	}
}
