/*
 * Holds the server base address and the relative endpoint paths that API requests append to it,
 * grouped into authentication, photo and info calls. Most paths sit under a photoshare/ segment,
 * but registering, logging in and joining a wedding are addressed directly under the base, so
 * changing the base affects every call.
 */
package com.calritia.photoshare.APIManager;

public class APIConfig {
	
	/**
	 * No path below has a leading slash, so each joins cleanly after this base, which ends in one.
	 * The system property photoshare.api.url points a run at another server.
	 */
	public static final String API_URL 					= System.getProperty("photoshare.api.url", "https://www.host.example/mobileapp/");
	
	// Authentification
	public static final String REGISTER_WEDDING 	= "registerWedding";
	/**
	 * Like register and join, login has no photoshare/ prefix, so its full address is the base
	 * followed by this name alone.
	 */
	public static final String LOGIN_WEDDING 		= "loginWedding";
	public static final String FORGOT_PASSWORD 		= "photoshare/forgotPassword";
	public static final String LOGOUT_WEDDING 		= "photoshare/weddingLogout";
	public static final String SET_PROFILE 			= "photoshare/setProfile";
	public static final String JOIN_WEDDING 		= "joinWedding";
	/**
	 * Unlike JOIN_WEDDING, joining an existing wedding goes through the photoshare/ segment.
	 */
	public static final String JOIN_EXISTING_WEDDING= "photoshare/joinExistingWedding";
	public static final String SET_PRIVATE_PROFILE	= "photoshare/setPrivateProfile";
	
	// Photos
	public static final String GET_PHOTOS 			= "photoshare/getPhotos";
	/**
	 * The constant's name and its path differ: lookup by id is served by the getPhotoInfo
	 * endpoint.
	 */
	public static final String GET_PHOTO_BY_ID 		= "photoshare/getPhotoInfo";
	public static final String GET_PHOTO_COMMENTS 	= "photoshare/getPhotoComments";
	public static final String ADD_PHOTO 			= "photoshare/postPhoto";
	public static final String POST_COMMENT 		= "photoshare/postComments";
	public static final String DELETE_PHOTO 		= "photoshare/deletePhoto";
	public static final String SET_LOVE 			= "photoshare/setLoveStatus";
	public static final String GET_LOVES 			= "photoshare/getLoves";
	public static final String MY_WEDDINGS 			= "photoshare/myWeddings";

	// Info
	public static final String GET_GUESTS_LIST 		= "photoshare/getGuestList";
	public static final String GET_PROFILE_BY_ID 	= "photoshare/getProfileByID";
	public static final String GET_TIMELINE 		= "photoshare/getTimeline";
	/**
	 * The newsfeed constant points at the getNotifications endpoint, not at a path named for the
	 * newsfeed.
	 */
	public static final String GET_NEWSFEED 		= "photoshare/getNotifications";
	public static final String GET_NOTIFICATION_NR 	= "photoshare/getNotificationNumber";
	

}
