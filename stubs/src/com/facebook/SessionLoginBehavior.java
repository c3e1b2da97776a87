package com.facebook;

/** Stand-in for Facebook SDK 3's login behaviours; the stand-in signs in the same way for all. */
public enum SessionLoginBehavior {
	SSO_WITH_FALLBACK, SSO_ONLY, SUPPRESS_SSO
}
