/*
 * Drives WeddingCodeActivity against Host's server after signUp: name and code are typed and enter
 * is clicked. An unknown code shows the server's refusal. A known code opens NavigatorActivity,
 * finishes both the code screen and the home page, and saves the couple's names and the wedding
 * id; a later join refills the last name and code and switches the saved wedding. A missing field
 * gives a toast and keeps the screen, and the help button shows a dialog that Done closes.
 */
package com.calritia.photoshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.calritia.photoshare.activity.HomePageActivity;
import com.calritia.photoshare.activity.NavigatorActivity;
import com.calritia.photoshare.activity.WeddingCodeActivity;
import com.calritia.photoshare.util.Utils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import start.Host;

/** Joining a wedding by its code. */
public class WeddingCodeTest extends AppTest {

	private Activity codeScreen() {
		return Host.show(new Intent(app, WeddingCodeActivity.class));
	}

	@Test
	public void joinSavesTheWeddingOpensTheTimelineAndClosesTheHomePage() throws Throwable {
		signUp();
		Activity home = Host.show(new Intent(app, HomePageActivity.class));
		Activity code = codeScreen();
		type(code, R.id.nameEditText, "Robin");
		type(code, R.id.weddingCodeEditText, "TULIP2026");
		code.findViewById(R.id.enterButton).performClick();
		// The message is the server's refusal text for an unknown code.
		assertEquals("There is no wedding with the code TULIP2026.", dialogMessage());

		type(code, R.id.weddingCodeEditText, "ROSE2026");
		code.findViewById(R.id.enterButton).performClick();
		// The next started intent must open the timeline.
		assertEquals(NavigatorActivity.class.getName(), Host.nextIntent().getComponent().getClassName());
		assertTrue(code.isFinishing());
		assertTrue(home.isFinishing());
		assertEquals("Clara Whitfield", Utils.getBrideName(app));
		assertEquals("Tomas Reyes", Utils.getGroomName(app));
		// Kept so the later join can be checked against it.
		String rose = Utils.getWeddingID(app);

		// A second wedding: the screen comes back with the last name and code filled in.
		code = codeScreen();
		assertEquals("Robin", text(code, R.id.nameEditText));
		assertEquals("ROSE2026", text(code, R.id.weddingCodeEditText));
		type(code, R.id.weddingCodeEditText, "IVY2025");
		code.findViewById(R.id.enterButton).performClick();
		assertEquals(NavigatorActivity.class.getName(), Host.nextIntent().getComponent().getClassName());
		// Each wedding has its own id, so joining a second one replaces the saved id.
		assertNotEquals(rose, Utils.getWeddingID(app));
		assertEquals("Hannah Oduya", Utils.getBrideName(app));
	}

	@Test
	public void emptyFieldGivesTheToastAndHelpShowsItsDialog() throws Throwable {
		signUp();
		Activity code = codeScreen();
		// Only the code is typed; the name stays empty.
		type(code, R.id.weddingCodeEditText, "ROSE2026");
		code.findViewById(R.id.enterButton).performClick();
		assertEquals("You must complete all the empty fields!",
				((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.textMessage)).getText().toString());
		assertFalse(code.isFinishing());

		code.findViewById(R.id.helpButton).performClick();
		Dialog help = ShadowDialog.getLatestDialog();
		assertTrue(help.isShowing());
		assertTrue(help.findViewById(R.id.bottomInfoText).isShown());
		help.findViewById(R.id.buttonDone).performClick();
		assertFalse(help.isShowing());
	}
}
