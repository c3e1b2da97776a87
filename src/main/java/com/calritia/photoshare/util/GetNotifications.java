/*
 * Fetches a page of up to ten notifications starting from the cursor in params[0] and appends them
 * to a NotificationsAdapter, with a progress dialog shown while loading. The adapter holds the
 * paging state: the id of the last appended notification becomes the next cursor, and the total
 * count is recorded only on the adapter's first call. Failures are reported on the UI thread from
 * inside doInBackground and return false, so onPostExecute then does nothing.
 */
package com.calritia.photoshare.util;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.util.AndroidException;
import android.util.Log;

import com.calritia.photoshare.APIManager.APIManager;
import com.calritia.photoshare.R;
import com.calritia.photoshare.adapter.NotificationsAdapter;

import java.net.SocketTimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetNotifications extends AsyncTask<String, Void, Boolean> {

	private Dialog progressDialog;
	private Activity mContext;
	private NotificationsAdapter adapter;
	private JSONObject response;

	public GetNotifications(Activity context, NotificationsAdapter adapter) {
		this.mContext = context;
		this.adapter = adapter;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		this.progressDialog = new Dialog(mContext, R.style.FullHeightDialog);
		progressDialog.setCancelable(false);
		progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		progressDialog.setContentView(R.layout.progress_bar);
		progressDialog.show();
	}

	@Override
	protected Boolean doInBackground(String... params) {
		try {
			// "10" is the page size and params[0] the cursor as text.
			response = APIManager.getNeewsfeed(Utils.getToken(mContext.getBaseContext()), "10",
					params[0], "N", Utils.getWeddingID(mContext.getBaseContext()));
		} catch (SocketTimeoutException e1) {
			mContext.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Log.d("err", "TimeoutException");
					progressDialog.dismiss();
					Utils.showToast("Your internet connection is too slow. Try again",
							mContext.getBaseContext());
				}
			});
			return false;
		} catch (final AndroidException e1) {
			mContext.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressDialog.dismiss();
					Utils.errorDialog(mContext, e1.getMessage(), true, null);
				}
			});
			return false;
		} catch (final Throwable e1) {
			mContext.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Log.d("error", e1.toString());
					progressDialog.dismiss();
					Utils.errorDialog(mContext, "An error occured", true, null);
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
			this.progressDialog.dismiss();
			try {
				// The last element's notificationid becomes the cursor; for a page with ids 50
				// down to 41 it stores 41. An empty array makes getJSONObject(-1) throw
				// JSONException, caught below, so nothing is added and the adapter is not
				// notified.
				JSONArray array = response.getJSONArray("notifications");
				int lastnotificationid = array.getJSONObject(array.length() - 1).getInt(
						"notificationid");
				adapter.addNotifications(array);
				adapter.setLastnotificationid(lastnotificationid);
				// The total is read only on the adapter's first call, and the flag is cleared
				// afterwards so later pages skip it.
				if (adapter.isFirstCall()) {
					int totalnotifications = response.getInt("totalnotifications");
					adapter.setTotalnotifications(totalnotifications);
				}
				adapter.setFirstCall(false);
				adapter.notifyDataSetChanged();
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}
}
