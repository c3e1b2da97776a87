/*
 * Shows the settings buttons and performs logout. The logout button first checks for a network
 * connection and shows the internet alert when there is none; otherwise LogoutTask covers the
 * screen with a progress dialog and calls the server off the main thread. Only after the server
 * accepts does it sign out of Facebook and Twitter, blank the saved session, broadcast the
 * finish-timeline action and move to the home page. A failure leaves the local session untouched
 * and shows an error dialog.
 */
package com.calritia.photoshare.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.AndroidException;
import android.view.View;

import com.calritia.photoshare.APIManager.APIManager;
import com.calritia.photoshare.R;
import com.calritia.photoshare.util.FacebookHelper;
import com.calritia.photoshare.util.TwitterHelper;
import com.calritia.photoshare.util.Utils;

/**
 * Opens the profile editor, or logs out: the session ends on the server, Facebook and Twitter
 * sign out, the saved session is cleared, the timeline closes and the home page opens.
 */
public class SettingsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_layout);

		findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.buttonEditProfile).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(getBaseContext(), EditProfileActivity.class));
			}
		});
		findViewById(R.id.buttonLogout).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (Utils.HaveNetworkConnection(getBaseContext()))
					new LogoutTask().execute();
				else
					Utils.InternetAlertBox(SettingsActivity.this);
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Runs before super.onDestroy, while the root view and its children still exist.
		Utils.unbindDrawables(findViewById(R.id.RootView));
		super.onDestroy();
	}

	/**
	 * The Boolean result is true once the server call returns without throwing; on false, error
	 * holds the text for the dialog.
	 */
	private class LogoutTask extends AsyncTask<Void, Void, Boolean> {
		private Dialog progressDialog;
		private String error;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new Dialog(SettingsActivity.this, R.style.FullHeightDialog);
			// Not cancellable, so back cannot dismiss the dialog while the request is still
			// running.
			progressDialog.setCancelable(false);
			progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			progressDialog.setContentView(R.layout.progress_bar);
			progressDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				APIManager.logoutWedding(Utils.getToken(getBaseContext()));
			} catch (AndroidException e) {
				error = e.getMessage();
				return false;
			} catch (Throwable e) {
				error = "An error occured";
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			// On failure nothing is cleared locally, so the user stays logged in and can try
			// again.
			if (!result) {
				Utils.errorDialog(SettingsActivity.this, error, true, null);
				return;
			}
			new FacebookHelper(SettingsActivity.this).logout();
			new TwitterHelper(SettingsActivity.this).logout();
			// Saving empty strings blanks the stored session. This happens only after the server
			// has ended it.
			Utils.saveToken(getBaseContext(), "");
			Utils.saveUserID(getBaseContext(), "");
			Utils.saveWeddingID(getBaseContext(), "");
			// Sent before the home page starts; finish then removes settings, so back from the
			// home page does not return here.
			sendBroadcast(new Intent("com.package.ACTION_FINISH_TIMELINE"));
			startActivity(new Intent(getBaseContext(), HomePageActivity.class));
			finish();
		}
	}
}
