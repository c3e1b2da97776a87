/*
 * Wraps the Facebook SDK's process-wide active Session. The constructor makes sure one exists.
 * authorize() replaces it with a fresh session and opens it for reading with a status callback.
 * The hosting Activity must forward onActivityResult so that login can finish. Most methods
 * re-read Session.getActiveSession() into the session field before using it, because the static
 * active session is the shared state. Once the session opens, onStateChanged fetches the user's
 * profile and saves it through Utils before notifying the listener. sharePicture uploads a bitmap
 * with a caption and first asks for publish permission if it is missing.
 */
package com.calritia.photoshare.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.android.Facebook;
import com.facebook.model.GraphUser;
import com.facebook.widget.ImageRequest;
import com.calritia.photoshare.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

public class FacebookHelper {

	/**
	 * Cached copy of the active session, overwritten from Session.getActiveSession() in most
	 * methods, so it may no longer be the session set in the constructor.
	 */
	private Session session;

	/**
	 * Read permissions requested at login; the email and relationship_status fields read in
	 * onStateChanged rely on them.
	 */
	private static final List<String> PERMISSIONS = Arrays.asList("user_relationships", "email");
	/**
	 * Requested separately by sharePicture through requestNewPublishPermissions, after a read-only
	 * login.
	 */
	private static final List<String> PERMISSIONS_PUBLISH = Arrays.asList("publish_actions");

	/**
	 * Reuses an already active session; otherwise builds one bound to the app id from resources
	 * and registers it as active, so later getActiveSession() calls return it.
	 */
	public FacebookHelper(Context context) {
		session = Session.getActiveSession();
		if (session == null) {
			session = new Session.Builder(context).setApplicationId(
					context.getResources().getString(R.string.app_id)).build();
			Session.setActiveSession(session);
		}
	}

	/**
	 * Relies on an active session existing, which the constructor sets up.
	 */
	public boolean isValidSession() {
		session = Session.getActiveSession();
		return session.isOpened();
	}

	/**
	 * Must be called from the hosting Activity's onActivityResult so the login dialog's result
	 * reaches the session, which then changes state and fires the callback set in authorize.
	 */
	public void onActivityResult(Activity currentActivity, int requestCode, int resultCode,
			Intent data) {
		session = Session.getActiveSession();
		if (session != null) {
			session.onActivityResult(currentActivity, requestCode, resultCode, data);
		}
	}

	/**
	 * Clearing the token information means the next authorize has to log in again; a session that
	 * is already closed is left as it is.
	 */
	public void logout() {
		session = Session.getActiveSession();
		if (!session.isClosed()) {
			session.closeAndClearTokenInformation();
		}
	}

	/**
	 * Always builds a new session rather than reusing the cached one. context must be an Activity
	 * because the OpenRequest is built from it.
	 */
	public void authorize(final Context context, final Facebook.DialogListener dialog) {
		session = new Session.Builder(context)
				.setApplicationId(context.getResources().getString(R.string.app_id)).build();
		Session.setActiveSession(session);

		Session.OpenRequest openRequest = new Session.OpenRequest((Activity) context);
		openRequest.setPermissions(PERMISSIONS);

		// Sends every state change of this session to onStateChanged, along with the caller's
		// listener and context.
		Session.StatusCallback statusCallback = new Session.StatusCallback() {

			@Override
			public void call(Session session, SessionState state, Exception exception) {
				onStateChanged(session, state, exception, dialog, context);
			}

		};
		openRequest.setCallback(statusCallback);
		openRequest.setDefaultAudience(SessionDefaultAudience.NONE);
		// SUPPRESS_SSO skips single sign-on through the Facebook app and uses the login dialog
		// instead.
		openRequest.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);
		// A freshly built session is neither opened nor closed, so openForRead runs here.
		if (!session.isOpened() && !session.isClosed()) {
			session.openForRead(openRequest);
		}

	}

	public void post(String url, Facebook.DialogListener dialog) {

	}

	/**
	 * True only when an active session exists and its granted permissions include publish_actions.
	 */
	private boolean hasPublishPermission() {
		session = Session.getActiveSession();
		return session != null && session.getPermissions().contains("publish_actions");
	}

	/**
	 * executeAndWait blocks the calling thread until the upload's response arrives. context must
	 * be an Activity whenever publish permission is missing.
	 */
	public void sharePicture(Context context, Bitmap bi, String statusMessage)
			throws FileNotFoundException, MalformedURLException, IOException {

		session = Session.getActiveSession();

		// The permission request is launched without waiting for its result, and the upload below
		// is built and run straight after it.
		if (!hasPublishPermission()) {
			// Request publish permission

			session.requestNewPublishPermissions(new Session.NewPermissionsRequest((Activity) context,
					PERMISSIONS_PUBLISH));
			Session.setActiveSession(session);
		}

		Request request = Request.newUploadPhotoRequest(Session.getActiveSession(), bi,
				new Request.Callback() {

					@Override
					public void onCompleted(Response response) {
						Log.i("upload", response.toString());
					}
				});
		// Adds the status message as the "caption" parameter of the upload request's bundle and
		// puts the bundle back before executing.
		Bundle bundle = request.getParameters();
		bundle.putString("caption", statusMessage);
		request.setParameters(bundle);
		request.executeAndWait();

	}

	/**
	 * Runs on every state change of the session opened in authorize. On CLOSED_LOGIN_FAILED it
	 * clears that session and installs a fresh, unopened one as active, so later calls still find
	 * a session object.
	 */
	public void onStateChanged(Session session, SessionState state, Exception exception,
			final Facebook.DialogListener dialogListener, final Context context) {
		if (session != null) {
			Log.d("<<callback", "" + session.toString());
			Log.d("<<state", state.toString());
			if (state == SessionState.CLOSED_LOGIN_FAILED) {
				Log.d("cancel", "login cancelled");
				session.closeAndClearTokenInformation();
				session = new Session.Builder(context).setApplicationId(
						context.getResources().getString(R.string.app_id)).build();
				Session.setActiveSession(session);
			}

			// The replacement session built after a failed login is not opened, so it skips this
			// branch. OPENED_TOKEN_UPDATED is excluded so that a token change does not fetch and
			// save the profile or call the listener again.
			if (session.isOpened() && (state != SessionState.OPENED_TOKEN_UPDATED)) {

				Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {

					@Override
					public void onCompleted(GraphUser user, Response response) {
						// Each save stands alone: a failure building the picture URL or hashing
						// the id is printed, and the remaining fields are still stored.
						if (user != null) {
							Utils.saveFullName(context, user.getName());
							try {
								Utils.saveFacebookPicture(
										context,
										ImageRequest
												.getProfilePictureUrl(user.getId(), 80, 80)
												.toString());
							} catch (MalformedURLException e1) {
								e1.printStackTrace();
							}
							try {
								// The Facebook user id is stored only as the digest returned by
								// Utils.SHA1.
								Utils.saveFacebookID(context, Utils.SHA1(user.getId()));
							} catch (NoSuchAlgorithmException e) {
								e.printStackTrace();
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							// Email and relationship status are saved only when the user object
							// carries them.
							if (user.getProperty("email") != null) {
								Utils.saveEmail(context, user.getProperty("email").toString());
							}
							if (user.getProperty("relationship_status") != null) {
								Utils.saveRelationshipStatus(context, user
										.getProperty("relationship_status").toString());
							}
							// The listener receives an empty Bundle after the profile is saved;
							// anything it throws is caught and printed so it does not escape the
							// request callback.
							try {
								if (dialogListener != null) {
									dialogListener.onComplete(new Bundle());
								}
							} catch (Throwable e) {
								e.printStackTrace();
							}

						}
					}
				});
				// Asynchronous, so the saving above happens later, inside the request's callback.
				request.executeAsync();

			}
		}

		// The exception is only logged; the state handling above has already run.
		if (exception != null) {
			Log.d("<<exception", exception.getMessage());
		}
	}
}
