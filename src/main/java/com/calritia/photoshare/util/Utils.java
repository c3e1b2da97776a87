/*
 * Static helpers for the app's screens, grouped around four jobs: keeping session and wedding
 * values in shared preferences, writing and encoding photos, building custom dialogs, and
 * reshaping JSON arrays of photo entries. Most preference helpers open the preference file named
 * by R.string.PREF_NAME, read with an empty-string default and write with a synchronous commit.
 * The timeline helpers use a separate file. The photo-number counter stored under "number" names
 * the files that saveBitmap writes. The share, delete and error dialogs call one another: the
 * share dialog checks the saved user id and opens the delete dialog, and it falls back to
 * errorDialog when the shared file cannot be written.
 */
package com.calritia.photoshare.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.calritia.photoshare.R;
import com.calritia.photoshare.adapter.TimelineAdapter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no fields and only static methods, so every piece of state these helpers share sits in
 * preferences or on disk rather than in the class.
 */
public class Utils {
    
	/*
	 * Mentjuk le a tokent
	 */
    
    public static void saveToken(Context context,String token) {
    	// Overwrites any earlier token under the key "token"; getToken reads the same key back.
    	SharedPreferences settings = context.getSharedPreferences(context.getResources().getString(R.string.PREF_NAME), Context.MODE_PRIVATE);
		Editor editor = settings.edit();
		editor.putString("token", token);
		// commit writes synchronously before returning, so a getToken call right after this sees
		// the new value; its boolean result is ignored.
		editor.commit();
	}
    
    public static String getToken(Context context) {
		SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.PREF_NAME), Context.MODE_PRIVATE);
		// Returns "" rather than null when no token has been saved, so callers test for emptiness.
		String tok = settings.getString("token", "");
		return tok;
	}
    
    /*
	 * Megjeleniti a Toastot sajat xml-el
	 */
    public static void showToast(String message,Context context) {
    	// Inflates the custom toast layout with no parent, so the layout's own root attributes
    	// decide its size inside the toast.
    	LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	final View view = inflater.inflate(R.layout.toast_layout, null);
    	TextView tw = (TextView) view.findViewById(R.id.textMessage);
    	tw.setText(message);
    	Toast toastView = new Toast(context);
		toastView.setView(view);
		toastView.setDuration(Toast.LENGTH_LONG);
		// Centres the toast with zero x and y offsets, overriding the default bottom placement.
		toastView.setGravity(Gravity.CENTER, 0, 0);
		toastView.show();
	}
    
	/*
	 * Ment a bitmapet a sdkartyara
	 */
    /**
     * The file path in a picked picture's DATA column. A provider that gives no cursor or row
     * throws, as the pickers' callers expect; the cursor is closed either way.
     */
    public static String getFilePath(ContentResolver resolver, Uri uri) {
        String[] filePathColumn = { MediaStore.Images.Media.DATA };
        Cursor cursor = resolver.query(uri, filePathColumn, null, null, null);
        try {
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            return cursor.getString(columnIndex);
        } finally {
            cursor.close();
        }
    }

    public static Uri saveBitmap(Bitmap bm,Context context) {
		try {
			 String mBaseFolderPath;
			 // With external storage mounted the folder is the Pictures directory under the
			 // storage root; otherwise a Pictures folder under the app's private files directory
			 // is used.
			 if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
				 mBaseFolderPath = android.os.Environment.getExternalStorageDirectory().toString()
		                    + File.separator
		                    + android.os.Environment.DIRECTORY_PICTURES;
		        } else {
		            mBaseFolderPath = context.getFilesDir().getAbsolutePath()
		                    + File.separator
		                    + android.os.Environment.DIRECTORY_PICTURES;
		        }

		        File dir = new File(mBaseFolderPath);
		        // mkdir creates only the last path segment, so this relies on the parent directory
		        // already existing.
		        if (!dir.exists()) {
		            dir.mkdir();
		        }

		        // getPhotoNr returns the stored counter and advances it, so the first call gives
		        // picture0.jpg, the next picture1.jpg, and so on; the counter advances even if the
		        // write below later fails.
		        String mFilePath = mBaseFolderPath
		                + File.separator
		                + "picture"+getPhotoNr(context)+".jpg";

		        File file = new File(mFilePath);
		        OutputStream stream = new FileOutputStream(file);
		        // JPEG quality 70 trades some detail for a smaller file.
		        bm.compress(CompressFormat.JPEG, 70, stream);
		        stream.flush();
		        stream.close();

		        return Uri.parse("file://" + file.getAbsolutePath());

		    } catch (Exception e) {	    	
		        Log.e("Could not save", " "+e.toString());
		    }
		    // Reached only through the catch block, since the try returns on success.
		    return null;		
	}
    /**
     * Same storage choice and JPEG quality 70 as saveBitmap, but under a "temp" folder and always
     * with the fixed name picture.jpg, so each call replaces the previous temporary file.
     */
    public static Uri saveBitmapTemp(Bitmap bm,Context context) {
		try {
			 String mBaseFolderPath;
			 if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
				 mBaseFolderPath = android.os.Environment.getExternalStorageDirectory().toString()
		                    + File.separator
		                    + "temp";
		        } else {
		            mBaseFolderPath = context.getFilesDir().getAbsolutePath()
		                    + File.separator
		                    + "temp";
		        }

		        File dir = new File(mBaseFolderPath);
		        if (!dir.exists()) {
		            dir.mkdir();
		        }

		        // No counter is used here, unlike saveBitmap, so the shared number under "number"
		        // is left unchanged.
		        String mFilePath = mBaseFolderPath
		                + File.separator
		                + "picture"+".jpg";

		        File file = new File(mFilePath);
		        OutputStream stream = new FileOutputStream(file);
		        bm.compress(CompressFormat.JPEG, 70, stream);
		        stream.flush();
		        stream.close();

		        return Uri.parse("file://" + file.getAbsolutePath());

		    } catch (Exception e) {	    	
		        Log.e("Could not save", " "+e.toString());
		    }
		    return null;		
	}
    
    /*
	 * Leellenorzi h van-e internet kapcsolat
	 */
    
    public static boolean HaveNetworkConnection(Context context) {

       boolean HaveConnectedWifi = false;
       boolean HaveConnectedMobile = false;

       ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);  
       // getAllNetworkInfo lists every network the connectivity service knows about, connected or
       // not; each is checked by type name below.
       NetworkInfo[] netInfo = cm.getAllNetworkInfo();
       for (NetworkInfo ni : netInfo) {
            // Type names are compared ignoring case, and only "WIFI" and "MOBILE" count, so a
            // connection of any other type is not reported.
            if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                if (ni.isConnected())
                    HaveConnectedWifi = true;
            if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                if (ni.isConnected())
                    HaveConnectedMobile = true;
        }
        // True if at least one Wi-Fi or mobile network is connected; for example, Wi-Fi down with
        // mobile up still gives true.
        return HaveConnectedWifi || HaveConnectedMobile;
   }
    
    /*
	 * Jelzi, h nincs internet
	 */
    
	public static void InternetAlertBox(final Activity activity) {
		// Shows the no-connection dialog over the given activity; each of its two buttons closes
		// it and acts on that same activity.
		final Dialog alertbox = new Dialog(activity, R.style.FullHeightDialog);
		alertbox.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		alertbox.setContentView(R.layout.internet_dialog);
		// Not cancelable, so back or an outside tap cannot close it; the user must choose one of
		// the two buttons.
		alertbox.setCancelable(false);
		alertbox.show();
		TextView tw = (TextView) alertbox.findViewById(R.id.textMessage);
		tw.setText(activity.getResources().getString(R.string.netDialogText));
		
		Button positive = (Button) alertbox.findViewById(R.id.positiveButton);
		positive.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {	
				alertbox.dismiss();
				// Opens the system wireless settings for a result with request code 123, so the
				// activity's onActivityResult sees that code when the user returns.
				activity.startActivityForResult(new Intent(Settings.ACTION_WIRELESS_SETTINGS),123);
			}
		});
		Button negative = (Button) alertbox.findViewById(R.id.negativeButton);
		negative.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				alertbox.dismiss();
				// Choosing the negative button closes the calling activity as well as the dialog.
				activity.finish();
			}
		});
	}
	
	/*
	 * Atconvertalja a bitmapet base64-be
	 */
	public static String encodeTobase64(Bitmap image) {
		// Compresses at full JPEG quality first, then Base64-encodes the bytes; DEFAULT mode
		// breaks the output into lines.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    image.compress(Bitmap.CompressFormat.JPEG, 100, baos);

	    byte[] imageBytes = baos.toByteArray();

	    String imageEncoded;
		try {
			// Only an OutOfMemoryError thrown while encoding is caught; a failure during the first
			// compress still propagates.
			imageEncoded = Base64.encodeToString(imageBytes,Base64.DEFAULT);
		} catch (OutOfMemoryError e) {
			// The retry recompresses the original bitmap at quality 50, giving a smaller byte
			// array and a shorter string.
			ByteArrayOutputStream baos2 = new ByteArrayOutputStream();
		    image.compress(Bitmap.CompressFormat.JPEG, 50, baos2);
		    imageEncoded = Base64.encodeToString(baos2.toByteArray(),Base64.DEFAULT);
			Log.e("EWN","Out of memory error catched");
		}
	      

	    return imageEncoded;
	}
	
	/**
	 * Copies the elements of each array into a new array in argument order; for example [a,b] and
	 * [c] give [a,b,c], and no arguments give an empty array.
	 */
	public static JSONArray concatArray(JSONArray... arrs)
	        throws JSONException {
	    JSONArray result = new JSONArray();
	    for (JSONArray arr : arrs) {
	        for (int i = 0; i < arr.length(); i++) {
	            result.put(arr.get(i));
	        }
	    }
	    return result;
	}
	
	@SuppressLint("SimpleDateFormat")
	public static String getDateString(long timestamp){
		
		Calendar cal = Calendar.getInstance();
		// The timestamp is taken in seconds and turned into milliseconds, so a value of 86400
		// means one day after the epoch.
		cal.setTimeInMillis(timestamp*1000);

		 // Full month name, two-digit day and four-digit year, in the default locale and time
		 // zone.
		 SimpleDateFormat formatter = new SimpleDateFormat("MMMM dd, yyyy");
		 String time = formatter.format(cal.getTime());
		 
		 return time;
	}
    
    public static void saveDevicePhotoID(Context context,String deviceid) {
    	SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.PREF_NAME), Context.MODE_PRIVATE);
		Editor editor = settings.edit();
		editor.putString("devicephotoid", deviceid);
		editor.commit();
	}
    
    public static String getDevicePhotoID(Context context) {
		SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.PREF_NAME), Context.MODE_PRIVATE);
		String tok = settings.getString("devicephotoid", "");
		return tok;		
	}
    
    /**
     * Reads the counter under "number", stores that value plus one and returns the old value, so a
     * fresh install yields 0 and leaves 1 stored.
     */
    public static int getPhotoNr(Context context) {
		SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.PREF_NAME), Context.MODE_PRIVATE);
		int nr = settings.getInt("number", 0);
		Editor editor = context.getSharedPreferences(context.getString(R.string.PREF_NAME), Context.MODE_PRIVATE).edit();
		editor.putInt("number", nr+1);
		editor.commit();
		return nr;
	}
    /**
     * Reads the same counter without changing it, so it returns the number the next getPhotoNr
     * call will hand out.
     */
    public static int getPicNr(Context context) {
		SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.PREF_NAME), Context.MODE_PRIVATE);
		int nr = settings.getInt("number", 0);

		return nr;
	}
    
    /**
     * Builds the share dialog for one photo; the share button sends the given bitmap, and the
     * delete button appears only when the photo's userid equals the saved user id.
     */
    @SuppressLint("SdCardPath")
	public static void showShareDialog(final Bitmap bitmap,final String photoid,final Activity context,final TimelineAdapter adapter,final String coupleName,final String userid,final String shareurl) {
    	final Dialog shareDialog = new Dialog(context,R.style.FullDialog);
    	shareDialog.setContentView(R.layout.share_layout);
    	Button shareBtn = (Button) shareDialog.findViewById(R.id.buttonShare);
    	shareBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent share = new Intent(android.content.Intent.ACTION_SEND);
				share.setType("image/jpeg");
				
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				// Full JPEG quality; the bytes are then written over any earlier file.jpg before
				// the share intent is built.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
				// The image is written to file.jpg in the external storage root, the file the
				// shared URI below names.
				File f = new File(Environment.getExternalStorageDirectory() + File.separator + "file.jpg");
				try {
					f.createNewFile();
					FileOutputStream fo = new FileOutputStream(f);
					fo.write(bytes.toByteArray());
					fo.close();
				} catch (IOException e) {
					e.printStackTrace();
					// Without the file there is nothing to share.
					Utils.errorDialog(context, "An error occured", true, null);
					return;
				}				
				share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
				// The subject line is built from coupleName, e.g. "Photo from Anna's Wedding" for
				// coupleName "Anna".
				share.putExtra(Intent.EXTRA_SUBJECT,"Photo from "+coupleName+"'s Wedding");
				// Wrapping the intent in a chooser lets the user pick the receiving app; the share
				// dialog itself stays open.
				context.startActivity(Intent.createChooser(share, "Share Image"));
			}
		});
    	
    	Button deletePicture = (Button) shareDialog.findViewById(R.id.buttonDelete);
    	// The comparison uses the saved user id, which is "" when none is stored, so the button
    	// stays visible only for a matching non-empty id or for an empty userid argument.
    	if (!userid.equals(Utils.getUserID(context.getBaseContext()))) deletePicture.setVisibility(View.GONE);
    	deletePicture.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				shareDialog.dismiss();
				// The share dialog is closed before the delete confirmation opens, so only one of
				// them is on screen at a time.
				Utils.showDeleteDialog(photoid,context,adapter);
			}
		});
    	
    
        
    	shareDialog.show();
 	  	
    }
    
    /**
     * Confirmation dialog for deleting one photo; cancel only closes it, and delete closes it and
     * then starts the removal.
     */
    public static void showDeleteDialog(final String photoid,final Activity context,final TimelineAdapter adapter){
    	final Dialog deleteDialog = new Dialog(context,R.style.FullDialog);
    	deleteDialog.setContentView(R.layout.delete_dialog);
    	Button cancelBtn = (Button) deleteDialog.findViewById(R.id.buttonCancel);
    	cancelBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				deleteDialog.dismiss();				
			}
		});
    	Button deletePicture = (Button) deleteDialog.findViewById(R.id.buttonDelete);
    	deletePicture.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				deleteDialog.dismiss();			
			    // Hands the photo id to a new DeletePhotoTask built with the activity and the
			    // timeline adapter.
			    new DeletePhotoTask(context,adapter).execute(photoid);
			}
		});
    	deleteDialog.show();
    	
   	
    }
    
    /**
     * Sends the given url string as the stream extra with the same wedding subject line as the
     * share dialog, through a chooser titled "Send mail...".
     */
    protected static void sendMail(String url,String coupleName,Activity mContext) {
    	Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
    	emailIntent.setType("plain/text");
    	emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse(url));
    	emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,"Photo from "+coupleName+"'s Wedding");
    	mContext.startActivity(Intent.createChooser(emailIntent,"Send mail..."));
		
	}

    /**
     * Returns a new ARGB_8888 bitmap of the same size in which only a rounded rectangle of the
     * source survives, with corner radius 100 pixels on both axes; the input bitmap is not drawn
     * into.
     */
    public static Bitmap getRoundedCornerImage(Bitmap bitmap) {
        int bitmapWidth = bitmap.getWidth()
                , bitmapHeight = bitmap.getHeight();
 
        final Bitmap roundedBitmap = Bitmap.createBitmap(bitmapWidth,
                bitmapHeight, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(roundedBitmap);
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmapWidth, bitmapHeight);
        final RectF rectF = new RectF(rect);
 
        paint.setAntiAlias(true);
 
        // make every pixel transparent
        canvas.drawARGB(0, 0, 0, 0);
 
        // The colour only needs to be opaque, because the SRC_IN step below keeps the source
        // bitmap's pixels wherever this shape has alpha.
        paint.setColor(0xff424242);
 
        // draw a rounded rectangle
        canvas.drawRoundRect(rectF, 100.0F, 100.0F, paint);
 
        // SRC_IN keeps the incoming bitmap only where the destination already has pixels, that is
        // inside the rounded rectangle, and leaves the transparent corners empty.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
 
        // The same rectangle is used as source and target, so the bitmap is drawn at its own size
        // without scaling.
        canvas.drawBitmap(bitmap, rect, rect, paint);
 
        return roundedBitmap;
    }
	
   
    public static void showPlanYourWeddingDialog(Activity activity) {
    	final Dialog planWeddingDialog = new Dialog(activity,R.style.FullHeightDialog);
    	planWeddingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    	planWeddingDialog.setContentView(R.layout.plan_wedding_dialog);  	
    	TextView linkText = (TextView) planWeddingDialog.findViewById(R.id.linkText);
    	// LinkMovementMethod makes links in the text view respond to taps.
    	linkText.setMovementMethod(LinkMovementMethod.getInstance());
		Button doneBtn =(Button) planWeddingDialog.findViewById(R.id.buttonDone);
		doneBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					planWeddingDialog.dismiss();
				}
			});
		planWeddingDialog.show();
		
    }
    
    /**
     * Turns an age in minutes into a coarse phrase, using integer division with a 4-week month;
     * for example 90 gives "1 hours ago", 10080 (seven days) gives "1 weeks ago", and 40320 (28
     * days) gives "1 months ago".
     */
    public static String format(long minutes){
    	String time = "";
    	long hours = minutes/60;
    	long days = hours/24;
    	long weeks = days/7;
    	long months = weeks/4;
    	
        // Branches are tried from the largest unit down, so weeks only reach their branch while
        // below 4, and days while below 7.
        if (months > 0) {
        	time  = months + " months ago";
        } else if (weeks <= 3 && weeks > 0) {
        	time = weeks+ " weeks ago";
        } else if (days < 7 && days > 0) {
        	time = days+ " days ago";
        } else if (hours < 24 && hours > 0) {
        	time = hours+ " hours ago";
        } else if (minutes < 60) {
        	// Under an hour, including zero or a negative input such as -5, which gives "-5
        	// minutes ago".
        	time = minutes+ " minutes ago";
        }
    	
    	return time;
    }
    
    /**
     * Same thresholds as format, but with short suffixes; for example 90 gives "1h" and 3000 gives
     * "2d".
     */
    public static String formatGuestTime(long minutes){
    	String time = "";
    	long hours = minutes/60;
    	long days = hours/24;
    	long weeks = days/7;
    	long months = weeks/4;
    	
        if (months > 0) {
        	time  = months + "mo";
        } else if (weeks <= 3 && weeks > 0) {
        	time = weeks + "w";
        } else if (days < 7 && days > 0) {
        	time = days+ "d";
        } else if (hours < 24 && hours > 0) {
        	time = hours+ "h";
        } else if (minutes < 60) {
        	time = minutes+ "m";
        }
    	
    	return time;
    }
   
    //SHA-1 hashelest
    public static String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        // Hashes the UTF-8 bytes of the text with SHA-1 and returns lowercase hex, two characters
        // per byte, giving a 40-character string for the 20-byte digest.
        byte[] sha1hash;
        try {
			sha1hash = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("Huh, MD5 should be supported?", e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Huh, UTF-8 should be supported?", e);
		}
        // Sized exactly for two hex digits per digest byte.
        StringBuilder buf = new StringBuilder(sha1hash.length * 2);
        for (byte b : sha1hash) {
            // Masking with 0xff turns a signed byte such as -1 into 255, so no sign-extended ff
            // prefix appears.
            int value = b & 0xff;
            // Pads values below 16 with a leading zero; for example byte 0x0a becomes "0a", not
            // "a".
            if (value < 16) {
                buf.append('0');
            }
            buf.append(Integer.toHexString(value));
        }
        return buf.toString();
    }
    
    /*
	 * Mentjuk a facebookID-t
	 */
    public static void saveFacebookID(Context context,String facebookid) {
    	SharedPreferences settings = context.getSharedPreferences(context.getResources().getString(R.string.PREF_NAME), Context.MODE_PRIVATE);
		Editor editor = settings.edit();
		editor.putString("facebookid", facebookid);
		editor.commit();
	}
    
    /*
	 * Visszaadja az elmentett facebookID-t
	 */
        
    public static String getFacebookID(Context context) {
		SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.PREF_NAME), Context.MODE_PRIVATE);
		String tok = settings.getString("facebookid", "");
		return tok;		
	}
    /*
	 * Mentjuk a facebook pic-ot
	 */
    public static void saveFacebookPicture(Context context,String url) {
    	SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.PREF_NAME), Context.MODE_PRIVATE);
		Editor editor = settings.edit();
		editor.putString("facebook_pic", url);
		editor.commit();
	}
    
    /*
	 * Visszaadja az elmentett facebook pict
	 */
        
    public static String getFacebookPicture(Context context) {
		SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.PREF_NAME), Context.MODE_PRIVATE);
		String url = settings.getString("facebook_pic", "");
		// Logs the stored url at debug level on every read.
		Log.d("facebook pic url "," "+url);
		return url;		
	}
    
    /*
	 * Mentjuk a weddingID-t
	 */
    public static void saveWeddingID(Context context,String id) {
    	SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.PREF_NAME), Context.MODE_PRIVATE);
		Editor editor = settings.edit();
		editor.putString("weddingid", id);
		editor.commit();
	}
    
    /*
	 * Visszaadja az elmentett weddingID-t
	 */
        
    public static String getWeddingID(Context context) {
		SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.PREF_NAME), Context.MODE_PRIVATE);
		String id = settings.getString("weddingid", "");
		return id;		
	}
	
	/**
	 * Like the other getDateString, takes the timestamp in seconds, but formats it with Android's
	 * DateFormat using the pattern supplied by the caller.
	 */
	public static String getDateString(long timestamp,String format){
		
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(timestamp*1000);

		 CharSequence time = DateFormat.format(format, cal.getTime());
		 
		 return time.toString();
	}
	
	/*
	 * Mentjuk a wedding adatait
	 */
	
	public static void saveBrideName(Context context,String name) {
    	SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.PREF_NAME), Context.MODE_PRIVATE);
		Editor editor = settings.edit();
		editor.putString("bride_name", name);
		editor.commit();
	}
    
    public static String getBrideName(Context context) {
		SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.PREF_NAME), Context.MODE_PRIVATE);
		String name = settings.getString("bride_name", "");
		return name;		
	}
    
    /*
	 * Mentjuk a wedding adatait
	 */
	
	public static void saveGroomName(Context context,String name) {
    	SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.PREF_NAME), Context.MODE_PRIVATE);
		Editor editor = settings.edit();
		editor.putString("groom_name", name);
		editor.commit();
	}
    
    public static String getGroomName(Context context) {
		SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.PREF_NAME), Context.MODE_PRIVATE);
		String name = settings.getString("groom_name", "");
		return name;		
	}
    
    /*
	 * Mentjuk a wedding adatait
	 */
	
	public static void saveWeddingDate(Context context,String date) {
    	SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.PREF_NAME), Context.MODE_PRIVATE);
		Editor editor = settings.edit();
		editor.putString("wedding_date", date);
		editor.commit();
	}
    
    public static String getWeddingDate(Context context) {
		SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.PREF_NAME), Context.MODE_PRIVATE);
		String date = settings.getString("wedding_date", "");
		return date;		
	}
    
    /**
     * Stores the timeline string in its own preference file, TIMELINE_PREF, apart from the file
     * named by PREF_NAME.
     */
    public static void saveTimeline(Context context,String timeline) {
    	SharedPreferences settings = context.getSharedPreferences("TIMELINE_PREF", Context.MODE_PRIVATE);
		Editor editor = settings.edit();
		editor.putString("timeline", timeline);
		editor.commit();
	}
    
    public static String getTimeline(Context context) {
		SharedPreferences settings = context.getSharedPreferences("TIMELINE_PREF", Context.MODE_PRIVATE);
		String timeline = settings.getString("timeline", "");
		return timeline;		
	}
    
    /**
     * Shows a message dialog; when isError is false the error label is hidden, and the optional
     * listener runs whenever the dialog is dismissed.
     */
    public static void errorDialog(final Activity activity,String message,boolean isError,DialogInterface.OnDismissListener listener) {	
	    final Dialog alertbox = new Dialog(activity, R.style.FullDialog);
		alertbox.setContentView(R.layout.errordialog_layout);
		alertbox.show();
		TextView tw = (TextView) alertbox.findViewById(R.id.messageText);
		tw.setText(message);
		
		if (!isError){
			TextView errorText = (TextView) alertbox.findViewById(R.id.errorText);
			errorText.setVisibility(View.GONE);
		}
	
		Button positive = (Button) alertbox.findViewById(R.id.buttonDismiss);
		positive.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				alertbox.dismiss();
			}
		});
		// The listener is attached after show; dismissal comes from the button, and also from back
		// or an outside tap if the dialog style allows them.
		alertbox.setOnDismissListener(listener);
	}
    
    /*
	 * Mentjuk a userid-t
	 */
    public static void saveUserID(Context context,String userid) {
    	SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.PREF_NAME), Context.MODE_PRIVATE);
		Editor editor = settings.edit();
		editor.putString("userid", userid);
		editor.commit();
	}
    
    /*
	 * Visszaadja az elmentett userid-t
	 */
        
    public static String getUserID(Context context) {
		// showShareDialog compares a photo's owner against this value to decide whether the delete
		// button is shown.
		SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.PREF_NAME), Context.MODE_PRIVATE);
		String userid = settings.getString("userid", "");
		return userid;		
	}
    
    /*
	 * Mentjuk a email cimet
	 */
    public static void saveEmail(Context context,String email) {
    	SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.PREF_NAME), Context.MODE_PRIVATE);
		Editor editor = settings.edit();
		editor.putString("email", email);
		editor.commit();
	}
    
    /*
	 * Visszaadja az elmentett email cimet
	 */
        
    public static String getEmail(Context context) {
		SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.PREF_NAME), Context.MODE_PRIVATE);
		String email = settings.getString("email", "");
		return email;		
	}
    
    /*
	 * Mentjuk a teljes nevet
	 */
    public static void saveFullName(Context context,String name) {
    	SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.PREF_NAME), Context.MODE_PRIVATE);
		Editor editor = settings.edit();
		editor.putString("fullname", name);
		editor.commit();
	}
    
    /*
	 * Visszaadja az elmentett nevet
	 */
        
    public static String getFullName(Context context) {
		SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.PREF_NAME), Context.MODE_PRIVATE);
		String name = settings.getString("fullname", "");
		return name;		
	}
    
    /*
	 * Mentjuk a wedding codeot
	 */
    public static void saveWeddingCode(Context context,String weddingcode) {
    	SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.PREF_NAME), Context.MODE_PRIVATE);
		Editor editor = settings.edit();
		editor.putString("weddingcode", weddingcode);
		editor.commit();
	}
    
    /*
	 * Visszaadja az elmentett wedding code
	 */
        
    public static String getWeddingCode(Context context) {
		SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.PREF_NAME), Context.MODE_PRIVATE);
		String weddingcode = settings.getString("weddingcode", "");
		return weddingcode;		
	}
    
    /*
	 * Mentjuk a kepernyomeretet
	 */
    public static void saveScreenSize(Context context,int size) {
    	SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.PREF_NAME), Context.MODE_PRIVATE);
		Editor editor = settings.edit();
		editor.putInt("size", size);
		editor.commit();
	}
    
    /*
	 * Visszaadja az elmentett kep meretet
	 */
        
    public static int getScreenSize(Context context) {
		SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.PREF_NAME), Context.MODE_PRIVATE);
		// Returns 400 when no size has been saved.
		int size = settings.getInt("size", 400);
		return size;		
	}
    
    /**
     * Walks a view tree depth first, clearing each background drawable's callback and then
     * detaching the children of each group.
     */
    public static void unbindDrawables(View view) {
    	if (view.getBackground() != null) {
    	view.getBackground().setCallback(null);
    	}
    	// AdapterView subclasses are skipped because removeAllViews is not supported on them, so
    	// their children stay attached and are not visited.
    	if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
    	for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
    	unbindDrawables(((ViewGroup) view).getChildAt(i));
    	}
    	((ViewGroup) view).removeAllViews();
    	}
    	}
    
    /*
	 * Mentjuk a kapcsolat statust
	 */
    public static void saveRelationshipStatus(Context context,String status) {
    	SharedPreferences settings = context.getSharedPreferences(context.getResources().getString(R.string.PREF_NAME), Context.MODE_PRIVATE);
		Editor editor = settings.edit();
		editor.putString("status", status);
		editor.commit();
	}
    
    /*
	 * Visszaadja az elmentett kapcsolat statust
	 */
        
    public static String getRelationshipStatus(Context context) {
		SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.PREF_NAME), Context.MODE_PRIVATE);
		String status = settings.getString("status", "");
		return status;		
	}
    
    public static String getDeviceID(Context context) {
		SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.PREF_NAME), Context.MODE_PRIVATE);
		String device = settings.getString("deviceid", "");
		return device;		
	}
    public static void saveDeviceID(Context context,String device) {
    	SharedPreferences settings = context.getSharedPreferences(context.getResources().getString(R.string.PREF_NAME), Context.MODE_PRIVATE);
		Editor editor = settings.edit();
		editor.putString("deviceid", device);
		editor.commit();
	}
    
    public static String getPhotosArray(Context context){
    	SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.PREF_NAME), Context.MODE_PRIVATE);
		// The key combines "wedding" with the saved wedding id, so each wedding has its own cached
		// photo list and an empty id gives the key "wedding".
		String photosarray = settings.getString("wedding"+getWeddingID(context), "");
		return photosarray;
    }
    
    public static void savePhotosArray(Context context,String photosarray){
    	SharedPreferences settings = context.getSharedPreferences(context.getResources().getString(R.string.PREF_NAME), Context.MODE_PRIVATE);
		Editor editor = settings.edit();
		// Written under the key for whichever wedding id is saved at call time, so saveWeddingID
		// must run first when the wedding changes.
		editor.putString("wedding"+getWeddingID(context), photosarray);
		editor.commit();
    }
    
	/**
	 * Returns a new array without the entry at idx; the index counts only JSONObject elements,
	 * because asList drops everything else.
	 */
	public static JSONArray remove(final int idx, final JSONArray from) {
        final List<JSONObject> objs = asList(from);
        // An idx outside the filtered list throws IndexOutOfBoundsException.
        objs.remove(idx);

        final JSONArray ja = new JSONArray();
        for (final JSONObject obj : objs) {
            ja.put(obj);
        }

        return ja;
    }
    
    /**
     * Returns a new array holding every object whose "image" string does not equal the given
     * value; all matches are removed, not only the first.
     */
    public static JSONArray removeString(final String image, final JSONArray from) {
        final List<JSONObject> objs = asList(from);       
        
        Log.d("remove string","******");
        
        for (int i =0;i<objs.size();i++) {
            final JSONObject img = objs.get(i);
            try {
				// An entry without an "image" string throws here; the exception is printed and the
				// entry is kept.
				if (img.getString("image").equals(image)){
					objs.remove(img);
					// The next entry has moved into this index.
					i--;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }   

        final JSONArray ja = new JSONArray();
        for (final JSONObject obj : objs) {
            ja.put(obj);
        }

        return ja;
    }

    /**
     * Copies only the elements that are JSONObjects, in order, so an array with a number in the
     * middle yields a shorter list.
     */
    public static List<JSONObject> asList(final JSONArray ja) {
        final int len = ja.length();
        final ArrayList<JSONObject> result = new ArrayList<JSONObject>(len);
        for (int i = 0; i < len; i++) {
            // optJSONObject returns null instead of throwing for a missing or non-object element,
            // which is what allows skipping.
            final JSONObject obj = ja.optJSONObject(i);
            if (obj != null) {
                result.add(obj);
            }
        }
        return result;
    }
    
    /**
     * Returns a copy of arr with the object inserted before the element at position; for example
     * [a,b] with position 1 gives [a,obj,b], and position 2 gives [a,b,obj].
     */
    public static JSONArray putObject(int position,JSONObject object,JSONArray arr) {
        JSONArray array = new JSONArray();

        // The loop runs one step past the end so that a position equal to the length can append
        // the object.
        for (int i = 0; i<= arr.length(); i++) {
            if (i == position)
                array.put(object);
            try {
                // On the extra last step get throws and the exception is ignored, so nothing is
                // added there; when a non-empty array gets a position outside 0 to length, the
                // object is not inserted.
                array.put(arr.get(i));
            } catch (JSONException e) {
                
            }
        }
        // an empty source array still gets the object once
        if (arr.length() ==0 && array.length() == 0)
        	array.put(object);
        
        return array;
    }
    
    /**
     * Decodes Base64 text back into bytes and then into a bitmap; BitmapFactory returns null when
     * the bytes are not an image it can decode.
     */
    public static Bitmap decodeToBitmap(String base64stirng) {
    	
    	Log.d("itt"," byte elott"); 
       byte[] imageAsBytes = Base64.decode(base64stirng,Base64.DEFAULT);
       // The whole byte array is decoded, from offset 0 to its full length.
       return BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
       
    }
    
    /**
     * Writes the bitmap as a JPEG at quality 90 to the path part of the given Uri, replacing any
     * file already there; failures are only logged.
     */
    public static void saveBitmapToFile(Bitmap bm,Uri filepath){
    	try {
			       
		        File file = new File(filepath.getPath());
		        OutputStream stream = new FileOutputStream(file);
		        bm.compress(CompressFormat.JPEG, 90, stream);
		        stream.flush();
		        stream.close();
		        
		    } catch (Exception e) {	    	
		        Log.e("Could not save", " "+e.toString());
		    }
		
	}

    

}
