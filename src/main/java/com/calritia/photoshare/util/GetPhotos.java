/*
 * Loads a page of up to thirty photos into a PhotosAdapter, showing a ProgressBar rather than a
 * dialog. params[0] and params[1] are passed to APIManager.getPhotos, and params[1] is also kept
 * as photoid. A photoid of "0" marks the first page, for which the total photo count is stored as
 * well. Errors hide the bar and show a toast or dialog from doInBackground through runOnUiThread.
 */
package com.calritia.photoshare.util;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.AndroidException;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.calritia.photoshare.APIManager.APIManager;
import com.calritia.photoshare.adapter.PhotosAdapter;

import java.net.SocketTimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetPhotos extends AsyncTask<String, Void, Boolean> {

	private PhotosAdapter adapter;
	private Activity context;
	private JSONObject photosObject;
	private ProgressBar progressBar;
	private String photoid;

	public GetPhotos(Activity context, ProgressBar progress, PhotosAdapter adapter) {
		this.context = context;
		this.adapter = adapter;
		this.progressBar = progress;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressBar.setVisibility(View.VISIBLE);
	}

	@Override
	protected Boolean doInBackground(String... params) {
		// Saved before the request so onPostExecute can tell the first page ("0") from later ones.
		photoid = params[1];
		try {
			photosObject = APIManager.getPhotos(Utils.getToken(context.getBaseContext()),
					params[0], "30", params[1], "N", Utils.getWeddingID(context.getBaseContext()));
		} catch (SocketTimeoutException e1) {
			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Log.d("err", "TimeoutException");
					progressBar.setVisibility(View.GONE);
					Utils.showToast("Your internet connection is too slow. Try again",
							context.getBaseContext());
				}
			});
			return false;
		} catch (final AndroidException e1) {
			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressBar.setVisibility(View.GONE);
					Utils.errorDialog(context, e1.getMessage(), true, null);
				}
			});
			return false;
		} catch (final Throwable e1) {
			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressBar.setVisibility(View.GONE);
					Utils.errorDialog(context, "An error occured", true, null);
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
			progressBar.setVisibility(View.GONE);
			try {
				// get photos array
				JSONArray array = photosObject.getJSONArray("photos");
				// get last photoid
				int lastphotoid = array.getJSONObject(array.length() - 1)
						.getInt("photoid");
				adapter.setLastphotoid(lastphotoid);
				adapter.addPhotos(array);
				// The total photo count is stored only for the first page.
				if (photoid.equals("0")) {
					int totalphotos = photosObject.getInt("totalphotos");
					adapter.setTotalphotos(totalphotos);
				}
				adapter.notifyDataSetChanged();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}
}
