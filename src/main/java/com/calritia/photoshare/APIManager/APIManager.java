/*
 * Wraps a set of remote JSON endpoints in static methods. Each method fills an alternating
 * key/value array, and postData turns it into one JSON object sent as the form field "data" by
 * HTTP POST to APIConfig.API_URL plus an endpoint path. The reply is parsed as JSON. When its
 * success field is 1, the method returns the response payload, the whole reply, its message or
 * nothing. Any other value becomes an AndroidException carrying the server's message. joinWedding,
 * joinExistingWedding and getTimeline also store parts of the reply through Utils with the given
 * Context, and every call blocks until the reply arrives or the request fails.
 */
package com.calritia.photoshare.APIManager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AndroidException;
import android.util.Log;

import com.calritia.photoshare.model.TimelineDetails;
import com.calritia.photoshare.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Silences the lint warning for the new Integer(...) timeout values passed to the client
 * parameters in postData.
 */
@SuppressLint("UseValueOf")
public class APIManager {
	
	/**
	 * Sends one request and returns the raw reply body. data holds keys at even indexes and their
	 * values at the following odd indexes, so its length must be even: an odd length makes
	 * data[i+1] throw ArrayIndexOutOfBoundsException on the last key. Every value is sent as a
	 * JSON string, so a null value becomes the text "null" in quotes rather than JSON null.
	 */
	private static String postData(String[] data, String url) throws Throwable {

	    // Create a new HttpClient and Post Header
		HttpParams httpParameters = new BasicHttpParams();
		HttpProtocolParams.setContentCharset(httpParameters, HTTP.UTF_8);
		HttpProtocolParams.setHttpElementCharset(httpParameters, HTTP.UTF_8);
		
	    DefaultHttpClient httpclient = new DefaultHttpClient();
	    
	    HttpPost httppost = new HttpPost(url);
	    // Apache HttpClient layers request parameters over client parameters, so this 10-second
	    // read timeout takes precedence over the 12-second value set on the client below.
	    httppost.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, new Integer(10*1000));
	    
	    // BasicResponseHandler returns the body as a string for status codes below 300 and throws
	    // HttpResponseException otherwise, so HTTP errors reach callers as exceptions, never as a
	    // reply to parse.
	    ResponseHandler<String> responseHandler=new BasicResponseHandler();
	    httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);

	    httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, new Integer(12*1000));
	    httpclient.getParams().setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, HTTP.UTF_8);
	    httpParameters.setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
	    
	    // Add your data
	    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(data.length / 2 + 1);
	    // Builds the JSON text by hand, appending a comma after each pair, for example
	    // {"name":"Ann","apptype":"M", before the trailing comma is trimmed.
	    String jsonDate = "{";
	    for (int i=0; i<data.length; i+=2) {
	    	jsonDate += JSONObject.quote(data[i]) + ":" + JSONObject.quote(String.valueOf(data[i+1])) + ",";
	    }
	    // Drops the last trailing comma. With an empty data array it drops the opening brace
	    // instead, leaving "}", which the JSONObject constructor rejects with a JSONException.
	    jsonDate = jsonDate.substring(0, jsonDate.length()-1);
	    jsonDate += "}";
	    
	    // Parsing the hand-built text and writing it back out through toString yields the compact
	    // JSON string that becomes the single form value.
	    JSONObject jsonObj = new JSONObject(jsonDate);
	    
	    // The server receives exactly one form field, "data", whose value is the whole JSON
	    // object, URL-encoded as UTF-8 by the entity below.
	    nameValuePairs.add(new BasicNameValuePair("data", jsonObj.toString()));

	    // Execute HTTP Post Request
	    UrlEncodedFormEntity query = new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8);
	    httppost.setEntity(query);

        // Runs synchronously on the calling thread; network failures and timeouts propagate as
        // exceptions through the throws Throwable clause.
        String responseBody = httpclient.execute(httppost, responseHandler);
        
        return responseBody;
	}
	
	/**
	 * Joins by wedding code and records the returned wedding's id, names and formatted date
	 * through Utils. The request marks the client with apptype "M" and devicetype "A".
	 */
	public static void joinWedding(Context c, String name, String weddingCode, String deviceid, String deviceToken) throws Throwable {
		String [] data = {
				"name", name,
				"weddingcode", weddingCode,
				"apptype", "M",
				"token", deviceToken,
				"deviceid", deviceid,
				"devicetype", "A"
		};
		
		JSONObject json = new JSONObject(APIManager.postData(data, APIConfig.API_URL + APIConfig.JOIN_WEDDING));
		Log.d("response", " " + json.toString());
		
		// A reply without an integer success field makes getInt throw JSONException rather than
		// reach the else branch.
		if (json.getInt("success") == 1) {
			JSONObject response = json.getJSONObject("response");
			String groomname = response.getString("groomname");
			String bridename = response.getString("bridename");
			String weddingid = response.getString("weddingid");
			long weddingdate = response.getLong("weddingdate");
			// weddingdate is read as a long and turned into display text by Utils.getDateString
			// before it is stored.
			String date =  Utils.getDateString(weddingdate);
			
			
			// All four values are read before any is saved, so a reply missing one of them throws
			// without storing partial wedding details.
			Utils.saveWeddingID(c, weddingid);
			Utils.saveBrideName(c, bridename);
			Utils.saveGroomName(c, groomname);
			Utils.saveWeddingDate(c, date);
			
		} else {
			throw new AndroidException(json.getString("message"));
		}
	}
	
	/**
	 * Returns the count in response.nrofnotifications; a missing field throws JSONException.
	 */
	public static int getNotificatonNumber(String token, String weddingid) throws Throwable {
		String [] data = {
				"token", token,
				"apptype", "M",
				"weddingid", weddingid
		};
		
		JSONObject json = new JSONObject(APIManager.postData(data, APIConfig.API_URL + APIConfig.GET_NOTIFICATION_NR));
		Log.d("response", " " + json.toString());
		
		if (json.getInt("success") == 1) {
			JSONObject response = json.getJSONObject("response");
			int nrOfnotifications = response.getInt("nrofnotifications");
			return nrOfnotifications;
			
		} else {
			throw new AndroidException(json.getString("message"));
		}
	}
	
	/**
	 * Sends only the token, with no apptype, and treats success as the sole outcome of interest.
	 */
	public static void logoutWedding(String token) throws Throwable {
		String [] data = {
				"token", token,
		};
		
		JSONObject json = new JSONObject(APIManager.postData(data, APIConfig.API_URL + APIConfig.LOGOUT_WEDDING));
		Log.d("response", " " + json.toString());
		
		if (json.getInt("success") == 1) {
			
		} else {
			throw new AndroidException(json.getString("message"));
		}
	}
	
	/**
	 * Requests a page of photos after requestedID in order "N". The returned TimelineDetails holds
	 * the last photo id, the photo count and the raw photos array.
	 */
	public static TimelineDetails getTimeline(Context c, String token, String weddingid, String requestedID, String nrOfPhotos) throws Throwable {
		String [] data = {
				"token", token,
				"apptype", "M",
				"lastphotoid", requestedID,
				"numberofphotos", nrOfPhotos,
				"weddingid", weddingid,
				"photosorder", "N"
				
		};
		
		JSONObject json = new JSONObject(APIManager.postData(data, APIConfig.API_URL + APIConfig.GET_TIMELINE));
		Log.d("response", " " + json.toString());
		
		if (json.getInt("success") == 1) {
			JSONObject response = json.getJSONObject("response");
			// The raw response is stored before its fields are read, so it is saved even when one
			// of the reads below then throws.
			Utils.saveTimeline(c, response.toString());
			int lastPhotoId = response.getInt("lastphotoid");
			int nrOfRows = response.getInt("nrofphotos");
			JSONArray photos = response.getJSONArray("photos");
			TimelineDetails td = new TimelineDetails(lastPhotoId, nrOfRows, photos);
			return td;
			
		} else {
			throw new AndroidException(json.getString("message"));
		}
	}
	
	/**
	 * The request value is sent under the key "love" for the given photo. The reply body is
	 * discarded once success is confirmed.
	 */
	public static void changeLove(String token, String photoId, String request, String weddingid) throws Throwable {
		String [] data = {
				"token", token,
				"love", request,
				"apptype", "M",
				"photoid", photoId,
				"weddingid", weddingid
		};
		
		JSONObject json = new JSONObject(APIManager.postData(data, APIConfig.API_URL + APIConfig.SET_LOVE));
		Log.d("response", " " + json.toString());
		
		if (json.getInt("success") == 1) {
			
			
		} else {
			throw new AndroidException(json.getString("message"));
		}
	}
	
	/**
	 * Pages comments with the caller's running total and last retrieved comment id, always in
	 * order "O", and returns the response object unparsed.
	 */
	public static JSONObject getPhotoComments(String token, String photoId, String totalCommentsCount, String commentsRetrieveLastId, String weddingid) throws Throwable {
		String [] data = {
				"token", token,
				"totalcommentscount", totalCommentsCount,
				"apptype", "M",
				"photoid", photoId,
				"commentsretrievelastid", commentsRetrieveLastId,
				"commentsorder", "O",
				"weddingid", weddingid
		};
		
		JSONObject json = new JSONObject(APIManager.postData(data, APIConfig.API_URL + APIConfig.GET_PHOTO_COMMENTS));
		Log.d("response", " " + json.toString());
		
		if (json.getInt("success") == 1) {
			return json.getJSONObject("response");
			
		} else {
			throw new AndroidException(json.getString("message"));
		}
	}
	
	/**
	 * Posts the comment text for a photo; nothing from the reply is kept.
	 */
	public static void postComments(String token, String photoId, String comment, String weddingid) throws Throwable {
		String [] data = {
				"token", token,
				"comment", comment,
				"apptype", "M",
				"photoid", photoId,
				"weddingid", weddingid
		};
		
		JSONObject json = new JSONObject(APIManager.postData(data, APIConfig.API_URL + APIConfig.POST_COMMENT));
		Log.d("response", " " + json.toString());
		
		if (json.getInt("success") == 1) {

		} else {
			throw new AndroidException(json.getString("message"));
		}
	}
	
	/**
	 * Pages notifications by total count and last retrieved id in the caller's chosen order, and
	 * returns the response object for the caller to read.
	 */
	public static JSONObject getNeewsfeed(String token, String totalNotifsCount, String notifsRetrieveLastId, String notifsOrder, String weddingid) throws Throwable {
		String [] data = {
				"token", token,
				"totalnotificationscount", totalNotifsCount,
				"apptype", "M",
				"notificationsretrievelastid", notifsRetrieveLastId,
				"notificationsorder", notifsOrder,
				"weddingid", weddingid
		};
		
		JSONObject json = new JSONObject(APIManager.postData(data, APIConfig.API_URL + APIConfig.GET_NEWSFEED));
		Log.d("response", " " + json.toString());
		
		if (json.getInt("success") == 1) {
			return json.getJSONObject("response");
			
		} else {
			throw new AndroidException(json.getString("message"));
		}
	}
	

	/**
	 * Removes a photo by id within a wedding; only success or the server message matters.
	 */
	public static void deletePhoto(String token, String photoId, String weddingid) throws Throwable {
		String [] data = {
				"token", token,
				"photoid", photoId,
				"apptype", "M",
				"weddingid", weddingid,
		};
		
		JSONObject json = new JSONObject(APIManager.postData(data, APIConfig.API_URL + APIConfig.DELETE_PHOTO));
		Log.d("response", " " + json.toString());
		
		if (json.getInt("success") == 1) {
			
		} else {
			throw new AndroidException(json.getString("message"));
		}
	}
	
	/**
	 * The myPhotos flag, paging counters and order are passed through as given, and the paging id
	 * key is sent spelled exactly as "photossretrievelastid".
	 */
	public static JSONObject getPhotos(String token, String myPhotos, String totalPhotoscount, String photossretrievelastid, String photosOrder, String weddingid) throws Throwable {
		String [] data = {
				"token", token,
				"myphotos", myPhotos,
				"apptype", "M",
				"totalphotoscount", totalPhotoscount,
				"photossretrievelastid", photossretrievelastid,
				"photosorder", photosOrder,
				"weddingid", weddingid
		};
		
		JSONObject json = new JSONObject(APIManager.postData(data, APIConfig.API_URL + APIConfig.GET_PHOTOS));
		Log.d("response", " " + json.toString());
		
		if (json.getInt("success") == 1) {
			
			return json.getJSONObject("response");
			
		} else {
			throw new AndroidException(json.getString("message"));
		}
	}
	
	/**
	 * numbercomments carries nrOfComments, the number of comments asked for with the photo. The
	 * response object is returned as is.
	 */
	public static JSONObject getPhotoByID(String token, String photoId, String nrOfComments, String weddingid) throws Throwable {
		String [] data = {
				"token", token,
				"photoid", photoId,
				"apptype", "M",
				"numbercomments", nrOfComments,
				"weddingid", weddingid,
		};
		
		JSONObject json = new JSONObject(APIManager.postData(data, APIConfig.API_URL + APIConfig.GET_PHOTO_BY_ID));
		Log.d("response", " " + json.toString());
		
		if (json.getInt("success") == 1) {
			
			return json.getJSONObject("response");
			
		} else {
			throw new AndroidException(json.getString("message"));
		}
	}
	
	/**
	 * Sends no apptype. The reply payload is not returned, so this only reports failure through
	 * the exception.
	 */
	public static void getLoves(String token, String photoId, String nrOfLoves, String weddingid) throws Throwable {
		String [] data = {
				"token", token,
				"photoid", photoId,
				"numberloves", nrOfLoves,
				"weddingid", weddingid,
		};
		
		JSONObject json = new JSONObject(APIManager.postData(data, APIConfig.API_URL + APIConfig.GET_LOVES));
		Log.d("response", " " + json.toString());
		
		if (json.getInt("success") == 1) {
			
			
		} else {
			throw new AndroidException(json.getString("message"));
		}
	}
	
	/**
	 * The password is always hashed with Utils.SHA1 before sending. Unlike most methods here, it
	 * returns the whole reply rather than its response field.
	 */
	public static JSONObject registerWedding(String email, String password, String deviceid) throws Throwable {
		String [] data = {
				"email", email,
				"password", Utils.SHA1(password),
				"apptype", "M",
				"deviceid", deviceid,
				"devicetype", "A",
		};
		
		JSONObject json = new JSONObject(APIManager.postData(data, APIConfig.API_URL + APIConfig.REGISTER_WEDDING));
		Log.d("response", " " + json.toString());
		
		if (json.getInt("success") == 1) {
			return json;
			
		} else {
			throw new AndroidException(json.getString("message"));
		}
	}
	
	/**
	 * Returns the full reply so the caller can read whatever login data it carries.
	 */
	public static JSONObject loginWedding(String email, String password, String loginType, String relationshipStatus, String deviceid) throws Throwable {
		// For loginType "1" the password is sent as its SHA-1 hash
		
		String [] data = {
				"email", email,
				"password", (loginType.equals("1")) ? Utils.SHA1(password) : password,
				"logintype", loginType,
				"apptype", "M",
				"deviceid", deviceid,
				"devicetype", "A",
				"relationshipstatus", relationshipStatus
		};
		
		JSONObject json = new JSONObject(APIManager.postData(data, APIConfig.API_URL + APIConfig.LOGIN_WEDDING));
		Log.d("response", " " + json.toString());
		
		if (json.getInt("success") == 1) {
			return json;
			
		} else {
			throw new AndroidException(json.getString("message"));
		}
	}

	/**
	 * On success the server's message is returned to the caller, while on failure the same field
	 * becomes the exception text.
	 */
	public static String forgotPassword(String email) throws Throwable {
		String [] data = {
				"email", email,
				"apptype", "M",
		};
		
		JSONObject json = new JSONObject(APIManager.postData(data, APIConfig.API_URL + APIConfig.FORGOT_PASSWORD));
		Log.d("response", " " + json.toString());
		
		if (json.getInt("success") == 1) {
			return json.getString("message");
			
		} else {
			throw new AndroidException(json.getString("message"));
		}
	}
	
	/**
	 * Here response is a JSON array rather than an object, so getJSONArray is required and
	 * getJSONObject would throw.
	 */
	public static JSONArray myWeddings(String token) throws Throwable {
		String [] data = {
				"token", token,
				"apptype", "M",
		};
		
		JSONObject json = new JSONObject(APIManager.postData(data, APIConfig.API_URL + APIConfig.MY_WEDDINGS));
		Log.d("response", " " + json.toString());
		
		if (json.getInt("success") == 1) {
			JSONArray jArray = json.getJSONArray("response");
			return jArray;
			
		} else {
			throw new AndroidException(json.getString("message"));
		}
	}
	
	/**
	 * Mirrors joinWedding but identifies the wedding by id and token instead of a code, then
	 * stores the same four values.
	 */
	public static void joinExistingWedding(Context c, String token, String weddingid, String deviceid) throws Throwable {
		String [] data = {
				"token", token,
				"apptype", "M",
				"weddingid", weddingid,
				"deviceid", deviceid,
				"devicetype", "A"
		};
		
		JSONObject json = new JSONObject(APIManager.postData(data, APIConfig.API_URL + APIConfig.JOIN_EXISTING_WEDDING));
		Log.d("response", " " + json.toString());
		
		// As in joinWedding, every field is read before the first save, so a missing field leaves
		// stored values untouched.
		if (json.getInt("success") == 1) {
			JSONObject response = json.getJSONObject("response");
			String groomname = response.getString("groomname");
			String bridename = response.getString("bridename");
			String id = response.getString("weddingid");
			long weddingdate = response.getLong("weddingdate");
			String date =  Utils.getDateString(weddingdate);
			
			Utils.saveWeddingID(c, id);
			Utils.saveGroomName(c, groomname);
			Utils.saveBrideName(c, bridename);
			Utils.saveWeddingDate(c, date);
			
		} else {
			throw new AndroidException(json.getString("message"));
		}
	}
	
	/**
	 * Fetches one user's profile within a wedding; no apptype is sent.
	 */
	public static JSONObject getProfileById(String token, String weddingid, String userid) throws Throwable {
		String [] data = {
				"token", token,
				"weddingid", weddingid,
				"userid", userid,
		};
		
		JSONObject json = new JSONObject(APIManager.postData(data, APIConfig.API_URL + APIConfig.GET_PROFILE_BY_ID));
		Log.d("response", " " + json.toString());
		
		if (json.getInt("success") == 1) {
			JSONObject response = json.getJSONObject("response");
			return response;
			
		} else {
			throw new AndroidException(json.getString("message"));
		}
	}
	
	/**
	 * userphotodata travels as a JSON string inside the single form field like every other value.
	 */
	public static void setProfile(String token, String weddingid, String username, String description, String userphotodata) throws Throwable {
		String [] data = {
				"token", token,
				"weddingid", weddingid,
				"username", username,
				"description", description,
				"userphotodata", userphotodata,
		};
		
		JSONObject json = new JSONObject(APIManager.postData(data, APIConfig.API_URL + APIConfig.SET_PROFILE));
		Log.d("response", " " + json.toString());
		
		if (json.getInt("success") == 1) {
			
		} else {
			throw new AndroidException(json.getString("message"));
		}
	}
	
	/**
	 * The privateProfile argument is sent under the key "privateid".
	 */
	public static void setPrivateProfile(String token, String weddingid, String privateProfile) throws Throwable {
		String [] data = {
				"token", token,
				"weddingid", weddingid,
				"privateid", privateProfile,
		};
		
		JSONObject json = new JSONObject(APIManager.postData(data, APIConfig.API_URL + APIConfig.SET_PRIVATE_PROFILE));
		Log.d("response", " " + json.toString());
		
		if (json.getInt("success") == 1) {
			
		} else {
			throw new AndroidException(json.getString("message"));
		}
	}

	/**
	 * Returns the response object listing guests for the given wedding.
	 */
	public static JSONObject getGuestsList(String token, String weddingid) throws Throwable {
		String [] data = {
				"token", token,
				"weddingid", weddingid,
				"apptype", "M"
		};
		
		JSONObject json = new JSONObject(APIManager.postData(data, APIConfig.API_URL + APIConfig.GET_GUESTS_LIST));
		Log.d("response", " " + json.toString());
		
		if (json.getInt("success") == 1) {
			
			return json.getJSONObject("response");
			
		} else {
			throw new AndroidException(json.getString("message"));
		}
	}
}
