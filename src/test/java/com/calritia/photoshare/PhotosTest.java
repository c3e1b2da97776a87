/*
 * Exercises the photo screens. Guests, photos, loves and comments are made through APIManager and
 * the TimelineTest helpers, then the app's grids, details, profiles and notifications are driven
 * under Robolectric. Each screen loads in the background, so the checks poll with Host.waitFor
 * until the data lands. The paging tests bind the last row twice before scrolling to it, then
 * settle and require exactly one more page. Details are opened straight from an intent holding the
 * photo id, and intents started by taps are read back to check which photo each tap opens.
 */
package com.calritia.photoshare;

import static com.calritia.photoshare.TimelineTest.bindTwice;
import static com.calritia.photoshare.TimelineTest.guest;
import static com.calritia.photoshare.TimelineTest.idle;
import static com.calritia.photoshare.TimelineTest.photo;
import static com.calritia.photoshare.TimelineTest.picture;
import static com.calritia.photoshare.TimelineTest.post;
import static com.calritia.photoshare.TimelineTest.row;
import static com.calritia.photoshare.TimelineTest.settle;
import static com.calritia.photoshare.TimelineTest.shows;
import static com.calritia.photoshare.TimelineTest.timeline;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.calritia.photoshare.APIManager.APIManager;
import com.calritia.photoshare.activity.NotificationsActivity;
import com.calritia.photoshare.activity.PhotoDetailsActivity;
import com.calritia.photoshare.util.Utils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import start.Host;

/** The photo grids, photo details, profiles and notifications. */
public class PhotosTest extends AppTest {

	/**
	 * Read fresh from the preferences on every call rather than kept in a field.
	 */
	private String wedding() {
		return Utils.getWeddingID(app);
	}

	/** Scrolls the grid (or list) to item i and returns its view. */
	private static View item(AdapterView<?> grid, int i) {
		// setSelection only requests the scroll and layout follows later, so the wait checks that
		// item i lies in the visible range.
		grid.setSelection(i);
		Host.waitFor("item " + i, () -> grid.getFirstVisiblePosition() <= i && grid.getLastVisiblePosition() >= i);
		// Children are indexed from the first visible position. For example, item 12 with first
		// visible position 10 is child 2.
		return grid.getChildAt(i - grid.getFirstVisiblePosition());
	}

	/** Waits for the screen's photo grid to hold count photos. */
	private static AdapterView<?> grid(Activity activity, int count) {
		// The grid may not exist until its tab's fragment is shown, hence the null check before
		// counting.
		Host.waitFor(count + " photos", () -> activity.findViewById(R.id.picturesGrid) != null
				&& ((AdapterView<?>) activity.findViewById(R.id.picturesGrid)).getCount() == count);
		return (AdapterView<?>) activity.findViewById(R.id.picturesGrid);
	}

	private static void tap(AdapterView<?> grid, int i) {
		// performItemClick calls the grid's item listener as a tap would, with an id of 0.
		grid.performItemClick(item(grid, i), i, 0);
	}

	/** Opens a photo's details with the intent a grid, a profile or a notification records. */
	private Activity details(int id) {
		// The id goes in as a decimal string, not an int extra.
		Activity details = Host.show(new Intent(app, PhotoDetailsActivity.class).putExtra("id", "" + id));
		Host.waitFor("the photo", () -> picture(details.findViewById(R.id.photoImageView)) != null);
		return details;
	}

	@Test
	public void photoGridsShowAllAndMinePageAtTheEndAndOpenDetails() throws Throwable {
		String ann = guest(this, "Ann");
		// Thirty of Ann's photos plus Bob's two make 32, more than a first page of 30, so the
		// all-photos grid must page.
		for (int i = 0; i < 30; i++) {
			post(app, ann, Color.BLUE);
		}
		String bob = guest(this, "Bob");
		post(app, bob, Color.RED);
		// Bob's green photo is the newest, so it should head both grids.
		int newest = post(app, bob, Color.GREEN);
		Activity navigator = timeline();
		navigator.findViewById(R.id.buttonTab3).performClick();

		// The first page holds 30 photos.
		AdapterView<?> all = grid(navigator, 30);
		ImageView first = (ImageView) item(all, 0).findViewById(R.id.photoImage);
		Host.waitFor("the picture", () -> picture(first) != null);
		// Photos are listed newest first, so the top cell shows the green photo.
		assertTrue(shows(picture(first), Color.GREEN));
		// Binding row 29 twice checks that a repeated bind of the last row does not request the
		// next page twice.
		bindTwice(all.getAdapter(), 29, all);
		item(all, 29);
		// The server's total may include other photos in this wedding, so the expected count is
		// the smaller of two pages (60) and that total.
		int total = APIManager.getTimeline(app, bob, wedding(), "0", "1").getNrofphotos();
		grid(navigator, Math.min(60, total));
		// settle lets any extra fetch finish; a second load of the same page would show up as a
		// count above the expected one.
		settle();
		assertEquals("one page loaded once", Math.min(60, total), all.getCount());

		// My photos lists only Bob's two, newest first, so cell 0 must open the green photo.
		navigator.findViewById(R.id.myPhotosBtn).performClick();
		AdapterView<?> mine = grid(navigator, 2);
		tap(mine, 0);
		Intent request = Host.nextIntent();
		assertEquals(PhotoDetailsActivity.class.getName(), request.getComponent().getClassName());
		assertEquals("" + newest, request.getStringExtra("id"));
	}

	@Test
	public void photoDetailsShowPhotoRefreshAndFullScreen() throws Throwable {
		// Ann posts the photo and Cy comments and loves it; Bob is set up last, before the details
		// open.
		int id = post(app, guest(this, "Ann"), Color.RED);
		String cy = guest(this, "Cy");
		APIManager.postComments(cy, "" + id, "Lovely", wedding());
		APIManager.changeLove(cy, "" + id, "1", wedding());
		guest(this, "Bob");
		Activity details = details(id);

		assertEquals("Clara Whitfield", text(details, R.id.brideName));
		assertEquals("Ann", text(details, R.id.textViewFromName));
		assertEquals("1", text(details, R.id.nrOfLoves));
		assertEquals("Lovely", text(details, R.id.firstComment));
		assertEquals("Cy", text(details, R.id.userText));
		// The timestamp is checked against today formatted the same way. The age reads in minutes,
		// such as 0m.
		assertEquals(Utils.getDateString(System.currentTimeMillis() / 1000), text(details, R.id.textTimestamp));
		Host.waitFor("the age", () -> text(details, R.id.textTime).matches("\\d+m"));
		assertTrue(shows(picture(details.findViewById(R.id.photoImageView)), Color.RED));

		APIManager.changeLove(guest(this, "Dan"), "" + id, "1", wedding());
		// Dan's love is made on the server after the screen has loaded, so only refresh can show a
		// count of 2.
		details.findViewById(R.id.buttonRefresh).performClick();
		Host.waitFor("the new count", () -> text(details, R.id.nrOfLoves).equals("2"));

		Host.waitFor("the picture", () -> picture(details.findViewById(R.id.photoImageView)) != null);
		details.findViewById(R.id.photoImageView).performClick();
		// Running the looper lets the full-screen view finish appearing before its visibility is
		// checked.
		idle(600);
		View fullscreen = details.findViewById(R.id.fullscreen_pic);
		assertEquals(View.VISIBLE, fullscreen.getVisibility());
		assertTrue(shows(picture(details.findViewById(R.id.photoView)), Color.RED));
		// A long press on the full-screen view shows the done button.
		details.findViewById(R.id.photoView).performLongClick();
		assertEquals(View.VISIBLE, details.findViewById(R.id.buttonDone).getVisibility());
		// Back first leaves full screen; the details activity itself must not finish.
		details.onBackPressed();
		idle(800);
		assertEquals(View.GONE, fullscreen.getVisibility());
		assertFalse(details.isFinishing());
	}

	@Test
	public void photoDetailsSecondLoveTapTakesTheLoveBack() throws Throwable {
		int id = post(app, guest(this, "Ann"), Color.RED);
		guest(this, "Bob");
		Activity details = details(id);
		View love = details.findViewById(R.id.buttonLove);

		// The first tap loves the photo and the server records loved as 1. The second tap takes it
		// back, and loved and totalloves both return to 0.
		love.performClick();
		Host.waitFor("the love", () -> text(details, R.id.nrOfLoves).equals("1"));
		assertTrue(love.isSelected());
		assertEquals(1, photo(app, id).getInt("loved"));
		love.performClick();
		Host.waitFor("the love taken back", () -> text(details, R.id.nrOfLoves).equals("0"));
		assertFalse(love.isSelected());
		assertEquals(0, photo(app, id).getInt("loved"));
		assertEquals(0, photo(app, id).getInt("totalloves"));
	}

	@Test
	public void photoDetailsCommentRefreshesFirstComment() throws Throwable {
		int id = post(app, guest(this, "Ann"), Color.RED);
		guest(this, "Bob");
		Activity details = details(id);
		details.findViewById(R.id.buttonComment).performClick();
		// The comment button starts the comments screen for a result, and the test shows that
		// screen from the same intent.
		Intent request = shadowOf(details).getNextStartedActivityForResult().intent;
		Activity comments = Host.show(request);
		Host.waitFor("the comments", () -> ((AdapterView<?>) comments.findViewById(R.id.commentsList)).getAdapter() != null);
		type(comments, R.id.commentEditText, "What a day");
		comments.findViewById(R.id.postButton).performClick();
		// A RESULT_OK on the comments screen shows the post went through.
		Host.waitFor("the posted comment", () -> shadowOf(comments).getResultCode() == Activity.RESULT_OK);

		// Handing the result back to the details screen makes it reload its first comment, now
		// Bob's.
		shadowOf(details).receiveResult(request, Activity.RESULT_OK, null);
		Host.waitFor("the first comment", () -> text(details, R.id.firstComment).equals("What a day"));
		assertEquals("Bob", text(details, R.id.userText));
	}

	@Test
	public void deleteFromPhotoDetailsClosesItAndGridReloads() throws Throwable {
		String bob = guest(this, "Bob");
		int kept = post(app, bob, Color.RED);
		// Green is the newest photo, so my-photos cell 0 is the one that gets deleted.
		post(app, bob, Color.GREEN);
		Activity navigator = timeline();
		navigator.findViewById(R.id.buttonTab3).performClick();
		// Waiting for the all-photos grid to fill makes sure the tab has loaded before switching
		// to my photos.
		grid(navigator, Math.min(30, APIManager.getTimeline(app, bob, wedding(), "0", "1").getNrofphotos()));
		navigator.findViewById(R.id.myPhotosBtn).performClick();
		tap(grid(navigator, 2), 0);
		Intent request = Host.nextIntent();
		Activity details = Host.show(request);
		Host.waitFor("the photo", () -> picture(details.findViewById(R.id.photoImageView)) != null);

		details.findViewById(R.id.buttonShare).performClick();
		// Delete is pressed on the latest dialog twice, so the second press reaches whichever
		// dialog the first press opened.
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonDelete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonDelete).performClick();
		Host.waitFor("the details to close", details::isFinishing);
		// The details screen closes with RESULT_OK, and the server now lists the red photo first.
		assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
		assertEquals(kept, APIManager.getTimeline(app, bob, wedding(), "0", "1").getPhotos().getJSONObject(0).getInt("photoid"));

		// Returning that result to the navigator must reload my photos down to the single kept
		// photo.
		shadowOf(navigator).receiveResult(request, Activity.RESULT_OK, null);
		AdapterView<?> mine = grid(navigator, 1);
		tap(mine, 0);
		assertEquals("" + kept, Host.nextIntent().getStringExtra("id"));
	}

	@Test
	public void photoDetailsOfDeletedPhotoShowsServerMessage() throws Throwable {
		String ann = guest(this, "Ann");
		int id = post(app, ann, Color.RED);
		// The photo is already gone when the details open, so the server's message appears in the
		// error dialog.
		APIManager.deletePhoto(ann, "" + id, wedding());
		guest(this, "Bob");
		Host.show(new Intent(app, PhotoDetailsActivity.class).putExtra("id", "" + id));
		assertEquals("This photo no longer exists.", dialogMessage());
	}

	@Test
	public void profileFromUploaderNameShowsGuestAndOpensPhoto() throws Throwable {
		String ann = guest(this, "Ann");
		// A solid yellow 80x80 face lets the profile picture be recognised by its colour.
		Bitmap face = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888);
		face.eraseColor(Color.YELLOW);
		APIManager.setProfile(ann, wedding(), "Ann Lee", "The bride's sister", Utils.encodeTobase64(face));
		int older = post(app, ann, Color.BLUE);
		int newest = post(app, ann, Color.RED);
		guest(this, "Bob");
		Activity navigator = timeline();

		// Row 0 of the timeline is Ann's newest post, since she is the only guest who posted.
		View uploader = row(navigator, 0);
		Host.waitFor("the uploader's picture", () -> picture(uploader.findViewById(R.id.profilePicture)) != null);
		assertTrue(shows(picture(uploader.findViewById(R.id.profilePicture)), Color.YELLOW));
		uploader.findViewById(R.id.textViewFromName).performClick();
		Activity profile = Host.next();
		Host.waitFor("the profile", () -> text(profile, R.id.fullNameText).equals("Ann Lee"));
		assertEquals("Ann Lee", text(profile, R.id.textViewFullName));
		assertEquals("The bride's sister", text(profile, R.id.descriptionText));
		// Two photos were posted, blue then red. The grid lists newest first, so cell 1 holds the
		// older blue photo.
		assertEquals("2", text(profile, R.id.numberPhotosText));
		assertTrue(shows(picture(profile.findViewById(R.id.imageViewProfile)), Color.YELLOW));
		AdapterView<?> photos = grid(profile, 2);
		tap(photos, 1);
		assertEquals("" + older, Host.nextIntent().getStringExtra("id"));
		tap(photos, 0);
		assertEquals("" + newest, Host.nextIntent().getStringExtra("id"));
	}

	@Test
	public void notificationsFromBadgeListLovesAndCommentsAndOpenPhoto() throws Throwable {
		String ann = guest(this, "Ann");
		int anns = post(app, ann, Color.BLUE);
		String cy = guest(this, "Cy");
		String bob = guest(this, "Bob");
		int own = post(app, bob, Color.RED);
		APIManager.changeLove(cy, "" + own, "1", wedding());
		APIManager.postComments(cy, "" + anns, "Nice", wedding());
		APIManager.postComments(ann, "" + own, "Sweet", wedding());
		Activity navigator = timeline();
		// The expected badge is fetched from the server for Bob, so the check does not depend on
		// how the server counts.
		int unseen = APIManager.getNotificatonNumber(bob, wedding());
		Host.waitFor("the badge", () -> text(navigator, R.id.notificationText).equals("" + unseen));

		navigator.findViewById(R.id.notText).performClick();
		// Tapping the badge sets it to 0 at once.
		assertEquals("0", text(navigator, R.id.notificationText));
		Activity notifications = Host.next();
		AdapterView<?> list = (AdapterView<?>) notifications.findViewById(R.id.notificationsList);
		Host.waitFor("the notifications", () -> list.getChildCount() > 2);
		// Newest first: Ann's comment on Bob's photo, then Cy's comment on Ann's photo, then Cy's
		// love of Bob's photo, which is shown as a heart.
		assertNotification(item(list, 0), "Ann", "commented on", "your");
		assertNotification(item(list, 1), "Cy", "added a new comment", "to");
		assertNotification(item(list, 2), "Cy", null, "your");

		// Ann's love of her own photo is made after the list loaded, so refresh must put it on
		// top, naming "the" photo.
		APIManager.changeLove(ann, "" + anns, "1", wedding());
		notifications.findViewById(R.id.buttonRefresh).performClick();
		Host.waitFor("the new love", () -> list.getChildCount() > 0
				&& item(list, 0).findViewById(R.id.heartImage).getVisibility() == View.VISIBLE);
		assertNotification(item(list, 0), "Ann", null, "the");
		item(list, 0).findViewById(R.id.textViewPhoto).performClick();
		assertEquals("" + anns, Host.nextIntent().getStringExtra("id"));
	}

	/** A row tells who, what (a comment's words, or the heart for a love) and whose photo. */
	private static void assertNotification(View row, String user, String comment, String whose) {
		assertEquals(user, TimelineTest.text(row, R.id.textUserName));
		// A null comment means a love row: the heart is shown and the comment text is not checked.
		assertEquals(comment == null ? View.VISIBLE : View.GONE, row.findViewById(R.id.heartImage).getVisibility());
		if (comment != null) {
			assertEquals(comment, TimelineTest.text(row, R.id.commentText));
		}
		assertEquals(whose, TimelineTest.text(row, R.id.textView2));
		assertEquals("photo", TimelineTest.text(row, R.id.textViewPhoto));
	}

	@Test
	public void notificationsPageAtTheEnd() throws Throwable {
		String cy = guest(this, "Cy");
		String bob = guest(this, "Bob");
		int id = post(app, bob, Color.RED);
		// Twelve comments exceed a first page of ten, so reaching row 9 must load the second page.
		for (int i = 0; i < 12; i++) {
			APIManager.postComments(cy, "" + id, "Comment " + i, wedding());
		}
		// totalnotifications may count more than these twelve, so the expected count is the
		// smaller of two pages (20) and that total.
		int total = APIManager.getNeewsfeed(bob, "1", "0", "N", wedding()).getInt("totalnotifications");
		Activity notifications = Host.show(new Intent(app, NotificationsActivity.class));
		AdapterView<?> list = (AdapterView<?>) notifications.findViewById(R.id.notificationsList);
		Host.waitFor("the first page", () -> list.getCount() == 10);
		bindTwice(list.getAdapter(), 9, list);
		item(list, 9);
		Host.waitFor("the next page", () -> list.getCount() == Math.min(20, total));
		settle();
		assertEquals("one page loaded once", Math.min(20, total), list.getCount());
		// Row 11 comes from the second page and still refers to Bob's own photo.
		assertEquals("your", TimelineTest.text(item(list, 11), R.id.textView2));
	}

	@Test
	public void withoutNetworkGridAndNotificationsSayNoInternet() throws Throwable {
		post(app, guest(this, "Bob"), Color.RED);
		Activity navigator = timeline();
		// The network goes off after the timeline has opened, so opening the grid tab shows the
		// internet dialog.
		Host.network(false);
		navigator.findViewById(R.id.buttonTab3).performClick();
		Host.waitFor("the internet dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.netDialogText), TimelineTest.text(dialog.getWindow().getDecorView(), R.id.textMessage));

		Activity notifications = Host.show(new Intent(app, NotificationsActivity.class));
		// Without a network, the notifications screen shows the no-internet view in place of the
		// list.
		assertEquals(View.VISIBLE, notifications.findViewById(R.id.nointernet).getVisibility());
		assertEquals(View.GONE, notifications.findViewById(R.id.notificationsList).getVisibility());
		Host.network(true);
		notifications.findViewById(R.id.buttonRefresh).performClick();
		// With the network back, refresh hides the message at once and shows the list, and a
		// loading dialog stays up until the fetch ends.
		Dialog loading = ShadowDialog.getLatestDialog();
		assertEquals(View.GONE, notifications.findViewById(R.id.nointernet).getVisibility());
		assertEquals(View.VISIBLE, notifications.findViewById(R.id.notificationsList).getVisibility());
		Host.waitFor("the notifications to load", () -> !loading.isShowing());
	}
}
