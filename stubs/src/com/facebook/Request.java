/*
 * Unlike Facebook SDK 3, which sends each request over the network to the Graph API, these
 * requests never leave the device: executeAndWait builds the Response text locally, and
 * executeAsync runs that work on the main thread rather than in the background.
 */
package com.facebook;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.io.File;

/**
 * Stand-in for Facebook SDK 3's Request; Facebook can't be had here. "me" answers the stand-in
 * account, whose id, name, email, relationship status and picture URL come from the system
 * properties facebook.id, facebook.name, facebook.email, facebook.relationship and
 * facebook.picture. A photo upload is kept in its Response.
 */
public class Request {

	private final Session session;
	private final Callback callback;
	private final GraphUserCallback userCallback;
	private Bundle parameters = new Bundle();

	private Request(Session session, Callback callback, GraphUserCallback userCallback) {
		this.session = session;
		this.callback = callback;
		this.userCallback = userCallback;
	}

	public static String account(String key) {
		String picture = "file:" + new File("stubs/facebook-picture.jpg").getAbsolutePath();
		String[] defaults = { "id", "100001", "name", "Sam Guest", "email", "sam.guest@example.com",
				"relationship", "Married", "picture", picture };
		for (int i = 0; i < defaults.length; i += 2) {
			if (defaults[i].equals(key)) {
				return System.getProperty("facebook." + key, defaults[i + 1]);
			}
		}
		return null;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, null, callback);
	}

	public static Request newUploadPhotoRequest(Session session, Bitmap image, Callback callback) {
		Request request = new Request(session, callback, null);
		request.parameters.putParcelable("picture", image);
		return request;
	}

	public Bundle getParameters() {
		return parameters;
	}

	public void setParameters(Bundle parameters) {
		this.parameters = parameters;
	}

	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				executeAndWait();
			}
		});
	}

	public Response executeAndWait() {
		boolean open = session != null && session.isOpened();
		if (userCallback != null) {
			Response response = new Response(open ? "me " + account("id") : "error: session not open");
			userCallback.onCompleted(open ? new StandInUser() : null, response);
			return response;
		}
		Bitmap picture = parameters.getParcelable("picture");
		Response response;
		if (!open || !session.getPermissions().contains("publish_actions")) {
			response = new Response("error: publish_actions not granted");
		} else {
			response = new Response("photo " + picture.getWidth() + "x" + picture.getHeight()
					+ " posted by " + account("name") + " with caption \"" + parameters.getString("caption") + "\"");
		}
		if (callback != null) {
			callback.onCompleted(response);
		}
		return response;
	}

	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private static class StandInUser implements GraphUser {
		public String getId() {
			return account("id");
		}

		public String getName() {
			return account("name");
		}

		public Object getProperty(String propertyName) {
			return account("relationship_status".equals(propertyName) ? "relationship" : propertyName);
		}
	}
}
