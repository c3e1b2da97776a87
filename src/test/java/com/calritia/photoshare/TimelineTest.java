/*
 * Checks NavigatorActivity's timeline against what the server holds: rows, paging,
 * pull-to-refresh, the no-internet panel, love, comments, share, delete and the full-screen
 * picture. Static helpers sign guests up, post pictures straight to the API, and read rows and
 * pictures back; other test classes use them too. Every test signs up the viewing guest last, so
 * the app runs as that guest. Each test then launches with timeline() and scrolls rows into view
 * with row(), which counts past the list's header.
 */
package com.calritia.photoshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calritia.photoshare.APIManager.APIConfig;
import com.calritia.photoshare.APIManager.APIManager;
import com.calritia.photoshare.activity.CommentsActivity;
import com.calritia.photoshare.adapter.TimelineAdapter;
import com.calritia.photoshare.util.Utils;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import start.Host;

/** NavigatorActivity's timeline, its love, comments, share, delete and full-screen picture; the rows show the pictures the server holds. */
public class TimelineTest extends AppTest {

	/** Signs a new guest up into ROSE2026 and returns the token; the app keeps the last one's session. */
	static String guest(AppTest test, String name) throws Throwable {
		test.signUp();
		test.join(name, "ROSE2026");
		return Utils.getToken(test.app);
	}

	/** Posts a 60x40 picture of one colour as the guest, as the app's upload does; returns its id. */
	static int post(Context app, String token, int color) throws Throwable {
		// Every pixel is filled, so any sample of the picture shows the colour.
		Bitmap picture = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
		picture.eraseColor(color);
		String wedding = Utils.getWeddingID(app);
		// Builds the upload form the app sends: a single data field holding this JSON, with an
		// empty caption, photo id and date.
		JSONObject data = new JSONObject().put("token", token).put("weddingid", wedding).put("caption", "")
				.put("photodata", Utils.encodeTobase64(picture)).put("photoid", "").put("devicephotoid", "1")
				.put("date", "").put("apptype", "M");
		HttpPost post = new HttpPost(APIConfig.API_URL + APIConfig.ADD_PHOTO);
		post.setEntity(new UrlEncodedFormEntity(List.of(new BasicNameValuePair("data", data.toString())), "UTF-8"));
		// Fails at once unless the server answers with success 1.
		assertEquals(1, new JSONObject(new DefaultHttpClient().execute(post, new BasicResponseHandler())).getInt("success"));
		// The id is read from the first photo of the timeline's first page, where the newest photo
		// comes first.
		return APIManager.getTimeline(app, token, wedding, "0", "1").getPhotos().getJSONObject(0).getInt("photoid");
	}

	/** The photo as the server tells it to the app's user. */
	static JSONObject photo(Context app, int id) throws Throwable {
		return APIManager.getPhotoByID(Utils.getToken(app), "" + id, "1", Utils.getWeddingID(app));
	}

	static Bitmap picture(View view) {
		BitmapDrawable drawable = (BitmapDrawable) ((ImageView) view).getDrawable();
		// Returns null until a picture is set, which lets waits poll for it.
		return drawable == null ? null : drawable.getBitmap();
	}

	/** Whether the middle of the picture shows the colour, give or take JPEG's rounding. */
	static boolean shows(Bitmap picture, int color) {
		// Samples the single middle pixel; integer halving picks (30, 20) for a 60x40 picture.
		// Each channel may differ by up to 39, so a pixel read as (220, 10, 10) still shows red.
		int pixel = picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2);
		return Math.abs(Color.red(pixel) - Color.red(color)) < 40 && Math.abs(Color.green(pixel) - Color.green(color)) < 40
				&& Math.abs(Color.blue(pixel) - Color.blue(color)) < 40;
	}

	static void idle(int millis) {
		// Advances the main looper's clock by millis, running the delayed messages and animations
		// that fall due in that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Binds the list's row at position twice, as measuring and layout passes do, before a page can arrive. */
	static void bindTwice(android.widget.Adapter adapter, int position, ViewGroup list) {
		// A null convertView makes each call bind afresh; two binds of the last loaded row let a
		// test check that the next page is requested only once.
		adapter.getView(position, null, list);
		adapter.getView(position, null, list);
	}

	/** Gives late answers half a second to arrive, on the main looper and in real time. */
	static void settle() throws InterruptedException {
		// 25 rounds, each of 20 ms on the looper plus 20 ms of sleep, give answers from other
		// threads time to arrive and be posted.
		for (int i = 0; i < 25; i++) {
			idle(20);
			Thread.sleep(20);
		}
	}

	/** Starts the app with its session, as a guest does, and waits for the timeline's first page. */
	static Activity timeline() {
		launch();
		Activity navigator = Host.next();
		// An adapter count above zero marks the first page as loaded.
		Host.waitFor("the timeline", () -> adapter(navigator).getCount() > 0);
		return navigator;
	}

	static ListView list(Activity navigator) {
		return ((PullToRefreshListView) navigator.findViewById(R.id.listTimeline)).getRefreshableView();
	}

	static TimelineAdapter adapter(Activity navigator) {
		// The list has a header, so its adapter is a HeaderViewListAdapter wrapped around the
		// app's TimelineAdapter.
		return (TimelineAdapter) ((HeaderViewListAdapter) list(navigator).getAdapter()).getWrappedAdapter();
	}

	/** Scrolls the timeline to photo i (after the list's header) and returns its row. */
	static View row(Activity navigator, int i) {
		ListView list = list(navigator);
		// Position i + 1 skips the header. getChildAt counts from the first visible position, so
		// with i = 9 and position 7 first visible, the row is child 3.
		list.setSelection(i + 1);
		Host.waitFor("row " + i, () -> list.getFirstVisiblePosition() <= i + 1 && list.getLastVisiblePosition() >= i + 1);
		return list.getChildAt(i + 1 - list.getFirstVisiblePosition());
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** A finger pulls the list down from its top (its first photo) and lets go. */
	private static void pull(Activity navigator) {
		// Scrolling to the first photo puts the list at its top, where a downward drag triggers
		// pull-to-refresh.
		row(navigator, 0);
		View view = navigator.findViewById(R.id.listTimeline);
		// The finger goes down at y 50, moves from 100 to 700 in steps of 50 and lifts at 700: a
		// 650-pixel drag straight down.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 50, 0));
		for (int y = 100; y <= 700; y += 50) {
			view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 700, 0));
	}

	@Test
	public void timelineShowsPhotosPagesRefreshesAndBadge() throws Throwable {
		String ann = guest(this, "Ann");
		// Eleven blue photos and one red make twelve, more than the ten-row first page; the red
		// one, posted last, must head the timeline.
		for (int i = 0; i < 11; i++) {
			post(app, ann, Color.BLUE);
		}
		int newest = post(app, ann, Color.RED);
		String cy = guest(this, "Cy");
		// A second guest comments on and loves the newest photo, so its row shows one love and
		// that first comment.
		APIManager.postComments(cy, "" + newest, "Beautiful!", Utils.getWeddingID(app));
		APIManager.changeLove(cy, "" + newest, "1", Utils.getWeddingID(app));
		guest(this, "Bob");
		Activity navigator = timeline();

		assertEquals("Clara Whitfield", text(navigator, R.id.brideName));
		assertEquals("Tomas Reyes", text(navigator, R.id.groomName));
		assertEquals(Utils.getDateString(1781362800), text(navigator, R.id.weddingDate));
		// The badge is loaded separately, so the test waits for it to leave 0 before comparing it
		// with the server's count.
		Host.waitFor("the badge", () -> !text(navigator, R.id.notificationText).equals("0"));
		assertEquals("" + APIManager.getNotificatonNumber(Utils.getToken(app), Utils.getWeddingID(app)),
				text(navigator, R.id.notificationText));
		View first = row(navigator, 0);
		assertEquals("Ann", text(first, R.id.textViewFromName));
		assertEquals("1", text(first, R.id.nrOfLoves));
		assertEquals("Cy", text(first, R.id.userText));
		assertEquals("Beautiful!", text(first, R.id.firstComment));
		assertEquals("0m", text(first, R.id.textTime));
		// The timestamp line is built from the current time in seconds, matching a photo posted
		// moments ago.
		assertEquals(Utils.getDateString(System.currentTimeMillis() / 1000), text(first, R.id.textTimestamp));
		Host.waitFor("the picture", () -> picture(first.findViewById(R.id.photoImageView)) != null);
		assertTrue(shows(picture(first.findViewById(R.id.photoImageView)), Color.RED));

		assertEquals(10, adapter(navigator).getCount());
		// Row 9 is the last row of the first page; binding it and then scrolling to it should
		// fetch the next page once.
		bindTwice(adapter(navigator), 9, list(navigator));
		row(navigator, 9);
		int total = APIManager.getTimeline(app, Utils.getToken(app), Utils.getWeddingID(app), "0", "1").getNrofphotos();
		// The second page brings the count to the server's total, capped at two pages of ten: with
		// 12 photos, the count becomes 12.
		Host.waitFor("the next page", () -> adapter(navigator).getCount() == Math.min(20, total));
		// settle then gives any duplicate request time to land; such a request would raise the
		// count or repeat a photo id.
		settle();
		assertEquals("one page loaded once", Math.min(20, total), adapter(navigator).getCount());
		Set<Integer> ids = new HashSet<>();
		JSONArray photos = adapter(navigator).getPhotos();
		for (int i = 0; i < photos.length(); i++) {
			ids.add(photos.getJSONObject(i).getInt("photoid"));
		}
		// A set as large as the array means no photo id appears twice.
		assertEquals(photos.length(), ids.size());

		// A green photo posted after the load appears only after the pull, which reloads to a
		// single ten-row page headed by that photo.
		post(app, ann, Color.GREEN);
		pull(navigator);
		Host.waitFor("the reload", () -> adapter(navigator).getCount() == 10);
		View fresh = row(navigator, 0);
		Host.waitFor("the new picture", () -> picture(fresh.findViewById(R.id.photoImageView)) != null);
		assertTrue(shows(picture(fresh.findViewById(R.id.photoImageView)), Color.GREEN));
	}

	@Test
	public void withoutNetworkPullShowsPanelAndRefreshBringsPhotosBack() throws Throwable {
		post(app, guest(this, "Ann"), Color.RED);
		guest(this, "Bob");
		Activity navigator = timeline();
		// The network goes off after the first page, so the pull itself fails and shows the panel.
		Host.network(false);
		pull(navigator);
		View panel = navigator.findViewById(R.id.nointernet);
		Host.waitFor("the no-internet panel", () -> panel.getVisibility() == View.VISIBLE);

		// Refresh with the network still off keeps the panel. Once the network is back, the panel
		// hides at once and the photos follow later.
		navigator.findViewById(R.id.buttonRefresh).performClick();
		assertEquals(View.VISIBLE, panel.getVisibility());
		Host.network(true);
		navigator.findViewById(R.id.buttonRefresh).performClick();
		assertEquals(View.GONE, panel.getVisibility());
		Host.waitFor("the photos", () -> list(navigator).getCount() > 2);
		assertEquals("Ann", text(row(navigator, 0), R.id.textViewFromName));
	}

	@Test
	public void loveOnTimelineRowTogglesHeartCountAndServer() throws Throwable {
		int id = post(app, guest(this, "Ann"), Color.RED);
		// Another guest's love makes the starting count 1, so the app user's tap raises it to 2
		// and the server marks the photo loved for that user.
		APIManager.changeLove(guest(this, "Cy"), "" + id, "1", Utils.getWeddingID(app));
		guest(this, "Bob");
		Activity navigator = timeline();

		row(navigator, 0).findViewById(R.id.buttonLove).performClick();
		Host.waitFor("the love", () -> text(row(navigator, 0), R.id.nrOfLoves).equals("2"));
		assertTrue(row(navigator, 0).findViewById(R.id.buttonLove).isSelected());
		assertEquals(1, photo(app, id).getInt("loved"));

		// Unloving drops the count back to 1, while the server's total keeps the other guest's
		// love.
		row(navigator, 0).findViewById(R.id.buttonLove).performClick();
		Host.waitFor("the love taken back", () -> text(row(navigator, 0), R.id.nrOfLoves).equals("1"));
		assertFalse(row(navigator, 0).findViewById(R.id.buttonLove).isSelected());
		assertEquals(0, photo(app, id).getInt("loved"));
		assertEquals(1, photo(app, id).getInt("totalloves"));
	}

	@Test
	public void commentPostedFromTimelineShowsThereAsFirstComment() throws Throwable {
		int id = post(app, guest(this, "Ann"), Color.RED);
		guest(this, "Bob");
		Activity navigator = timeline();
		assertEquals("", text(row(navigator, 0), R.id.firstComment));

		row(navigator, 0).findViewById(R.id.buttonComment).performClick();
		// The comment button starts the comments screen with the photo id; the test shows that
		// screen from the intent and later returns its result by hand.
		Intent request = Host.nextIntent();
		assertEquals("" + id, request.getStringExtra("photoid"));
		Activity comments = Host.show(request);
		ListView list = (ListView) comments.findViewById(R.id.commentsList);
		Host.waitFor("the comments", () -> list.getAdapter() != null);
		assertEquals(0, list.getCount());
		View postButton = comments.findViewById(R.id.postButton);
		assertFalse(postButton.isEnabled());
		// Blank input leaves Post disabled; only non-blank text enables it.
		type(comments, R.id.commentEditText, "   ");
		assertFalse(postButton.isEnabled());
		type(comments, R.id.commentEditText, "So happy for you");
		assertTrue(postButton.isEnabled());
		postButton.performClick();
		Host.waitFor("the new comment", () -> list.getCount() == 1 && list.getChildCount() == 1);
		assertEquals("So happy for you", text(list.getChildAt(0), R.id.comment));
		assertEquals("Bob", text(list.getChildAt(0), R.id.userName));
		assertEquals("", text(comments, R.id.commentEditText));
		// Posting sets RESULT_OK, and once that result is handed over the timeline refreshes the
		// row's first comment.
		assertEquals(Activity.RESULT_OK, shadowOf(comments).getResultCode());

		shadowOf(navigator).receiveResult(request, Activity.RESULT_OK, null);
		Host.waitFor("the first comment", () -> text(row(navigator, 0), R.id.firstComment).equals("So happy for you"));
		assertEquals("Bob", text(row(navigator, 0), R.id.userText));
	}

	@Test
	public void commentsLoadOldestFirstAndNextPageAtTheEnd() throws Throwable {
		int id = post(app, guest(this, "Ann"), Color.RED);
		String cy = guest(this, "Cy");
		// Twelve comments exceed the ten-row first page; the list shows them oldest first.
		for (int i = 1; i <= 12; i++) {
			APIManager.postComments(cy, "" + id, "Comment " + i, Utils.getWeddingID(app));
		}
		guest(this, "Bob");
		Activity comments = Host.show(new Intent(app, CommentsActivity.class).putExtra("photoid", "" + id));
		ListView list = (ListView) comments.findViewById(R.id.commentsList);
		Host.waitFor("the comments", () -> list.getAdapter() != null && list.getChildCount() > 0);
		assertEquals(10, list.getCount());
		assertEquals("Comment 1", text(list.getChildAt(0), R.id.comment));
		// Binding the tenth row twice and then scrolling to it must fetch the remaining two
		// comments exactly once.
		bindTwice(list.getAdapter(), 9, list);
		list.setSelection(9);
		Host.waitFor("the next page", () -> list.getCount() == 12);
		settle();
		assertEquals("one page loaded once", 12, list.getCount());
		list.setSelection(11);
		Host.waitFor("the last comment", () -> list.getLastVisiblePosition() == 11);
		assertEquals("Comment 12", text(list.getChildAt(list.getChildCount() - 1), R.id.comment));
	}

	@Test
	public void shareOffersJpegAndDeleteOfOwnPhotoReloadsTimeline() throws Throwable {
		// The second guest, who is also the app's user, posts last, so row 0 is that user's own
		// photo and row 1 is another guest's.
		int anns = post(app, guest(this, "Ann"), Color.RED);
		post(app, guest(this, "Bob"), Color.GREEN);
		Activity navigator = timeline();

		View other = row(navigator, 1);
		Host.waitFor("the picture", () -> picture(other.findViewById(R.id.photoImageView)) != null);
		other.findViewById(R.id.buttonShare).performClick();
		Dialog share = ShadowDialog.getLatestDialog();
		// The share dialog hides Delete for a photo the user did not post.
		assertEquals(View.GONE, share.findViewById(R.id.buttonDelete).getVisibility());
		share.findViewById(R.id.buttonShare).performClick();
		Intent chooser = Host.nextIntent();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/jpeg", send.getType());
		// The shared file must begin with 0xFF 0xD8, the JPEG start-of-image marker.
		byte[] jpeg = Files.readAllBytes(Paths.get(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()));
		assertEquals((byte) 0xFF, jpeg[0]);
		assertEquals((byte) 0xD8, jpeg[1]);

		row(navigator, 0).findViewById(R.id.buttonShare).performClick();
		share = ShadowDialog.getLatestDialog();
		// Delete opens a second, confirming dialog; only its delete button removes the photo,
		// after which the timeline reloads with the other guest's photo on top.
		share.findViewById(R.id.buttonDelete).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertTrue(confirm != share && confirm.isShowing());
		confirm.findViewById(R.id.buttonDelete).performClick();
		Host.waitFor("the reload", () -> text(row(navigator, 0), R.id.textViewFromName).equals("Ann"));
		assertEquals(anns, adapter(navigator).getPhotos().getJSONObject(0).getInt("photoid"));
		// The server's timeline must agree, so the photo is gone there too.
		assertEquals(anns, APIManager.getTimeline(app, Utils.getToken(app), Utils.getWeddingID(app), "0", "1")
				.getPhotos().getJSONObject(0).getInt("photoid"));
	}

	@Test
	public void tapOnPictureShowsItFullScreenUntilDoneOrBack() throws Throwable {
		post(app, guest(this, "Ann"), Color.RED);
		guest(this, "Bob");
		Activity navigator = timeline();
		View picture = row(navigator, 0).findViewById(R.id.photoImageView);
		Host.waitFor("the picture", () -> picture(picture) != null);
		View fullscreen = navigator.findViewById(R.id.fullscreen_pic);
		View zoomable = navigator.findViewById(R.id.photoView);
		View done = navigator.findViewById(R.id.buttonDone);

		// The full-screen view is shown after 600 ms on the looper. Long clicks on the zoomable
		// picture toggle Done, and a third long click shows it again for the tap.
		picture.performClick();
		idle(600);
		assertEquals(View.VISIBLE, fullscreen.getVisibility());
		assertTrue(shows(picture(zoomable), Color.RED));
		assertEquals(View.GONE, done.getVisibility());
		zoomable.performLongClick();
		assertEquals(View.VISIBLE, done.getVisibility());
		zoomable.performLongClick();
		assertEquals(View.GONE, done.getVisibility());
		zoomable.performLongClick();
		done.performClick();
		// Hiding takes 800 ms of looper time; after that, the timeline fragment is visible again.
		idle(800);
		assertEquals(View.GONE, fullscreen.getVisibility());
		assertEquals(View.VISIBLE, navigator.findViewById(R.id.fragment1).getVisibility());

		picture.performClick();
		idle(600);
		assertEquals(View.VISIBLE, fullscreen.getVisibility());
		// Back closes the full-screen picture instead of finishing the activity.
		navigator.onBackPressed();
		idle(800);
		assertEquals(View.GONE, fullscreen.getVisibility());
		assertFalse(navigator.isFinishing());
	}
}
