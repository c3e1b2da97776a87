/*
 * Previews one picture, takes a caption, and shares the picture to Facebook and/or Twitter before
 * returning it to the caller. The picture path comes from the EXTRA_STREAM extra as a plain
 * string, a file URI, or a content URI resolved through the MediaStore DATA column. The decoded
 * bitmap feeds both the preview and the Facebook upload, while Twitter gets the file itself. The
 * isFacebook and isTwitter flags are set by the toggle buttons' authorization callbacks and reset
 * from stored sessions in each onStart. SharePictureTask reads them in the background. On success
 * the caller gets RESULT_OK with the file URI and caption, and back gives RESULT_CANCELED.
 */
package com.calritia.photoshare.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.flurry.android.FlurryAgent;
import com.sugree.twitter.Twitter;
import com.sugree.twitter.TwitterError;
import com.calritia.photoshare.R;
import com.calritia.photoshare.util.BitmapUtil;
import com.calritia.photoshare.util.FacebookHelper;
import com.calritia.photoshare.util.TwitterHelper;
import com.calritia.photoshare.util.Utils;

import java.io.File;

import twitter4j.TwitterException;

public class ShareActivity extends Activity {

	private Button facebookShare;
	private Button twitterShare;
	private Button shareBtn;
	private Button backbtn;
	private EditText captionText;
	private ImageView sharePicture;
	private String mFilePath;
	private Bitmap image;
	private boolean isTwitter = false;
	private boolean isFacebook = false;
	private TwitterHelper twitterHelper;
	private FacebookHelper facebookHelper;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shareactivity_layout);
		
		facebookHelper = new FacebookHelper(this);
		twitterHelper = new TwitterHelper(this);
		
		//check and set the path to custom photo
		
		mFilePath = getIntent().getExtras().getString(Intent.EXTRA_STREAM);

		// Bundle.getString returns null when the extra is not a String, such as when a Uri was
		// passed, so that case falls through to URI handling here.
		if (mFilePath == null) {
			// The extra is turned back into text and parsed; if EXTRA_STREAM is absent entirely,
			// get returns null and toString throws.
			Uri selectedImage = Uri.parse(getIntent().getExtras().get(Intent.EXTRA_STREAM).toString());
			String scheme = selectedImage.getScheme();
			if (scheme.equals("file")) {
				mFilePath = selectedImage.getPath();
			}
			else{
				String[] filePathColumn = { MediaStore.Images.Media.DATA };
				// Only the DATA column, the file-system path of the media row, is requested from
				// the provider.
				Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null,null, null);
				String picturePath = null;
				// A provider may give no cursor, no row or no file-path column: then there is no
				// file to show or share, and the screen closes once the user has read why.
				if (cursor != null) {
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					if (cursor.moveToFirst() && columnIndex >= 0)
						picturePath = cursor.getString(columnIndex);
					cursor.close();
				}
				if (picturePath == null)
					Utils.errorDialog(this, "An error occured", true, new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface dialog) {
							finish();
						}
					});
				mFilePath = Uri.parse("file://" + picturePath).getPath();
			}
		}
		
		Log.d("picuri after start share", " " + mFilePath);
		
		BitmapFactory.Options bmpFactory = new BitmapFactory.Options();
		bmpFactory.inJustDecodeBounds = true;
		if (image != null) {
			image.recycle();
		}
		// A full-size decode is tried first, and any Throwable, such as an out-of-memory error,
		// switches to a bounds-only pass followed by a decode subsampled by BitmapUtil.getScale
		// toward 500 by 500. decodeFile returns null rather than throwing for an unreadable file,
		// so that case does not reach the fallback.
		try {
			image = BitmapFactory.decodeFile(mFilePath);
		} catch (Throwable error) {
			error.printStackTrace();
			bmpFactory.inJustDecodeBounds = true;
			// With inJustDecodeBounds true this call allocates no pixels and only fills outWidth
			// and outHeight.
			BitmapFactory.decodeFile(mFilePath, bmpFactory) ;
			Log.d("widht height ", bmpFactory.outWidth + " " +bmpFactory.outHeight );
			bmpFactory.inSampleSize = BitmapUtil.getScale(bmpFactory.outWidth, bmpFactory.outHeight, 500, 500);
			bmpFactory.inJustDecodeBounds = false;
			image = BitmapFactory.decodeFile(mFilePath, bmpFactory) ;
		}
		
		facebookShare = (Button) findViewById(R.id.buttonFacebookShare);
		// Tapping while selected only clears the flag and the highlight; the Facebook session is
		// left as it is.
		facebookShare.setOnClickListener(new View.OnClickListener(){
			
			public void onClick(View v) {
				if (isFacebook) {
					facebookShare.setSelected(false);
					isFacebook = false;
				} else {
				// Only onComplete turns sharing on; errors and cancellation leave the flag false.
				// onActivityResult passes every activity result to facebookHelper.
				facebookHelper.authorize(ShareActivity.this, new Facebook.DialogListener() {

			          public void onComplete(Bundle values) {  
			        	  isFacebook = true;
			        	  facebookShare.setSelected(true);
			          }
			          public void onFacebookError(FacebookError error) {  
			          }
			          public void onError(DialogError e) {
			          }
			          public void onCancel() {  }
			  });
			}
		  }
		});
		
		twitterShare = (Button) findViewById(R.id.buttonTwitterShare);
		twitterShare.setOnClickListener(new View.OnClickListener(){
			
			
			public void onClick(View v) {
				if (isTwitter) {
					isTwitter = false;
					twitterShare.setSelected(false);
				} else {
					
					twitterHelper.authorize(new Twitter.DialogListener() {

				          public void onComplete(Bundle values) {  
				        	  isTwitter = true;
				        	  // The highlight is posted to the UI thread, so this callback works
				        	  // even when the Twitter dialog calls it from another thread.
				        	  runOnUiThread(new Runnable() {
				    		     public void run() {
				    		        twitterShare.setSelected(true);
				    		     }
				    		  });
				          }
				          public void onTwitterError(TwitterError error) {  
				          }
				          public void onError(com.sugree.twitter.DialogError e) {
				          }
				          public void onCancel() {  }
				  });
				}
			}
			
		});
		
		shareBtn = (Button) findViewById(R.id.buttonCheck);
		shareBtn.setOnClickListener(new View.OnClickListener(){
			
			public void onClick(View v) {
				
				 // A new task is made per click because an AsyncTask instance can execute only
				 // once.
				 SharePictureTask task = new SharePictureTask();
				 task.execute();
			}
			
		});
		
		backbtn = (Button) findViewById(R.id.buttonBack);
		backbtn.setOnClickListener(new View.OnClickListener(){
			
			public void onClick(View v) {
				ShareActivity.this.setResult(RESULT_CANCELED);
				ShareActivity.this.finish();
			}
		});
		
		captionText = (EditText) findViewById(R.id.captionEditText);
		sharePicture = (ImageView) findViewById(R.id.sharePhotoImage);
		sharePicture.setImageBitmap(image);
		
	}
	
	/**
	 * Shows a non-cancelable progress dialog, then shares to Facebook and then Twitter in the
	 * background. The first failure shows its message on the UI thread and returns false, so
	 * Twitter is not attempted after a Facebook failure. With neither flag set, it returns true
	 * and the picture is handed back unshared.
	 */
	private class SharePictureTask extends AsyncTask<Void,Void,Boolean> {

		Dialog progressDialog;
		@Override
		protected void onPreExecute() {
			
			super.onPreExecute();
			progressDialog = new Dialog(ShareActivity.this,R.style.FullHeightDialog);
			progressDialog.setCancelable(false);
			progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT)); 
			progressDialog.setContentView(R.layout.progress_bar);
			progressDialog.show();
		}
		
		@Override
		protected Boolean doInBackground(Void ... params) {
			if (isFacebook) {
				try {
					facebookHelper.sharePicture(ShareActivity.this,image,captionText.getText().toString());
				} catch (Exception e) {
					runOnUiThread(new Runnable() {
						
						public void run() {
							progressDialog.dismiss();
							Utils.errorDialog(ShareActivity.this, e.getMessage(), true, null);
						}
					});
					// The error runnable has already dismissed the dialog, so on false
					// onPostExecute does nothing and the user stays on this screen.
					return false;
				}
			}
			if (isTwitter) {
				try {
					twitterHelper.shareImageTwitter(captionText.getText().toString(), new File(mFilePath));
				
				} catch (TwitterException e) {
					runOnUiThread(new Runnable() {
						
						public void run() {
							progressDialog.dismiss();
							Utils.errorDialog(ShareActivity.this, e.getMessage(), true, null);
						}
					});
					return false;
				}
			}
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean isSuccesfull) {
			super.onPostExecute(isSuccesfull);
			if (isSuccesfull) {
				progressDialog.dismiss();
				Intent resultIntent = new Intent();
				// The result carries the same file path as a file URI, plus the caption typed at
				// the time the task finishes.
				resultIntent.setData(Uri.parse("file://" + mFilePath));
				resultIntent.putExtra("caption",captionText.getText().toString());
				ShareActivity.this.setResult(RESULT_OK,resultIntent);
				ShareActivity.this.finish();
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		// The bitmap is recycled here because the activity owns it; the preview view is unbound
		// straight after.
		if (image!=null)
			image.recycle();
		Utils.unbindDrawables(findViewById(R.id.RootView));   
		super.onDestroy();
		
	}
	 
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
		facebookHelper.onActivityResult(this,requestCode,resultCode,data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	 
	
	@Override
	protected void onStart() {
		super.onStart();
		// Flags and highlights are re-synced with stored sessions on every start, so a toggle
		// turned off by a tap comes back on after returning here while the session is still valid.
		if (facebookHelper.isValidSession()) {
			isFacebook = true;
			facebookShare.setSelected(true);
		} else {
			isFacebook = false;
			facebookShare.setSelected(false);
		}
		if (twitterHelper.isValidSession()) {
			isTwitter = true;
			twitterShare.setSelected(true);
		} else {
			isTwitter = false;
			twitterShare.setSelected(false);
		}
		
		//flurry
		FlurryAgent.onStartSession(this, getString(R.string.FLURRY_KEY));
	}
	
	@Override
	protected void onStop() {
		
		super.onStop();
		
		//end flurry
		FlurryAgent.onEndSession(this);
	}
}
