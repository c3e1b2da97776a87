package com.sugree.twitter;

/** Stand-in for the sugree Twitter dialog's error type. */
public class TwitterError extends RuntimeException {

	public TwitterError(String message) {
		super(message);
	}
}
