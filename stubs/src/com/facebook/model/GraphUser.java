package com.facebook.model;

/** Stand-in for Facebook SDK 3's user graph object: the members the app reads. */
public interface GraphUser {
	String getId();

	String getName();

	Object getProperty(String propertyName);
}
