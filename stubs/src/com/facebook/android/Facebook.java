package com.facebook.android;

import android.os.Bundle;

/** Stand-in for the old Facebook SDK class whose dialog listener the app still uses. */
public class Facebook {

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}
}
