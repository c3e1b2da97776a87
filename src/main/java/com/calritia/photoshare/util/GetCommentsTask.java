/*
 * Loads one page of up to ten comments for a photo on a background thread and hands it to a
 * CommentsAdapter, with a non-cancelable progress dialog shown meanwhile. The cursor is the last
 * comment id passed in, and the server's reply supplies the next cursor and the total count. On
 * the first load the adapter is filled and attached to the list; later loads append and notify.
 * Failures dismiss the dialog from the background thread through runOnUiThread and show a toast or
 * error dialog, while success dismisses it in onPostExecute.
 */
package com.calritia.photoshare.util;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.util.AndroidException;
import android.util.Log;
import android.widget.ListView;

import com.calritia.photoshare.APIManager.APIManager;
import com.calritia.photoshare.R;
import com.calritia.photoshare.adapter.CommentsAdapter;

import java.net.SocketTimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetCommentsTask extends AsyncTask<Void, Void, Boolean> {

	private Dialog progressDialog;
	private Activity activity;
	private JSONArray comments;
	private JSONObject result;
	private String photoid;
	private ListView commentsList;
	private boolean isFirstComments;
	private CommentsAdapter adapter;
	/**
	 * Text form of the paging cursor, replaced with the server's value after the request and
	 * parsed back to int in onPostExecute.
	 */
	private String lastcommentid;
	private int totalComments;

	/**
	 * isFirstComments chooses between replacing the adapter's data and appending to it.
	 */
	public GetCommentsTask(final Activity activity, String photoid, ListView commentsList,
			boolean isFirstComments, CommentsAdapter adapter, int lastcommentid) {
		super();
		this.activity = activity;
		this.photoid = photoid;
		this.commentsList = commentsList;
		this.isFirstComments = isFirstComments;
		this.adapter = adapter;
		this.lastcommentid = Integer.toString(lastcommentid);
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
	protected Boolean doInBackground(Void... params) {
		try {
			// "10" is the page size, and lastcommentid is the cursor sent to the server.
			result = APIManager.getPhotoComments(Utils.getToken(activity.getBaseContext()),
					photoid, "10", lastcommentid, Utils.getWeddingID(activity.getBaseContext()));
			// Fields are read in order, so if a later field is missing, the values assigned before
			// it are kept.
			lastcommentid = result.getString("lastcommentid");
			totalComments = result.getInt("totalcomments");
			comments = result.getJSONArray("comments");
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
		} catch (JSONException e1) {
			if (comments == null) {
				comments = new JSONArray();
			}
			return true;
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
					Utils.errorDialog(activity, e1.getMessage(), true, null);
				}
			});
			return false;
		}
		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		// On false, the failure handlers have already dismissed the dialog and shown a message, so
		// nothing more happens.
		if (result) {
			progressDialog.dismiss();
			// The first load sets the data, total and cursor and then attaches the adapter, which
			// makes the list render. Later loads only append and update the cursor.
			if (isFirstComments) {
				adapter.setComments(comments);
				adapter.setTotalcomments(totalComments);
				adapter.setLastcommentid(Integer.parseInt(lastcommentid));
				commentsList.setAdapter(adapter);
			} else {
				adapter.addComments(comments);
				adapter.setLastcommentid(Integer.parseInt(lastcommentid));
				adapter.notifyDataSetChanged();
			}
		}
	}

}
