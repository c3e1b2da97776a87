package com.facebook;

/**
 * Stand-in for Facebook SDK 3's Response. For a photo upload it keeps what was posted, the
 * picture's size and the caption, which its text shows.
 */
public class Response {

	private final String result;

	Response(String result) {
		this.result = result;
	}

	@Override
	public String toString() {
		return "{Response: " + result + "}";
	}
}
