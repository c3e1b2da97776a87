package com.facebook;

/** Stand-in for Facebook SDK 3's session states (Facebook sign-in can't be had here). */
public enum SessionState {
	CREATED, OPENING, OPENED, OPENED_TOKEN_UPDATED, CLOSED_LOGIN_FAILED, CLOSED
}
