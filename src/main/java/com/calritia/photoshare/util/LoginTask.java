/*
 * Logs in to a wedding on a background thread and, on success, stores the login data and opens the
 * next screen. params[0] to params[3] and the device id go to APIManager.loginWedding. params[2]
 * equal to "0" triggers an immediate profile upload, and "1" saves params[0] as the email. On
 * success the token and user id are saved. If the response holds a complete last-accessed wedding,
 * its details are saved and NavigatorActivity starts; otherwise WeddingCodeActivity starts. In
 * both cases the current activity finishes.
 */
package com.calritia.photoshare.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.util.AndroidException;
import android.util.Log;

import com.calritia.photoshare.APIManager.APIManager;
import com.calritia.photoshare.R;
import com.calritia.photoshare.activity.NavigatorActivity;
import com.calritia.photoshare.activity.WeddingCodeActivity;

import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginTask extends AsyncTask<String, Void, Boolean> {

	private Activity activity;
	private Dialog progressDialog;
	private JSONObject object;

	public LoginTask(Activity activity) {
		super();
		this.activity = activity;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog = new Dialog(activity, R.style.FullHeightDialog);
		progressDialog.setCancelable(false);
		progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		progressDialog.setContentView(R.layout.progress_bar);
		progressDialog.show();
	}

	@Override
	protected Boolean doInBackground(String... params) {
		try {
			object = APIManager.loginWedding(params[0], params[1], params[2], params[3],
					Utils.getDeviceID(activity.getBaseContext()));

			// For "0", the token from this response is used straight away, before it is saved, to
			// upload the saved full name and the stored picture downloaded at 80x80 and
			// base64-encoded. Any failure here fails the whole task.
			if (params[2].equals("0")) {
				APIManager.setProfile(
						object.getJSONObject("response").getString("token"),
						"",
						Utils.getFullName(activity.getBaseContext()),
						"",
						Utils.encodeTobase64(BitmapUtil.getBitmap(
								Utils.getFacebookPicture(activity.getBaseContext()), 80, 80)));
			}

		} catch (SocketTimeoutException e1) {
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					Log.d("err", "TimeoutException");
					progressDialog.dismiss();
					Utils.showToast("Your internet connection is too slow. Try again",
							activity.getBaseContext());
				}
			});
			return false;
		} catch (final AndroidException e1) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressDialog.dismiss();
					Utils.errorDialog(activity, e1.getMessage(), true, null);
				}
			});
			return false;
		} catch (final Throwable e1) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Log.d("error", e1.toString());
					progressDialog.dismiss();
					Utils.errorDialog(activity, "An error occured", true, null);
				}
			});
		
			return false;
		}
		// Reached only after the calls above succeed.
		if (params[2].equals("1")) {
			Utils.saveEmail(activity.getBaseContext(), params[0]);
		}
		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		if (result) {
			progressDialog.dismiss();
			try {
				// Token and user id are saved before the wedding lookup, so they are kept even
				// when no last wedding can be used.
				JSONObject response = object.getJSONObject("response");
				Utils.saveToken(activity.getBaseContext(), response.getString("token"));
				Utils.saveUserID(activity.getBaseContext(), response.getString("userid"));
				// All fields are read before anything is saved, so a missing field throws, nothing
				// from the wedding is stored, and the WeddingCodeActivity branch runs.
				try {
					JSONObject lastWedding = response.getJSONObject("lastaccessedwedding");
					String groomname = lastWedding.getString("groomname");
					String bridename = lastWedding.getString("bridename");
					String weddingCode = lastWedding.getString("weddingid");
					long timestamp = lastWedding.getLong("weddingdate");
					// weddingdate arrives as a long timestamp and is turned into a string by
					// Utils.getDateString.
					String weddingdate = Utils.getDateString(timestamp);
					Utils.saveWeddingID(activity.getBaseContext(), weddingCode);
					Utils.saveBrideName(activity.getBaseContext(), bridename);
					Utils.saveGroomName(activity.getBaseContext(), groomname);
					Utils.saveWeddingDate(activity.getBaseContext(), weddingdate);

					// start Navigator Activity
					activity.startActivity(new Intent(activity.getBaseContext(),
							NavigatorActivity.class));
					activity.finish();
				} catch (JSONException e) {
					// no usable last accessed wedding: start WeddingCode Activity
					activity.startActivity(new Intent(activity.getBaseContext(),
							WeddingCodeActivity.class));
					activity.finish();

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

}
