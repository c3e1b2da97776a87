package com.calritia.photoshare.util;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.calritia.photoshare.APIManager.APIManager;
import com.calritia.photoshare.activity.TimelineActivity;

/**
 * Fetches the number of new notifications of wedding params[0] and shows it on the timeline's
 * badge. A failure only leaves the badge as it is.
 */
public class GetNotificationNr extends AsyncTask<String, Void, Boolean> {

	private TimelineActivity timeline;
	private Activity activity;
	private int nr;

	public GetNotificationNr(TimelineActivity timeline) {
		this.timeline = timeline;
		this.activity = timeline.getActivity();
	}

	@Override
	protected Boolean doInBackground(String... params) {
		try {
			nr = APIManager.getNotificatonNumber(Utils.getToken(activity.getBaseContext()), params[0]);
		} catch (Throwable e) {
			Log.d("error", e.toString());
			return false;
		}
		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		if (result && timeline.getActivity() != null) {
			timeline.setNotificationNr(nr);
		}
	}
}
