/*
 * Drives the slide-out screens reached from the timeline: the wedding list that the menu button
 * starts for a result, and the guest list. Helpers open the menu, read each list row as its text
 * views' contents joined by spaces, and advance the main looper until a slide-out has finished
 * closing. The timeline and the menu's request are kept in fields so that a test can hand the
 * slide-out's result back to the timeline by hand.
 */
package com.calritia.photoshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calritia.photoshare.APIManager.APIManager;
import com.calritia.photoshare.activity.NavigatorActivity;
import com.calritia.photoshare.activity.ProfileActivity;
import com.calritia.photoshare.activity.WeddingCodeActivity;
import com.calritia.photoshare.util.Utils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import start.Host;

public class SlideoutTest extends AppTest {

	private NavigatorActivity timeline;
	/**
	 * Set by openMenu; holds the request whose intent is both shown and later passed back to the
	 * timeline with the result.
	 */
	private IntentForResult menu;

	/** Taps the timeline's menu button and shows the slide-out it starts for its result. */
	private Activity openMenu() {
		timeline = (NavigatorActivity) Host.show(new Intent(app, NavigatorActivity.class));
		timeline.findViewById(R.id.buttonBack).performClick();
		// The menu is started for a result, so its intent is read from the timeline's shadow and
		// shown from there.
		menu = shadowOf(timeline).getNextStartedActivityForResult();
		return Host.show(menu.intent);
	}

	/** The text of each row the list shows, its text views joined by spaces. */
	private static List<String> rows(ListView list, int count) {
		// Rows are laid out only after the adapter holds at least count items; populateItems then
		// builds the child views the loop reads.
		Host.waitFor("the list", () -> list.getAdapter().getCount() >= count);
		shadowOf(list).populateItems();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			// trim drops the space that follows the last text view's text.
			rows.add(text(list.getChildAt(i)).trim());
		}
		return rows;
	}

	private static String text(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText() + " ";
		}
		String text = "";
		// Walks children depth first, so a row's texts come in layout order; a view that is
		// neither a TextView nor a group adds nothing.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			text += text(((ViewGroup) view).getChildAt(i));
		}
		return text;
	}

	/** Runs the main looper, time passing, until the slide-out has slid closed. */
	private static void slidesClosed(Activity slideout) {
		Host.waitFor("the slide-out to close", () -> {
			// Each poll moves the main looper's clock 100 ms ahead so the closing animation can
			// run to its end.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return slideout.isFinishing();
		});
	}

	@Test
	public void myWeddingsListsOldestFirstByMonthAndTappingOneReloadsItsTimeline() throws Throwable {
		signUp();
		join("Robin", "ROSE2026");
		int photo = TimelineTest.post(app, Utils.getToken(app), Color.GRAY);
		join("Robin", "LILY2026");
		join("Robin", "IVY2025");
		Activity weddings = openMenu();
		ListView list = (ListView) weddings.findViewById(R.id.weddingList);
		// Three weddings joined in an order other than by date are listed oldest month first, as
		// month header, wedding, month header, wedding and so on, followed by the code row: 7 rows
		// in all.
		assertEquals(Arrays.asList("October 2025", "Hannah Oduya & Lucas Fenn 04", "June 2026", "Clara Whitfield & Tomas Reyes 13",
				"September 2026", "Nadia Brooks & Elliot Marsh 19", "Enter a wedding code"), rows(list, 7));

		// Position 3 is the wedding joined first, the one holding the posted photo: header at 0,
		// wedding at 1, header at 2.
		list.performItemClick(list.getChildAt(3), 3, 3);
		slidesClosed(weddings);
		assertEquals(Activity.RESULT_OK, shadowOf(weddings).getResultCode());
		// The slide-out's OK result is handed to the timeline by hand; only then does the timeline
		// reload the chosen wedding.
		shadowOf(timeline).receiveResult(menu.intent, Activity.RESULT_OK, null);
		Host.waitFor("the wedding's timeline", () -> TimelineTest.adapter(timeline).getPhotos().optJSONObject(0) != null
				&& TimelineTest.adapter(timeline).getPhotos().optJSONObject(0).optInt("photoid") == photo);
		assertEquals("Clara Whitfield", text(timeline, R.id.brideName));
		assertEquals("Tomas Reyes", text(timeline, R.id.groomName));
	}

	@Test
	public void lastRowOpensWeddingCodeAndBackSlidesClosed() throws Throwable {
		signUp();
		join("Robin", "LILY2026");
		Activity weddings = openMenu();
		ListView list = (ListView) weddings.findViewById(R.id.weddingList);
		assertEquals("Enter a wedding code", rows(list, 3).get(2));
		list.getChildAt(2).performClick();
		assertEquals(WeddingCodeActivity.class.getName(), Host.nextIntent().getComponent().getClassName());
		weddings.onBackPressed();
		slidesClosed(weddings);
	}

	@Test
	public void allGuestsListsNamePictureAndTimeAndOpensTheirProfile() throws Throwable {
		signUp();
		join("Ana Petrova", "LILY2026");
		Bitmap picture = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
		APIManager.setProfile(Utils.getToken(app), Utils.getWeddingID(app), "Ana Petrova", "", Utils.encodeTobase64(picture));
		String ana = Utils.getUserID(app);
		signUp();
		join("Ben Okafor", "LILY2026");
		timeline = (NavigatorActivity) Host.show(new Intent(app, NavigatorActivity.class));
		timeline.findViewById(R.id.buttonAllGuests).performClick();
		Activity guests = Host.next();
		ListView list = (ListView) guests.findViewById(R.id.allGuestList);
		List<String> rows = rows(list, 2);
		// Each row reads as name then time. Both guests have just joined, so each shows 0m, and
		// the first guest's row must sit right above the second's.
		int row = rows.indexOf("Ana Petrova 0m");
		assertTrue(rows.toString(), row >= 0 && rows.indexOf("Ben Okafor 0m") == row + 1);
		ImageView photo = (ImageView) list.getChildAt(row).findViewById(R.id.imageViewPicture);
		Host.waitFor("Ana's picture", () -> ((BitmapDrawable) photo.getDrawable()).getBitmap() != null);

		list.performItemClick(list.getChildAt(row), row, row);
		Intent profile = Host.nextIntent();
		assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(ana, profile.getStringExtra("id"));
		Activity shown = Host.show(profile);
		Host.waitFor("Ana's profile", () -> text(shown, R.id.fullNameText).equals("Ana Petrova"));
	}
}
