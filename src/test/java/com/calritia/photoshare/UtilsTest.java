/*
 * Checks Utils and BitmapUtil helpers with fixed inputs under RobolectricTestRunner. It covers age
 * strings in long and guest forms, inserting into and removing from JSON arrays without changing
 * the input, concatenating arrays, SHA-1 in hex, and picture scale factors.
 */
package com.calritia.photoshare;

import static org.junit.Assert.assertEquals;

import com.calritia.photoshare.util.BitmapUtil;
import com.calritia.photoshare.util.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The pure rules under the jobs: ages, the timeline's array edits, the password hash, picture scaling. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	/**
	 * Ages are in minutes: HOUR = 60, DAY = 1440, WEEK = 10080.
	 */
	private static final long HOUR = 60, DAY = 24 * HOUR, WEEK = 7 * DAY;

	@Test
	public void agesCountTheLargestWholeUnit() {
		assertEquals("0 minutes ago", Utils.format(0));
		assertEquals("59 minutes ago", Utils.format(HOUR - 1));
		// At 60 minutes the unit changes to hours, and units take no singular form: "1 hours ago".
		assertEquals("1 hours ago", Utils.format(HOUR));
		assertEquals("23 hours ago", Utils.format(DAY - 1));
		assertEquals("1 days ago", Utils.format(DAY));
		assertEquals("6 days ago", Utils.format(WEEK - 1));
		assertEquals("1 weeks ago", Utils.format(WEEK));
		assertEquals("59m", Utils.formatGuestTime(HOUR - 1));
		// 90 minutes gives "1h", so the guest form rounds down to whole hours.
		assertEquals("1h", Utils.formatGuestTime(90));
		assertEquals("6d", Utils.formatGuestTime(WEEK - 1));
		assertEquals("2w", Utils.formatGuestTime(2 * WEEK));
	}

	@Test
	public void aMonthIsFourWeeks() {
		// 4 * WEEK - 1 = 40319 minutes is still three whole weeks; 40320 is one month, and 8 weeks
		// is two.
		assertEquals("3 weeks ago", Utils.format(4 * WEEK - 1));
		assertEquals("1 months ago", Utils.format(4 * WEEK));
		assertEquals("2 months ago", Utils.format(8 * WEEK));
		assertEquals("3w", Utils.formatGuestTime(4 * WEEK - 1));
		assertEquals("1mo", Utils.formatGuestTime(4 * WEEK));
	}

	@Test
	public void putObjectInsertsBeforeThePositionAndAppendsAtTheLength() throws Exception {
		JSONArray ab = new JSONArray("[{\"id\":\"a\"},{\"id\":\"b\"}]");
		JSONObject x = new JSONObject("{\"id\":\"x\"}");
		assertEquals("[{\"id\":\"x\"},{\"id\":\"a\"},{\"id\":\"b\"}]", Utils.putObject(0, x, ab).toString());
		assertEquals("[{\"id\":\"a\"},{\"id\":\"b\"},{\"id\":\"x\"}]", Utils.putObject(2, x, ab).toString());
		// Index 5 is past the length of 2, so the array comes back unchanged.
		assertEquals("[{\"id\":\"a\"},{\"id\":\"b\"}]", Utils.putObject(5, x, ab).toString());
		assertEquals("[{\"id\":\"x\"}]", Utils.putObject(3, x, new JSONArray()).toString());
		// The timeline swaps in a changed photo: remove, then put at the same place, the last one too.
		assertEquals("[{\"id\":\"a\"},{\"id\":\"x\"}]", Utils.putObject(1, x, Utils.remove(1, ab)).toString());
		assertEquals("[{\"id\":\"x\"},{\"id\":\"b\"}]", Utils.putObject(0, x, Utils.remove(0, ab)).toString());
		// ab still has two items after every call, so putObject and remove return new arrays and
		// leave their input untouched.
		assertEquals(2, ab.length());
	}

	@Test
	public void sha1KeepsLeadingZeros() throws Exception {
		// The hash of "abc" holds the byte 0x06, written "06".
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Utils.SHA1("abc"));
	}

	@Test
	public void scaleDividesTheSmallerSideAndRounds() {
		// The expected values fit the smaller side over the smaller target, rounded: 300/400 =
		// 0.75 gives 1, 1500/400 = 3.75 gives 4, and 1000/400 = 2.5 gives 3.
		assertEquals(1, BitmapUtil.getScale(400, 300, 400, 400));
		assertEquals(4, BitmapUtil.getScale(2000, 1500, 600, 400));
		assertEquals(3, BitmapUtil.getScale(1000, 3000, 400, 400));
	}

	@Test
	public void concatArrayKeepsOrderAndDuplicates() throws Exception {
		assertEquals("[1,2,2,\"x\"]", Utils.concatArray(new JSONArray("[1,2]"), new JSONArray("[2,\"x\"]")).toString());
		// With no arrays given, the varargs call gives an empty array.
		assertEquals("[]", Utils.concatArray().toString());
	}
}
