package com.facebook.widget;

import com.facebook.Request;

import java.net.MalformedURLException;
import java.net.URL;

/** Stand-in for Facebook SDK 3's ImageRequest: the stand-in account's picture, from its setting. */
public class ImageRequest {

	public static URL getProfilePictureUrl(String userId, int width, int height) throws MalformedURLException {
		return new URL(Request.account("picture"));
	}
}
