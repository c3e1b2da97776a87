/*
 * Hosts a bottom tab bar fragment and adds two flows around it. A camera or gallery result is
 * resolved to a file, camera images are downsampled and turned upright from their EXIF
 * orientation, and the file goes to FeatherActivity for editing; the editor's result is passed to
 * the fragment. showFullscreenPicture grows a tapped thumbnail into a zoomable full-screen view,
 * and hideFullscreen reverses it using the sizes, offset and views the first call stored in shared
 * fields, so it must run after it. Two broadcast receivers, registered in onCreate and
 * unregistered in onDestroy, close the activity or refresh the timeline.
 */
package com.calritia.photoshare.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.aviary.android.feather.FeatherActivity;
import com.calritia.photoshare.APIManager.APIManager;
import com.calritia.photoshare.R;
import com.calritia.photoshare.util.BitmapUtil;
import com.calritia.photoshare.util.Utils;
import com.calritia.photoshare.view.BottomTabBarFragment;

import it.sephiroth.android.library.imagezoom.MyImageViewTouch;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class NavigatorActivity extends FragmentActivity {
	
	/**
	 * CAMERA_CAPTURE results are processed here; ACTION_REQUEST_FEATHER results are passed on to
	 * the fragment.
	 */
	private final int CAMERA_CAPTURE = 1;
    private final int ACTION_REQUEST_FEATHER = 2;
    /**
     * File location of the image being worked on: set by setFileUri for camera shots, replaced by
     * the resolved path for gallery picks, overwritten by rotateImage, and handed to the editor as
     * both input and output.
     */
    private Uri outputFileUri;
    private String photoId;
    /**
     * The one decoded bitmap this activity holds; it is recycled before every new decode, and
     * imageView is cleared first so it never draws a recycled bitmap.
     */
    private Bitmap image;
    private BottomTabBarFragment fragment;
    private MyImageViewTouch imageView;
    /**
     * isFullscreenShown tracks the full-screen view, while isShown below tracks only whether the
     * Done button is visible.
     */
    private boolean isFullscreenShown;
    private FrameLayout fullscreen;
    /**
     * Set by callers and used by RefreshComment to tell the fragment which item to update.
     */
    private int position;
    /**
     * h and w keep the thumbnail size from showFullscreenPicture so hideFullscreen can shrink the
     * view back to it.
     */
    private int h;
    private int w;
    private Button doneBtn;
    private boolean isShown = false;
    private ImageView imageToMove;
    private LinearLayout imageToHide;
    /**
     * How far the thumbnail copy was moved down; hideFullscreen moves it back by the same amount.
     */
    private int toY;
    private RelativeLayout background;
    
	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		setContentView(R.layout.navigation_layout);
		Log.d("onCreate", "*** Navigator Acivity***");
		fragment = (BottomTabBarFragment) getSupportFragmentManager()
		        .findFragmentById(R.id.fragment1);
		fullscreen = (FrameLayout) findViewById(R.id.fullscreen_pic);
		imageView = (MyImageViewTouch) findViewById(R.id.photoView);
		background = (RelativeLayout) findViewById(R.id.RootView);
		// A long press toggles the Done button, and isShown mirrors its visibility so the next
		// press flips it back.
		imageView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if(isShown) {
					doneBtn.setVisibility(View.GONE);
					isShown = false;
				} else {
					doneBtn.setVisibility(View.VISIBLE);
					isShown = true;
				}
				return true;
			}
		});
		// The long-press listener above reads doneBtn only when it fires, and by then this
		// assignment has run.
		doneBtn = (Button) findViewById(R.id.buttonDone);
		doneBtn.setVisibility(View.GONE);
		doneBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hideFullscreen();
			}
		});
		
		// Each receiver registered here is unregistered in onDestroy.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.package.ACTION_FINISH_TIMELINE");
		registerReceiver(finishReceiver, filter);
		
		IntentFilter filter3 = new IntentFilter();
		filter3.addAction("com.package.ACTION_LOAD_TIMELINE");
		registerReceiver(refreshTimelineReceiver, filter3);
		
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("activity result", "*");
		// This check stands apart from the block below; with request code 888 none of the inner
		// branches match, so only the super call follows.
		if(requestCode == 888 && resultCode == RESULT_OK) {
			// refresh comments
			 new RefreshComment().execute();
		}
		if (resultCode == RESULT_OK) {
			if (requestCode == CAMERA_CAPTURE) {
				Log.d("camera result", "**");
				// With no returned intent the result counts as a camera shot; an intent without an
				// action counts as a gallery pick; otherwise the action is compared with
				// ACTION_IMAGE_CAPTURE.
				boolean isCamera = true;
				Uri selectedImageUri = null;
				if (data == null) {
					isCamera = true;
				} else {
					final String action = data.getAction();
					if (action == null) {
						isCamera = false;
					} else {
						isCamera = action
								.equals(MediaStore.ACTION_IMAGE_CAPTURE);
					}
				}
				try {
					if (isCamera) {
						// The camera path rebuilds outputFileUri through setFileUri and reads the
						// image from that location.
						setFileUri();
						selectedImageUri = outputFileUri;
						Log.d("selected uri", outputFileUri.getPath());
						
					} else {
						selectedImageUri = data.getData();
						String filePath = Utils.getFilePath(getContentResolver(), selectedImageUri);
						// The picked content URI is turned into a file path and wrapped as a file
						// URI, so the decoding and the editor both work on a plain path.
						outputFileUri = Uri.parse("file://"+filePath);
						selectedImageUri = outputFileUri;
					}
					
					// Only camera images are decoded and rotated; gallery images go straight to
					// the editor.
					if(isCamera) {
						if(image != null) {
							imageView.setImageBitmap(null);
							image.recycle();
						}
						try {
							BitmapFactory.Options opt = new BitmapFactory.Options();
							// Two-pass decode: the first pass reads only the bounds, which give
							// inSampleSize for a 600x600 target; RGB_565 then uses 2 bytes per
							// pixel instead of the 4 of ARGB_8888.
							opt.inJustDecodeBounds = true;
							opt.inDensity = 180;
							BitmapFactory.decodeFile(selectedImageUri.getPath(),opt);
							Log.d("widht height ", opt.outWidth+" "+opt.outHeight);
							opt.inSampleSize = BitmapUtil.getScale(opt.outWidth, opt.outHeight, 600, 600);
							opt.inJustDecodeBounds = false;
							opt.inPreferredConfig = Bitmap.Config.RGB_565;
							ExifInterface ex = new ExifInterface(selectedImageUri.getPath());
							// Only the 90, 180 and 270 rotations decode and rotate; rotateImage
							// writes the result back to outputFileUri so the editor gets an
							// upright file. The other orientations are only logged.
							int degrees = ex.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
							switch (degrees) {
							case  ExifInterface.ORIENTATION_UNDEFINED:
								Log.d("undefined", "vertical");
							break;	
							case ExifInterface.ORIENTATION_NORMAL:
								Log.d("normal", "vertical");
							break;
							case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:	
								Log.d("flip", "horizontal");
								break;
							case ExifInterface.ORIENTATION_ROTATE_180:
								Log.d("rotate", "180");
								image = BitmapFactory.decodeFile(selectedImageUri.getPath(),opt);
								rotateImage(180);
								break;
							case ExifInterface.ORIENTATION_FLIP_VERTICAL:
								Log.d("flip", "vertical");
								break;
							case ExifInterface.ORIENTATION_TRANSPOSE:
								Log.d("transpose", "vertical");
								break;
							case ExifInterface.ORIENTATION_ROTATE_90:
								Log.d("rotate", "90");
								image = BitmapFactory.decodeFile(selectedImageUri.getPath(),opt);
								rotateImage(90);
								break;
							case ExifInterface.ORIENTATION_TRANSVERSE:
								Log.d("transverse", "vertical");
								break;
							case ExifInterface.ORIENTATION_ROTATE_270:
								Log.d("rotate", "270");
								image = BitmapFactory.decodeFile(selectedImageUri.getPath(),opt);
								rotateImage(270);
								break;
							}
							selectedImageUri = outputFileUri;
						} catch(Throwable e) {
							e.printStackTrace();
							Utils.errorDialog(this, "Memory issue", true, null);
						}
					}
					startAviary(selectedImageUri);
				} catch(Throwable e) {
					e.printStackTrace();
					Utils.errorDialog(this, "An error occured", true, null);
				}				
			} else if (requestCode == ACTION_REQUEST_FEATHER) {
				// The fragment received the output URI in startAviary, so it can pick up the
				// edited file.
				fragment.onActivityResult(requestCode, resultCode, data);
			} 
		}
		super.onActivityResult(requestCode, resultCode, data);
    }
	
	
	@Override
	protected void onDestroy() {
		Log.d("onDestroy", "***********");
		unregisterReceiver(finishReceiver);
		unregisterReceiver(refreshTimelineReceiver);
		fragment.onDestroy();
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		// Back is handled in order: leave a non-timeline tab, close the full-screen view, move the
		// task to the background while an upload runs, or fall back to the default behaviour.
		if(fragment.getCurrentTab()!=0) {
			fragment.goToTimeline();
		} else if(isFullscreenShown) {
			hideFullscreen();
			isFullscreenShown = false;
		} else if(fragment.getIsUploading()) {
			super.moveTaskToBack(true);
		} else {
			super.onBackPressed();
		}
	}
	
	public String getPhotoId() {
		return photoId;
	}

	public void setPhotoId(String photoId) {
		this.photoId = photoId;
	}
	
	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}
	
	/**
	 * x and y are the thumbnail's on-screen position; y is shifted up by the top bar height. The
	 * views and size are stored for hideFullscreen.
	 */
	public void showFullscreenPicture(Uri imagePath, final ImageView imageToMove, int x, int y, final int width, final int heigth, LinearLayout imageToHide) {
		h = heigth;
		w = width;
		y -= fragment.getTopBarHeigth();
		this.imageToHide = imageToHide;
		this.imageToMove = imageToMove;
		imageToHide.setVisibility(View.INVISIBLE);
		isFullscreenShown = true;
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		if(image!= null) {
			imageView.setImageBitmap(null);
			image.recycle();
		}
		final DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);	
		BitmapFactory.decodeFile(imagePath.getPath(),opt);
		// The sample size fits the image to the screen width from Utils.getScreenSize and to the
		// display height.
		int wt = Utils.getScreenSize(getBaseContext());
		int ht = metrics.heightPixels;
		opt.inSampleSize = BitmapUtil.getScale(opt.outWidth, opt.outHeight, wt, ht);
		opt.inJustDecodeBounds = false;
		try {
			image = BitmapFactory.decodeFile(imagePath.getPath(),opt);
		} catch (Throwable e) {
			// Fallback decode targets a square two thirds of the screen width; with wt=720,
			// 720/3*2 = 480. If that also runs out of memory, image is null and both views get a
			// null bitmap.
			if(image!= null) {
				image.recycle();
			}
			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(imagePath.getPath(),opt);
			opt.inSampleSize = BitmapUtil.getScale(opt.outWidth, opt.outHeight, wt/3*2, wt/3*2);
			opt.inJustDecodeBounds = false;
			
			try {
				image = BitmapFactory.decodeFile(imagePath.getPath(),opt);
			} catch(OutOfMemoryError e1) {
				image = null;
			} 
		}
		// Both branches place the copy exactly over the thumbnail; only the scale type differs,
		// FIT_XY for wide images and CENTER_CROP otherwise.
		if(width>heigth) {
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, heigth);
			params.gravity = Gravity.LEFT | Gravity.TOP;
			params.leftMargin = x;
			params.topMargin = y;
			imageToMove.setLayoutParams(params);
			imageToMove.setScaleType(ScaleType.FIT_XY);
		} else {
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, heigth);
			params.gravity = Gravity.LEFT | Gravity.TOP;
			params.leftMargin = x;
			params.topMargin = y;
			imageToMove.setLayoutParams(params);
			imageToMove.setScaleType(ScaleType.CENTER_CROP);
		}
		imageToMove.setImageBitmap(image);
		FrameLayout.LayoutParams params1;
		// xx is the bottom edge of a thumbnail-sized box centred on screen: screen 1280, heigth
		// 400 gives 880/2+400 = 840. With y=300 and a bar of 100, toY = 840-700-100 = 40.
		final int xx = (metrics.heightPixels-heigth)/2 +heigth;
		toY = xx  - (y+heigth) -fragment.getTopBarHeigth();
		Log.d("xx toy",xx+" "+toY );
			// fullscreen starts at thumbnail size and centred. background gets the screen size,
			// with top margin xx-height (840-1280 = -440) and left margin (width-screenWidth)/2,
			// so it begins aligned with that box.
			params1 = new FrameLayout.LayoutParams(width, heigth);
			params1.gravity = Gravity.CENTER;
			fullscreen.setLayoutParams(params1);
			params1 = new FrameLayout.LayoutParams(metrics.widthPixels, metrics.heightPixels);
			params1.gravity = Gravity.LEFT | Gravity.TOP;
			params1.topMargin = xx-metrics.heightPixels;
			params1.leftMargin = (width-metrics.widthPixels)/2;
			background.setLayoutParams(params1);
		// The tab bar fades out after 110 ms over 400 ms; fillAfter keeps it transparent until it
		// turns GONE, and hideFullscreen clears this animation.
		AlphaAnimation anim = new AlphaAnimation(1f, 0f);
		anim.setDuration(400);
		anim.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				
				fragment.getView().setVisibility(View.GONE);
				
			}
		});
		anim.setFillAfter(true);
		anim.setStartOffset(110);
		fragment.getView().startAnimation(anim);
			
			// The copy slides down by toY over 250 ms, and fillAfter keeps it at the end position.
			TranslateAnimation trans = new TranslateAnimation(0,0,0,toY+0);
			trans.setDuration(250);
			trans.setFillAfter(true);
			trans.setAnimationListener(new AnimationListener() {
	
				@Override
				public void onAnimationStart(Animation arg0) {
					//start scaling shortly after the image starts moving
					
					imageView.postDelayed(new Runnable() {
	
						@Override
						public void run() {
							fullscreen.setVisibility(View.VISIBLE);
							imageView.setFitToScreen(true);
							imageView.setImageBitmap(image);
							FrameLayout.LayoutParams params ;
							params = new FrameLayout.LayoutParams(metrics.widthPixels, metrics.heightPixels);
							params.gravity = Gravity.LEFT | Gravity.TOP;
							final float finalHeight = metrics.heightPixels;
							final float finalWidth = metrics.widthPixels;
							// These locals shadow the fields h and w with the same parameter
							// values.
							final int h = heigth;
							final int w = width;
							final float time = 250;
							// Because step*interpolatedTime*time equals the total change times
							// interpolatedTime, size grows linearly: heigth 400 to 1280 at t=0.5
							// gives 400+440 = 840.
							final float stepY = (finalHeight - heigth)/time;
							final float stepX = (finalWidth - width)/time;	
							//top margin
							final float topMargin = 0-(xx-metrics.heightPixels);
							final float stepTopMargin = topMargin/time;
							//left margin
							final float leftMargin = 0-(width-metrics.widthPixels)/2;
							final float stepLeftMargin = leftMargin/time;
							final FrameLayout.LayoutParams params1 = params;
							Animation scaleAnimation = new Animation() {
								
								
								@Override
								protected void applyTransformation(float interpolatedTime, Transformation t) {
									Log.v("INTERPOLATION_T", Float.toString(interpolatedTime));
									
									// ceil keeps a fractional size from being truncated below the
									// target.
									int height = (int) Math.ceil( h + stepY * interpolatedTime * time);
									int width = (int) Math.ceil( w + stepX * interpolatedTime *time);
									fullscreen.getLayoutParams().height = height;
									fullscreen.getLayoutParams().width= width;
				                    fullscreen.requestLayout();
				                    //change margins
				                    int top = (int) ((xx-finalHeight) + stepTopMargin * interpolatedTime *time);
				                    params1.topMargin = top;
				                    int left = (int) ((w-metrics.widthPixels)/2 + stepLeftMargin * interpolatedTime *time);
				                    params1.leftMargin = left;
				                    background.setLayoutParams(params1);
				                    background.requestLayout();
								}
								
								@Override
								public boolean willChangeBounds() {
									// Returns true because every frame changes the layout params
									// of the views.
									return true;
								}
								
							};
							scaleAnimation.setInterpolator(new LinearInterpolator());
							scaleAnimation.setDuration(250);
							fullscreen.startAnimation(scaleAnimation);
						}
					}, 120);
				}
				
				@Override
				public void onAnimationRepeat(Animation arg0) {
				}
				
				@Override
				public void onAnimationEnd(Animation arg0) {
					
				}
				
			});
		imageToMove.setVisibility(View.VISIBLE);
		imageToMove.startAnimation(trans);
	}
	
	/**
	 * Reverses showFullscreenPicture: the view shrinks from screen size to the saved w×h, the copy
	 * slides back by toY, then the original thumbnail returns. It relies on h, w, toY, imageToMove
	 * and imageToHide from that call.
	 */
	public void hideFullscreen(){
		doneBtn.setVisibility(View.GONE);
		// Done or back: either way the picture and its Done button are no longer shown.
		isShown = false;
		isFullscreenShown = false;
		final DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);	
		FrameLayout.LayoutParams params ;
		params = new FrameLayout.LayoutParams(metrics.widthPixels, metrics.heightPixels);
		params.gravity = Gravity.LEFT | Gravity.TOP;
		final float finalHeight = h;
		final float finalWidth = w;
		final float time = 250;
		final float stepY = (metrics.heightPixels -finalHeight)/time;
		final float stepX = (metrics.widthPixels - finalWidth)/time;
		final int h1 = h;
		final int w1 = w;
		final FrameLayout.LayoutParams params1 = params;
		// Integer division happens before the float conversion. With screen 1280 and h1=400 this
		// is 440, so top runs 0 to -440, which matches the show path's xx-screenHeight.
		final float topMargin = 0-(h1-metrics.heightPixels)/2;
		final float stepTopMargin = topMargin/time;
		final float leftMargin = 0-(w1-metrics.widthPixels)/2;
		final float stepLeftMargin = leftMargin/time;
		Animation scaleAnimation = new Animation() {
			
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				Log.v("INTERPOLATION_T", Float.toString(interpolatedTime));
				
				int height = (int) Math.ceil( metrics.heightPixels - stepY * interpolatedTime * time);
				int width = (int) Math.ceil( metrics.widthPixels - stepX * interpolatedTime *time);
				fullscreen.getLayoutParams().height = height;
				fullscreen.getLayoutParams().width= width;
                fullscreen.requestLayout();
                //change margins
                int top = (int) (0 - stepTopMargin * interpolatedTime *time);
                params1.topMargin = top;
                int left = (int) (0 - stepLeftMargin * interpolatedTime *time);
                params1.leftMargin = left;
                background.setLayoutParams(params1);
                background.requestLayout();
			}
			
			@Override
			public boolean willChangeBounds() {
				return true;
			}
			
		};
		scaleAnimation.setInterpolator(new LinearInterpolator());
		scaleAnimation.setDuration(250);
		scaleAnimation.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				// 120 ms after the shrink starts, the copy slides from toY back to its original
				// position.
				imageToMove.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						TranslateAnimation trans = new TranslateAnimation(0,0,toY+0,0);
						trans.setDuration(250);
						trans.setAnimationListener(new AnimationListener() {
							
							@Override
							public void onAnimationStart(Animation animation) {
								
							}
							
							@Override
							public void onAnimationRepeat(Animation animation) {
								
							}
							
							@Override
							public void onAnimationEnd(Animation animation) {
								// The real thumbnail is shown again and the moving copy is
								// removed.
								imageToHide.setVisibility(View.VISIBLE);
								imageToMove.setVisibility(View.GONE);
							}
						});
						imageToMove.startAnimation(trans);
					}
				}, 120);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// The full-screen view is hidden only after it has shrunk to thumbnail size.
				fullscreen.setVisibility(View.GONE);
			}
		});
		
		
		AlphaAnimation anim = new AlphaAnimation(0f, 1f);
		anim.setDuration(430);
		// clearAnimation drops the fade-out that fillAfter kept, so the tab bar can be made
		// visible and fade in over 430 ms.
		fragment.getView().clearAnimation();
		fragment.getView().setVisibility(View.VISIBLE);
		fragment.getView().startAnimation(anim);
		fullscreen.startAnimation(scaleAnimation);
	}
	
	/**
	 * Any broadcast of the finish action closes this activity.
	 */
	BroadcastReceiver finishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("onReceive", "Finish in progress");
			finish();
		}
	};
	
	/**
	 * A timeline broadcast makes the fragment reload its timeline.
	 */
	BroadcastReceiver refreshTimelineReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("onReceive", "refresh in progress");
			fragment.refreshTimeline();
		} 
	};
	
	/**
	 * The same URI is the editor's input and its output, so the edited JPEG replaces the file; the
	 * fragment is told the URI first so it can use the result.
	 */
	public void startAviary(Uri selectedImage) {
		
		fragment.setOutputFileUri(selectedImage);
		
		Intent newIntent = new Intent(getBaseContext(), FeatherActivity.class);
		newIntent.setData(selectedImage);
		
		newIntent.putExtra( "API_KEY", getString(R.string.AVIARY_API_KEY));
		
		newIntent.putExtra("output", selectedImage);
		newIntent.putExtra("output-format", Bitmap.CompressFormat.JPEG.name());
		
		
		newIntent.putExtra("effect-enable-fast-preview", true);
		newIntent.putExtra("tools-list", new String[]{"SHARPNESS", "BRIGHTNESS", "CONTRAST", "SATURATION", "EFFECTS",
				"RED_EYE", "WHITEN", "DRAWING", "STICKERS", "TEXT", "BLEMISH", "MEME", "ADJUST", "ENHANCE", "COLORTEMP", "BORDERS"});
		startActivityForResult(newIntent, ACTION_REQUEST_FEATHER);
        
	}
	
	/**
	 * Requires a decoded image and a set outputFileUri. It rotates around the centre, so 90
	 * degrees on 600x450 gives 450x600, saves that to the file, then recycles both bitmaps and
	 * sets image to null.
	 */
	public void rotateImage(int degrees) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees, image.getWidth()/2, image.getHeight()/2);
		Bitmap bmp = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, false);
		Utils.saveBitmapToFile(bmp, outputFileUri);
		image.recycle();
		image = null;
		bmp.recycle();
	}
	
	/**
	 * Uses the external Pictures directory when storage is mounted, otherwise Pictures under the
	 * app's files directory. mkdir creates only the last folder level; the name is "picture" plus
	 * Utils.getPicNr plus ".jpg".
	 */
	public void setFileUri() {
		
		Log.d("set file uri ", "*****");
	
		String mFilePath = "";
		String mBaseFolderPath = "";
		if (Environment.getExternalStorageState().equals(
		        Environment.MEDIA_MOUNTED)) {
			mBaseFolderPath = Environment.getExternalStorageDirectory()
			        .toString() + File.separator + Environment.DIRECTORY_PICTURES;
		} else {
			mBaseFolderPath = getFilesDir().getAbsolutePath()+ File.separator + Environment.DIRECTORY_PICTURES;
		}
		File mFileTemp = null;
		
		final File dir = new File(mBaseFolderPath);
	
		if (!dir.exists()) {
			dir.mkdir();
	
		}
	
		mFilePath = mBaseFolderPath + File.separator + "picture"+Utils.getPicNr(getBaseContext()) +".jpg";
		mFileTemp = new File(mFilePath);
		
		outputFileUri = Uri.fromFile(mFileTemp);
		Log.d("set uri ", outputFileUri.getPath());
	}
	
	public Uri getOutputFileUri() {
		return outputFileUri;
	}
	
	public void setOutputFileUri(Uri uri) {
		this.outputFileUri = uri;
	}
	
	/**
	 * Fetches photoId from the API in the background and takes the first entry of its comments.
	 * With zero comments, comment and user stay null but the result is still true; any exception
	 * returns false and nothing is updated.
	 */
	private class RefreshComment extends AsyncTask<Void, Void, Boolean> {
		
		private String comment;
		private String user;

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				JSONObject response = APIManager.getPhotoByID(Utils.getToken(getBaseContext()), photoId, "1", Utils.getWeddingID(getBaseContext()));
				int totalcomments = response.getInt("totalcomments");
				if(totalcomments>0) {
					JSONArray array = response.getJSONArray("comments");
					JSONObject comm = array.getJSONObject(0);
					comment = comm.getString("comment");
					user = comm.getString("username");
				}
				
			} catch(Throwable e) {
				return false;
			}
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// onPostExecute runs on the UI thread, so the fragment can be updated directly.
			if(result) {
				fragment.refreshComment(position, comment, user);
			}
			super.onPostExecute(result);
			
		}
		
	}
	
	/**
	 * This and the overrides below only log around the default lifecycle behaviour.
	 */
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Log.d("onLowMemory", "***********");
	}
	
	@Override
	protected void onPause() {
		Log.d("onPause", "***********");
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		Log.d("onStop", "***********");
		super.onStop();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.d("onCofigChanged", "*** Navigator Activity ****");
	}
}
