/*
 * Lets a user edit a profile's name, description and picture, and separately an email, sending
 * each to a server through its own background task. onCreate fixes a file path for camera output,
 * wires the buttons and starts loading the current profile, which setFields then puts into the
 * views, attaching watchers that re-enable a Submit button on each edit. The picture dialog offers
 * camera, gallery, a Facebook import or removal, and onActivityResult decodes the returned image
 * sampled toward 80x80 and shows it. SetProfileTask later reads the picture back from the
 * ImageView, so whatever the view shows is what gets uploaded.
 */
package com.calritia.photoshare.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AndroidException;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.flurry.android.FlurryAgent;
import com.calritia.photoshare.APIManager.APIManager;
import com.calritia.photoshare.R;
import com.calritia.photoshare.util.BitmapUtil;
import com.calritia.photoshare.util.FacebookHelper;
import com.calritia.photoshare.util.GetProfileByIDTask;
import com.calritia.photoshare.util.Utils;

import java.io.File;
import java.net.SocketTimeoutException;

public class EditProfileActivity extends Activity {
	/**
	 * Request codes that onActivityResult matches to tell a camera result from a gallery pick.
	 */
	private final int CAMERA_CAPTURE = 1;
	private final int SELECT_IMAGE = 3;


	private Dialog picturChooserDialog;
	private ImageView profilePicture;
	private EditText email;
	private EditText fullName;
	private TextView textCount;
	private EditText description;

	private Button submitProfileBtn;
	private Button submitEmailBtn;

	private Button backBtn;

	/**
	 * Last decoded bitmap, shared by onActivityResult, rotateImage and onDestroy; each of them
	 * clears or recycles it before it is replaced.
	 */
	private Bitmap image;
	/**
	 * File Uri the camera writes into and the decoding and Exif code read from; it is set once
	 * here and reused for every capture.
	 */
	private Uri uri;
	private FacebookHelper helper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.editprofile_activity);

		helper = new FacebookHelper(this);

		// Pictures folder on external storage while it is mounted, otherwise one under the app's
		// private files folder.
		String mBaseFolderPath;
		if (android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			mBaseFolderPath = android.os.Environment
					.getExternalStorageDirectory().toString()
					+ File.separator + android.os.Environment.DIRECTORY_PICTURES;
		} else {
			mBaseFolderPath = getFilesDir().getAbsolutePath() + File.separator
					+ android.os.Environment.DIRECTORY_PICTURES;
		}

		File mFolder = new File(mBaseFolderPath);
		if (!mFolder.exists()) {
			// mkdir creates only the final folder, not any missing parent.
			mFolder.mkdir();
		}
		// The name embeds whatever Utils.getPicNr returns, so a return of 3 gives picture3.jpg in
		// that folder.
		String mFilePath = mBaseFolderPath + File.separator + "picture" + Utils.getPicNr(getBaseContext()) + ".jpg";
		File imageF = new File(mFilePath);
		uri = Uri.fromFile(imageF);

		Log.d("profile uri", " " + uri.getPath());
		picturChooserDialog = new Dialog(this, R.style.FullDialog);

		profilePicture = (ImageView) findViewById(R.id.profileImageView);
		profilePicture.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showPictureChooserDialog();
			}
		});

		fullName = (EditText) findViewById(R.id.nameTextView);

		textCount = (TextView) findViewById(R.id.textLenght);

		description = (EditText) findViewById(R.id.aboutMeText);

		email = (EditText) findViewById(R.id.profileEmailText);

		submitProfileBtn = (Button) findViewById(R.id.buttonSubmitProfile);
		submitProfileBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				new SetProfileTask().execute((Void[]) null);

			}
		});

		submitEmailBtn = (Button) findViewById(R.id.buttonSubmitEmail);
		submitEmailBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				new SetPrivateProfileTask().execute((Void[]) null);
			}
		});
		backBtn = (Button) findViewById(R.id.buttonBack);
		backBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				EditProfileActivity.this.finish();
			}
		});

		// Without a connection only an alert shows, the fetch is skipped and the fields keep their
		// layout defaults.
		if(Utils.HaveNetworkConnection(getBaseContext()))
			new GetProfileByIDTask(EditProfileActivity.this, true).execute(Utils.getUserID(getBaseContext()));
		else  
			Utils.InternetAlertBox(EditProfileActivity.this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result reaches the Facebook helper first, so its login flow can finish even when
		// the request code is neither of ours.
		helper.onActivityResult(EditProfileActivity.this, requestCode, resultCode, data);
		// The camera wrote the photo straight to uri through EXTRA_OUTPUT, so the intent data is
		// not read in this branch.
		if (resultCode == RESULT_OK && requestCode == CAMERA_CAPTURE) {
			try {
				if (picturChooserDialog != null)
					picturChooserDialog.dismiss();
			} catch (Throwable e) {
				e.printStackTrace();
			}

			// The view is cleared before recycling so it never draws a recycled bitmap.
			if (image != null) {
				profilePicture.setImageBitmap(null);
				image.recycle();
			}

			BitmapFactory.Options options = new BitmapFactory.Options();
			try {
				// This pass fills only outWidth and outHeight without allocating pixels; getScale
				// turns them into the sample size for the real decode.
				options.inJustDecodeBounds = true;
				options.inDensity = 180;
				BitmapFactory.decodeFile(uri.getPath(), options);

				Log.d("widht height ", options.outWidth + " "
						+ options.outHeight);

				options.inSampleSize = BitmapUtil.getScale(options.outWidth,
						options.outHeight, 80, 80);
				options.inJustDecodeBounds = false;
				// RGB_565 stores 2 bytes per pixel instead of 4; the options object is reused
				// below, so the second decode keeps this setting.
				options.inPreferredConfig = Bitmap.Config.RGB_565;

				image = BitmapFactory.decodeFile(uri.getPath(), options);

			} catch (Throwable e) {
				e.printStackTrace();
			}

			try {
				// Only the three rotation tags rewrite the file through rotateImage; undefined,
				// normal and both flips just log and leave the pixels as decoded.
				ExifInterface ef = new ExifInterface(uri.getPath());
				int orientation = ef.getAttributeInt(ExifInterface.TAG_ORIENTATION,
						ExifInterface.ORIENTATION_NORMAL);
				switch (orientation) {
				case ExifInterface.ORIENTATION_UNDEFINED:
					Log.d("orientation", "undefined");
					break;

				case ExifInterface.ORIENTATION_NORMAL:
					Log.d("orientation", "normal");
					break;

				case ExifInterface.ORIENTATION_ROTATE_90:
					Log.d("rotation", "90");
					rotateImage(90, uri);
					break;

				case ExifInterface.ORIENTATION_ROTATE_180:
					Log.d("rotation", "180");
					rotateImage(180, uri);
					break;

				case ExifInterface.ORIENTATION_ROTATE_270:
					Log.d("rotation", "270");
					rotateImage(270, uri);
					break;

				case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
					Log.d("flip", "horizontal");
					break;

				case ExifInterface.ORIENTATION_FLIP_VERTICAL:
					Log.d("flip", "vertical");
					break;
				}
				if (image != null)
					image.recycle();
				// Decoded again from the file, sampled for its size now, so the shown pixels match
				// what rotateImage may have just rewritten.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(uri.getPath(), options);
				options.inSampleSize = BitmapUtil.getScale(options.outWidth,
						options.outHeight, 80, 80);
				options.inJustDecodeBounds = false;
				image = BitmapFactory.decodeFile(uri.getPath(), options);
			} catch (Throwable e) {
				e.printStackTrace();
			}
			// The view gets its own 80x80 copy, which lets the source bitmap be recycled on the
			// next line. A file that could not be decoded sets no picture and leaves Submit as it was.
			if (image != null && !image.isRecycled()) {
				profilePicture.setImageBitmap(Bitmap.createScaledBitmap(image, 80,
						80, true));
				image.recycle();
				submitProfileBtn.setEnabled(true);
			}

		} else if (resultCode == RESULT_OK && requestCode == SELECT_IMAGE) {
			// A gallery pick arrives as a content Uri, which Utils.getFilePath maps to a file path
			// for decodeFile. No Exif rotation is applied here, and the bitmap shown stays in the
			// image field until the next pick or onDestroy.
			if (picturChooserDialog != null)
				picturChooserDialog.dismiss();
			Uri selectedImage = data.getData();
			String filePath = Utils.getFilePath(getContentResolver(), selectedImage);
			if (image != null) {
				profilePicture.setImageBitmap(null);
				image.recycle();
			}

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filePath, options);

			Log.d("widht height ", options.outWidth + " " + options.outHeight);

			options.inSampleSize = BitmapUtil.getScale(options.outWidth,
					options.outHeight, 80, 80);
			options.inJustDecodeBounds = false;

			image = BitmapFactory.decodeFile(filePath, options);

			profilePicture.setImageBitmap(image);
			submitProfileBtn.setEnabled(true);

		}
	}

	
	@Override
	protected void onStart() {
		super.onStart();
		// The analytics session opens in onStart and closes in onStop, so each visible period
		// counts as one session.
		FlurryAgent.onStartSession(EditProfileActivity.this, getString(R.string.FLURRY_KEY));
	}
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(EditProfileActivity.this);
	}
	
	/**
	 * Text is set before the watchers are attached, so filling the views here does not itself
	 * enable either Submit button.
	 */
	public void setFields(String fullname, String descr, Bitmap picture){
		fullName.setText(fullname);
		description.setText(descr);
		profilePicture.setImageBitmap(picture);
		// The counter starts at the loaded description's length; after that the watcher below
		// keeps it current.
		textCount.setText("" + description.getText().length());

		description.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
				submitProfileBtn.setEnabled(true);

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				textCount.setText("" + s.length());
			}
		});
		fullName.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
				submitProfileBtn.setEnabled(true);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// The email comes from locally stored data, not from the fetched profile, and it has its
		// own watcher and Submit button.
		email.setText(Utils.getEmail(getBaseContext()));
		email.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
				submitEmailBtn.setEnabled(true);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});


	}
	
	
	@Override
	protected void onDestroy() {

		// Releases the last decoded bitmap and the view drawables before the activity goes away.
		if (image != null) {
			profilePicture.setImageBitmap(null);
			image.recycle();
		}
		Utils.unbindDrawables(findViewById(R.id.RootView));
		super.onDestroy();
	}
	/**
	 * Rotates the current sampled bitmap about its centre and writes it over imageUri, so the file
	 * afterwards holds the small decoded copy rather than the camera's full image. createBitmap
	 * sizes the result to the rotated bounds, so 90 or 270 degrees turn a 60x80 bitmap into 80x60.
	 * It reads image, so it needs a decoded bitmap first, and it recycles both bitmaps.
	 */
	public void rotateImage(int deg, Uri imageUri) {
		Matrix matrix = new Matrix();
		matrix.postRotate(deg, image.getWidth() / 2, image.getHeight() / 2);
		Bitmap bitmap = Bitmap.createBitmap(image, 0, 0, image.getWidth(),
				image.getHeight(), matrix, false);
		Utils.saveBitmapToFile(bitmap, imageUri);
		image.recycle();
		bitmap.recycle();
	}

	private void showPictureChooserDialog() {
		// Content is set on every opening, so the views and listeners below are looked up and
		// attached afresh each time.
		picturChooserDialog.setContentView(R.layout.picturchooser_layout);

		TextView takePicture = (TextView) picturChooserDialog
				.findViewById(R.id.takePictureView);
		TextView chooseLibrary = (TextView) picturChooserDialog
				.findViewById(R.id.chooseLibraryView);
		TextView importFacebook = (TextView) picturChooserDialog
				.findViewById(R.id.importFacebookView);
		TextView removePicture = (TextView) picturChooserDialog
				.findViewById(R.id.removePictureView);
		Button cancelBtn = (Button) picturChooserDialog
				.findViewById(R.id.buttonCancel);

		takePicture.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				try {
					// use standard intent to capture an image
					Intent captureIntent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);

					// The camera writes a full-size photo to uri instead of returning a thumbnail
					// in the intent.
					captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
					// we will handle the returned data in onActivityResult
					startActivityForResult(captureIntent, CAMERA_CAPTURE);
				} catch (ActivityNotFoundException anfe) {
					// display an error message
					String errorMessage = "Whoops - your device doesn't support capturing images!";
					Utils.showToast(errorMessage, getBaseContext());
				}
			}
		});

		chooseLibrary.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_PICK,
						android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(i, SELECT_IMAGE);
			}
		});
		importFacebook.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// An empty url means no stored Facebook picture yet, so the user is asked to
				// authorize first and the url is read again on completion.
				final String url = Utils.getFacebookPicture(getBaseContext());

				// One task object serves both branches below; an AsyncTask runs only once, and
				// each click builds a new one.
				final AsyncTask<String, Void, Void> task = new AsyncTask<String, Void, Void>() {
					Bitmap bitmap;

					@Override
					protected Void doInBackground(String... params) {
						// Fetches the picture at params[0], sized for 50x50, off the UI thread.
						bitmap = BitmapUtil.getBitmap(params[0], 50, 50);
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						profilePicture.setImageBitmap(bitmap);
						submitProfileBtn.setEnabled(true);
						picturChooserDialog.dismiss();
					}
				};

				if (!url.equals(""))
					task.execute(url);
				else {
					// Errors and cancel do nothing, leaving the chooser dialog open.
					helper.authorize(EditProfileActivity.this, new Facebook.DialogListener() {

						@Override
						public void onFacebookError(FacebookError arg0) {
						}
						@Override
						public void onError(DialogError arg0) {
						}
						@Override
						public void onComplete(Bundle arg0) {
							String url = Utils.getFacebookPicture(getBaseContext());
							task.execute(url);
						}
						@Override
						public void onCancel() {
						}
					});
				}
			}
		});
		removePicture.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// With no drawable left, SetProfileTask sends an empty photo string.
				profilePicture.setImageBitmap(null);
				submitProfileBtn.setEnabled(true);
				picturChooserDialog.dismiss();
			}
		});
		cancelBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				picturChooserDialog.dismiss();
			}
		});
		picturChooserDialog.show();
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	/**
	 * Shows a full-screen progress dialog, uploads name, description and the shown picture, and on
	 * success disables Submit.
	 */
	private class SetProfileTask extends AsyncTask<Void, Void, Boolean> {
		private Dialog progressDialog;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new Dialog(EditProfileActivity.this, R.style.FullHeightDialog);
			// Not cancelable, so the dialog cannot be dismissed while the upload runs; the email
			// task's dialog keeps the default.
			progressDialog.setCancelable(false);
			progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			progressDialog.setContentView(R.layout.progress_bar);
			progressDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// the picture may have been removed, leaving no drawable
			BitmapDrawable drawable = (BitmapDrawable) profilePicture.getDrawable();
			// Assumes any drawable the view holds is a BitmapDrawable, which every image-setting
			// path in this activity provides.
			Bitmap bmp = drawable != null ? drawable.getBitmap() : null;
			String photo = "";
			if (bmp != null) {
				// The picture travels as Base64 text; an empty string stands for no picture.
				photo = Utils.encodeTobase64(bmp);
			}

			try {
				APIManager.setProfile(Utils.getToken(getBaseContext()),
					Utils.getWeddingID(getBaseContext()),
					fullName.getText().toString(), description.getText()
					.toString(), photo);
			}catch (SocketTimeoutException e1) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Log.d("err", "TimeoutException");
						progressDialog.dismiss();
						Utils.showToast("Your internet connection is too slow. Try again", EditProfileActivity.this.getBaseContext());
					}
				});
				return false;
				
			}catch (AndroidException e2) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressDialog.dismiss();
						Utils.errorDialog(EditProfileActivity.this, e2.getMessage(), true, null);
					}
				});
				return false;
			}catch (Throwable e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressDialog.dismiss();
						Utils.errorDialog(EditProfileActivity.this, e.getMessage(), true, null);
					}
				});
				return false;
			}
			return true;

		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Success disables Submit until the next edit or picture change enables it again.
			if(result){
				progressDialog.dismiss();
				submitProfileBtn.setEnabled(false);
			}
		}

	}

	/**
	 * Sends only the email, using the same progress, error and success handling as SetProfileTask.
	 */
	private class SetPrivateProfileTask extends AsyncTask<Void, Void, Boolean> {
		private Dialog progressDialog;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new Dialog(EditProfileActivity.this, R.style.FullHeightDialog);
			progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			progressDialog.setContentView(R.layout.progress_bar);
			progressDialog.show();
			
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
			APIManager.setPrivateProfile(Utils.getToken(getBaseContext()),
					Utils.getWeddingID(getBaseContext()), email.getText()
					.toString());
			}catch (Throwable e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressDialog.dismiss();
						Utils.errorDialog(EditProfileActivity.this, e.getMessage(), true, null);
					}
				});
				return false;
			}
			return true;

		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			// Failures already closed the dialog in doInBackground, so only success is handled
			// here.
			if(result){
				progressDialog.dismiss();
				submitEmailBtn.setEnabled(false);
			}
		}

	}

}
