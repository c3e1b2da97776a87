package start;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.calritia.photoshare.R;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, its host here: the manifest's launcher activity first, then a
 * new guest registers, logs in, joins the first wedding of stubs/weddings.json and sees its
 * timeline, all against the server replacement. Prints each screen it reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		System.out.println("Server replacement: " + Host.server().apiUrl());
		Host.device();
		Host.launch();
		Activity home = Host.next();

		String email = "guest" + System.currentTimeMillis() + "@example.com";
		home.findViewById(R.id.registerBtn).performClick();
		home.findViewById(R.id.createAccountBtn).performClick();
		((EditText) home.findViewById(R.id.emailTextRegister)).setText(email);
		((EditText) home.findViewById(R.id.passwordTextRegister)).setText("secret");
		home.findViewById(R.id.buttonCreate).performClick();
		Activity code = Host.next();
		code.findViewById(R.id.xButton).performClick();

		System.out.println("Screen: HomePageActivity, logging in as " + email);
		home.findViewById(R.id.registerBtn).performClick();
		((EditText) home.findViewById(R.id.emailText)).setText(email);
		((EditText) home.findViewById(R.id.passwordText)).setText("secret");
		home.findViewById(R.id.buttonLogin).performClick();
		code = Host.next();

		String weddingCode = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/weddings.json"))))
				.getJSONObject(0).getString("code");
		((EditText) code.findViewById(R.id.nameEditText)).setText("Robin");
		((EditText) code.findViewById(R.id.weddingCodeEditText)).setText(weddingCode);
		code.findViewById(R.id.enterButton).performClick();
		Activity timeline = Host.next();
		Host.waitFor("the timeline", () -> timeline.findViewById(R.id.listTimeline) != null);
		System.out.println("Timeline: " + text(timeline, R.id.brideName) + " & " + text(timeline, R.id.groomName)
				+ ", " + text(timeline, R.id.weddingDate));
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
