/*
 * Loads a user profile for the id in params[0] and passes it to EditProfileActivity or
 * ProfileActivity, as chosen by isEdit, so the activity given must be of the matching type. The
 * background step reads name, description and photo count. It reads the photo URL array only when
 * the count is not "0", and downloads the profile picture at 80x80 when a URL is present. A
 * progress dialog covers the load, and each failure branch dismisses it and shows a message from
 * the background thread.
 */
package com.calritia.photoshare.util;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.util.AndroidException;
import android.util.Log;

import com.calritia.photoshare.APIManager.APIManager;
import com.calritia.photoshare.R;
import com.calritia.photoshare.activity.EditProfileActivity;
import com.calritia.photoshare.activity.ProfileActivity;

import java.net.SocketTimeoutException;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetProfileByIDTask extends AsyncTask<String, Void, Boolean> {

	private Activity activity;
	private Dialog progressDialog;
	private JSONObject response;
	/**
	 * Kept as the server's string and passed to ProfileActivity unchanged.
	 */
	private String numberPhotos;
	private JSONArray array;
	private String description;
	private String name;
	private Bitmap image;
	private boolean isEdit;

	public GetProfileByIDTask(Activity activity, boolean isEdit) {
		this.activity = activity;
		this.isEdit = isEdit;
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
			response = APIManager.getProfileById(Utils.getToken(activity.getBaseContext()),
					Utils.getWeddingID(activity.getBaseContext()), params[0]);
			name = response.getString("username");
			description = response.getString("description");
			numberPhotos = response.getString("totalphotos");
			String url = response.getString("userprofilephoto");
			// A count of "0" uses an empty array instead of reading photourl, so ProfileActivity
			// gets a non-null array on success.
			if (!numberPhotos.equals("0")) {
				array = response.getJSONArray("photourl");
			} else {
				array = new JSONArray();
			}
			// Reset so that an empty URL leaves image null, which is what the activities receive
			// when there is no picture.
			image = null;
			if (!url.equals("")) {
				image = BitmapUtil.getBitmap(url, 80, 80);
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
					progressDialog.dismiss();
					Utils.errorDialog(activity, "An error occured", true, null);
				}
			});
			return false;

		}
		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		if (result) {
			// The casts require the activity to be EditProfileActivity when isEdit is true and
			// ProfileActivity otherwise.
			if (isEdit) {
				((EditProfileActivity) activity).setFields(name, description, image);
			} else {
				((ProfileActivity) activity).setFields(name, description, numberPhotos, array,
						image);
			}
			// Dismissed after the fields are set, and only if the dialog is still showing.
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
	}

}
