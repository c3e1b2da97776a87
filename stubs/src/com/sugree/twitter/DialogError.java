package com.sugree.twitter;

/** Stand-in for the sugree Twitter dialog's error type. */
public class DialogError extends Throwable {

	public DialogError(String message) {
		super(message);
	}
}
