package com.facebook;

/** Stand-in for Facebook SDK 3's default audience of posts. */
public enum SessionDefaultAudience {
	NONE, ONLY_ME, FRIENDS, EVERYONE
}
