package com.sugree.twitter;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

/**
 * Stand-in for the sugree Twitter sign-in dialog; Twitter sign-in can't be had here. authorize
 * signs in the stand-in account whose tokens come from the system properties twitter.token and
 * twitter.secret, and hands them to the listener through the given handler.
 */
public class Twitter {

	private String accessToken;
	private String secretToken;

	public Twitter(int icon) {
	}

	public void authorize(Activity activity, Handler handler, String consumerKey, String consumerSecret,
			final DialogListener listener) {
		accessToken = System.getProperty("twitter.token", "standin-access-token");
		secretToken = System.getProperty("twitter.secret", "standin-secret-token");
		final Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		values.putString("secret_token", secretToken);
		handler.post(new Runnable() {
			public void run() {
				listener.onComplete(values);
			}
		});
	}

	public boolean isSessionValid() {
		return accessToken != null && secretToken != null;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getSecretToken() {
		return secretToken;
	}

	public void setSecretToken(String secretToken) {
		this.secretToken = secretToken;
	}

	public interface DialogListener {
		void onComplete(Bundle values);

		void onTwitterError(TwitterError e);

		void onError(DialogError e);

		void onCancel();
	}
}
