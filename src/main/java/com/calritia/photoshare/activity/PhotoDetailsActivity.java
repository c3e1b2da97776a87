/*
 * Displays one wedding photo fetched by its id, with who added it, its love count, first comment
 * and a live elapsed-time label, and lets the user love it, share it, comment on it and open it
 * full screen. GetPhotoTask fetches the photo into the shared data field and then wires every
 * button that needs the response. Opening the comments screen and returning with RESULT_OK
 * triggers RefreshComment, which updates only the first-comment text. A Timer drives MyTimerTask,
 * which updates the elapsed label once a minute on the UI thread. showFullscreenPicture and
 * hideFullscreen animate the picture between its spot on the page and full screen; hide relies on
 * the sizes and offset that show stores in h, w and toY.
 */
package com.calritia.photoshare.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.AndroidException;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.calritia.photoshare.APIManager.APIManager;
import com.calritia.photoshare.R;
import com.calritia.photoshare.util.BitmapManager;
import com.calritia.photoshare.util.BitmapUtil;
import com.calritia.photoshare.util.ChangeLoveTask;
import com.calritia.photoshare.util.Utils;

import it.sephiroth.android.library.imagezoom.MyImageViewTouch;

import java.net.SocketTimeoutException;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoDetailsActivity extends Activity {

	private Button backBtn;
	private Button refreshBtn;
	private TextView brideName;
	private TextView groomName;
	private TextView weddingDate;
	private LinearLayout pictureFrame;
	private ImageView imageToMove;
	private LinearLayout blackBackground;
	private LinearLayout topBar;
	private LinearLayout separator;
	
	//return button
	private Button doneBtn;

	/**
	 * Bitmap decoded from the temporary file for full-screen viewing; it is recycled before the
	 * next decode replaces it.
	 */
	private Bitmap image;

	private String id;
	/**
	 * Last photo response; GetPhotoTask writes it and the love callback edits its "loved" and
	 * "totalloves" so the next toggle starts from the current state.
	 */
	private JSONObject data;
	private TextView loves;
	private TextView addedByName;
	private ImageView picture;
	private TextView uploadedTime;
	private Button loveBtn;
	private Button commentBtn;
	private TextView comment;
	private TextView elapsedTime;
	private Button shareBtn;
	private TextView userText;
	private ImageView profilePic;
	
	//timer
	private Timer mTimer;
	/**
	 * Set once the elapsed-time task is scheduled, so a refresh that reruns GetPhotoTask does not
	 * add a second task to mTimer.
	 */
	private boolean isTimerStarted;
	
	//fullscreen
	private MyImageViewTouch imageView;
	private RelativeLayout background;
	/**
	 * Set by showFullscreenPicture (picture height and width and the slide distance of
	 * imageToMove) and read back by hideFullscreen to reverse the animation.
	 */
	private int toY, h, w;
	private FrameLayout fullscreen;
	private boolean isFullscreenShown;
	/**
	 * Tracks whether the Done button is visible in full screen; a long click toggles it and
	 * hideFullscreen resets it.
	 */
	private boolean isShown = false;
	private BitmapManager manager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photodetail_layout);
		
		isTimerStarted = false;
		mTimer = new Timer();
		// Photo id passed by the caller; every request and the comments screen use it.
		id = getIntent().getStringExtra("id");

		topBar = (LinearLayout)findViewById(R.id.graybar);
		separator = (LinearLayout)findViewById(R.id.separator);
		blackBackground = (LinearLayout)findViewById(R.id.blackBackground);
		
		backBtn = (Button) findViewById(R.id.buttonBack);
		backBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		refreshBtn = (Button) findViewById(R.id.buttonRefresh);
		refreshBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A refresh reruns the whole fetch, so text, love state and the first comment are
				// reloaded; the timer guard stops a duplicate timer task.
				if (Utils.HaveNetworkConnection(getBaseContext()))
					new GetPhotoTask().execute();
				else
					Utils.InternetAlertBox(PhotoDetailsActivity.this);
			}
		});
		
		brideName = (TextView) findViewById(R.id.brideName);
		brideName.setText(Utils.getBrideName(getBaseContext()));
		
		groomName = (TextView) findViewById(R.id.groomName);
		groomName.setText(Utils.getGroomName(getBaseContext()));
		
		weddingDate = (TextView) findViewById(R.id.weddingDate);
		weddingDate.setText(Utils.getWeddingDate(getBaseContext()));
		
		pictureFrame = (LinearLayout)findViewById(R.id.picture_frame);
		imageToMove = (ImageView) findViewById(R.id.imageViewToMove);
		
		shareBtn = (Button)findViewById(R.id.buttonShare);
		addedByName = (TextView)findViewById(R.id.textViewFromName);
		picture = (ImageView)findViewById(R.id.photoImageView);
		commentBtn = (Button)findViewById(R.id.buttonComment);
		loves = (TextView)findViewById(R.id.nrOfLoves);
		loveBtn = (Button)findViewById(R.id.buttonLove);
		uploadedTime = (TextView)findViewById(R.id.textTimestamp);
		comment = (TextView)findViewById(R.id.firstComment);
		commentBtn = (Button)findViewById(R.id.buttonComment);
		elapsedTime = (TextView)findViewById(R.id.textTime);
		userText = (TextView)findViewById(R.id.userText);
		profilePic = (ImageView)findViewById(R.id.profilePicture);
		
		manager = new BitmapManager(getBaseContext());
		
		// call photo
		if (Utils.HaveNetworkConnection(getBaseContext()))
			new GetPhotoTask().execute();
		else
			Utils.InternetAlertBox(this);
		
		//fullscreen
		fullscreen = (FrameLayout)findViewById(R.id.fullscreen_pic);
		imageView = (MyImageViewTouch) findViewById(R.id.photoView);
		background = (RelativeLayout) findViewById(R.id.RootView);
		// doneBtn is assigned further down, but the listener only reads it when a long click
		// happens, after onCreate has finished.
		imageView.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				if (isShown == true){
	    			doneBtn.setVisibility(View.GONE);
	    			isShown = false;
	    		}	else {
	    			doneBtn.setVisibility(View.VISIBLE);
	    			isShown = true;
	    		}
				return true;
			}
		});
		
		
		//done button layout
		doneBtn = (Button)findViewById(R.id.buttonDone);
		// Hidden at start; it appears only after a long click on the full-screen picture.
		doneBtn.setVisibility(View.GONE);
		doneBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				hideFullscreen();
				
			}
		});
		
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent
				.onStartSession(this, getString(R.string.FLURRY_KEY));
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public void onBackPressed() {
		// While the picture is full screen, Back animates it closed instead of leaving the screen.
		if (isFullscreenShown){
			
			hideFullscreen();
			isFullscreenShown = false;
			
		} else				
			super.onBackPressed();
	}
	
	/**
	 * Request code 5 matches the one the comments button passes to startActivityForResult, so only
	 * a return from CommentsActivity refreshes the comment.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// CHECK THAT THE RESULT CAME FROM THE COMMENTS ACTIVITY
		if ( resultCode ==RESULT_OK && requestCode==5 ) {
			// REFRESH COMMENT

			new RefreshComment().execute();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Utils.unbindDrawables(findViewById(R.id.RootView3));
		// mTimer is cancelled so MyTimerTask stops posting text updates, and it is nulled so the
		// null check in GetPhotoTask skips scheduling.
		if(mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
	}
	
	// DOWNLOAD PHOTO TASK
	private class GetPhotoTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// RESET PIC
			picture.setImageBitmap(null);	
		}

		/**
		 * Stores the response in the shared data field instead of returning it; onPostExecute
		 * reads it only when the result is true.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				data = APIManager.getPhotoByID(Utils.getToken(getBaseContext()), id, "1", Utils.getWeddingID(getBaseContext()));
			}catch (SocketTimeoutException e) {
				// Failures are caught on the background thread, so the toast and the dialogs are
				// posted to the UI thread before false is returned.
				runOnUiThread(new Runnable() {
					public void run() {
						Log.d("err", "TimeoutException");
						Utils.showToast("Your internet connection is too slow. Try again", getBaseContext());
					}
				});			
				return false;
			} catch (final AndroidException e) {
				runOnUiThread(new Runnable() {
					public void run() {
						Utils.errorDialog(PhotoDetailsActivity.this,
								e.getMessage(), true, null);
					}
				});
				return false;
			}  catch (Throwable e) {
				
				runOnUiThread(new Runnable() {
					public void run() {
						Utils.errorDialog(PhotoDetailsActivity.this,
								"An error occured", true, null);
					}
				});

				return false;
			} 
			return true;

		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			// On false the views stay as they were, with the picture cleared in onPreExecute.
			if (result) {
				// SHOW STUFF
				String picUrl = null;
				String userid = null;
				String photo_url = "";
				int totalloves = 0, loved = 0;
				String fromName = "";
				long timestamp = 0;

				// Keys are read in order and the first missing one jumps to the catch, so values
				// after it keep the defaults above, for example loved 0 and photo_url "".
				try {
					fromName = data.getString("addedby");
					picUrl = data.getString("photourl");
					totalloves = data.getInt("totalloves");
					data.getInt("totalcomments");
					timestamp = data.getLong("date");	
					int totalcomments = data.getInt("totalcomments");
					userid = data.getString("addedbyuserid");
					loved = data.getInt("loved");
					photo_url = data.getString("addedbyphoto");
					
					//get first comment
					if (totalcomments > 0){
						JSONArray q = data.getJSONArray("comments");
						JSONObject comm = q.getJSONObject(0);
						String c = comm.getString("comment");
						userText.setText(comm.getString("username"));
						comment.setText(c);
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				
				if (loved == 0)
					loveBtn.setSelected(false);
				else 
					loveBtn.setSelected(true);
				
				// The "date" value is compared in seconds; dividing by 60 gives whole minutes, so
				// a photo posted 5400 seconds ago gives 90.
				long tsLong = System.currentTimeMillis() / 1000;
				long elapsed = (tsLong - timestamp)/60;
				//update elapsed time every minute
				
				if (mTimer != null) {
					// Delay 0 with a 60000 ms period means the first label appears at once and
					// then updates every minute.
					if (!isTimerStarted){
						mTimer.schedule(new MyTimerTask(elapsed), 0, 60000);
						isTimerStarted = true;
					}
				}
				DisplayMetrics metrics = new DisplayMetrics();
			       getWindowManager().getDefaultDisplay().getMetrics(metrics);
				picture.setTag(picUrl);
				Log.d("screen width", ""+metrics.widthPixels);
				// The picture is requested at full screen size; the profile photo below is
				// requested at 40 by 40.
				manager.displayImage(picUrl, picture, metrics.widthPixels, metrics.heightPixels, true);
				
				profilePic.setTag(photo_url);
				manager.displayImage(photo_url, profilePic, 40, 40, false);
				
				addedByName.setText(fromName);
				loves.setText(""+totalloves);
				uploadedTime.setText(Utils.getDateString(timestamp));
				
				picture.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Nothing opens until the image has loaded; the drawable is then taken to
						// be a BitmapDrawable.
						if (((ImageView) v).getDrawable() != null) {
							Bitmap bmp = ((BitmapDrawable) picture.getDrawable()).getBitmap();
							int[] location = new int[2];
							picture.getLocationOnScreen(location);
							Log.d("image x y", location[0]+" "+ location[1]);
							if (bmp != null) {
								try {
									// The bitmap is written to a temporary file so
									// showFullscreenPicture can decode its own, possibly
									// downsampled, copy from the returned Uri; the picture's
									// on-screen position and size are where the animation starts.
									Uri uri = Utils.saveBitmapTemp(bmp, getBaseContext());
									showFullscreenPicture(uri, imageToMove, location[0], location[1], picture.getWidth(), picture.getHeight(), pictureFrame);
									
								} catch (Exception e) {
									Log.d("exception", e.toString());
								}
							}
						}
						
					}
				});

				// A final copy is needed because the anonymous listener below captures it.
				final String user_id = userid;
				shareBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						picture.setDrawingCacheEnabled(true);
						Bitmap bitmap = picture.getDrawingCache();
						Utils.showShareDialog(bitmap, id, PhotoDetailsActivity.this, null, Utils.getBrideName(getBaseContext())+" & "+ Utils.getGroomName(getBaseContext()), user_id, "");
					}
				});
				
				// The requested state is the opposite of data's "loved", which the refresh below keeps
				// current: "1" when it is 0 and "0" when it is 1.
				loveBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						new ChangeLoveTask(new ChangeLoveTask.RefreshJSON() {
							
							@Override
							public void refresh(int totalloves, int loved) {
								try {
									data.remove("totalloves");
									data.put("totalloves", totalloves);
									data.remove("loved");
									data.put("loved", loved);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}, loveBtn, getBaseContext(), loves).execute(id, Integer.toString(Math.abs(data.optInt("loved") - 1)));
					}
				});
				
				commentBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getBaseContext(), CommentsActivity.class);
						intent.putExtra("photoid", id);
						// The request code 5 here is what onActivityResult checks before
						// refreshing the comment.
						startActivityForResult(intent, 5);
						
					}
				});
			}

		}

	}

	 /**
	  * Formats elapsed minutes as a short label, choosing the largest unit that is above zero.
	  */
	 public class MyTimerTask extends TimerTask {
		  private long minutes = 0;
	      private Handler mHandler;
	      
	      public MyTimerTask (long minutes){
	    	  this.minutes = minutes;
	    	  // Built in onPostExecute on the UI thread, so this Handler posts to the main looper,
	    	  // while run() itself executes on the Timer thread.
	    	  mHandler = new Handler();
	      }
		 
	      @Override
	      public void run() {
	    	  // Incremented before formatting, so the first label shows one minute more than the
	    	  // value passed in.
	    	  minutes++;
	    	 String date = "";
			 long hours = minutes /60;
			 long days = hours/24;
			 long weeks = days/7;
			 long months = weeks/4;
			 // Example: 3000 minutes gives hours 50 and days 2, so "2d"; 40320 minutes gives weeks
			 // 4 and months 1, so "1mo"; 91 minutes gives "1h".
			 if (months > 0){
				 date = months+"mo";
			 }
			 else if (weeks < 4 && weeks > 0){
				 date = weeks+"w";
			 }
			 
			 else if (days < 7 && days > 0){
				 date = days+"d";
			 }
			 
			 else if (hours < 24 && hours > 0){
				 date = hours+"h";
				 
			 }
			 
			 else if (minutes < 60){
				 date = minutes+"m";
			 }
			 // The result is copied to a final local so the posted Runnable can read it.
			 final String d = date;
			  	  mHandler.post(new Runnable() {
			  		  public void run() {
			  			Log.d("date", d);
			  			elapsedTime.setText(d); 
			  		  }
			     });
	         }
	     }
	
	 /**
	  * Refetches the photo after the comments screen returns and replaces only the first-comment
	  * user and text.
	  */
	 private  class RefreshComment extends AsyncTask<Void, Void, Boolean> {
		
		 /**
		  * This field shadows the activity's comment TextView, so onPostExecute reaches the view
		  * through PhotoDetailsActivity.this.comment.
		  */
		 private String comment;
		 private String user;
		 
		@Override
		protected Boolean doInBackground(Void... params) {
		
			try {
				JSONObject object = APIManager.getPhotoByID(Utils.getToken(getBaseContext()), id, "1", Utils.getWeddingID(getBaseContext()));
				int totalcomments = object.getInt("totalcomments");
				// With no comments, comment and user stay null and are still passed to setText
				// when the result is true.
				if (totalcomments > 0){
					JSONArray q = object.getJSONArray("comments");
					JSONObject comm = q.getJSONObject(0);
					comment = comm.getString("comment");
					user = comm.getString("username");
				}
			} catch (Throwable e ) {
				return false;
		
			}
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result){
			if (result){
				userText.setText(user);
				PhotoDetailsActivity.this.comment.setText(comment);
				}
			super.onPostExecute(result);
		}
		
	}

		/**
		 * Places imageToMove over the original picture, hides the original frame, then slides
		 * imageToMove while a 100 ms delayed step grows the zoomable view from the picture's size
		 * to full screen and fades in the black backdrop.
		 */
		public void showFullscreenPicture (Uri uri, ImageView imageToMove, int x, int y, int width, int heigth, final LinearLayout imageToHide){
			h = heigth;
			w= width;
			// Screen y minus the combined height of the top bar and separator, giving the
			// picture's top within the content below them.
			int statusBarOffset = y - this.getTopBarHeigth(); 
			imageToHide.setVisibility(View.INVISIBLE);
			isFullscreenShown = true;
			
			BitmapFactory.Options options =  new BitmapFactory.Options();
	        options.inJustDecodeBounds = true;
	        // The old bitmap is detached from imageView before it is recycled, so the view never
	        // draws a recycled bitmap.
	        if (image != null){
	        	 imageView.setImageBitmap(null);
	        	 image.recycle();
	        }
	        // With inJustDecodeBounds set, this call only fills outWidth and outHeight, which feed
	        // the sample size.
	        BitmapFactory.decodeFile(uri.getPath(), options);
	        int width_t = Utils.getScreenSize(getBaseContext());
	        options.inSampleSize = BitmapUtil.getScale(options.outWidth, options.outHeight, width_t, width_t);
	        options.inJustDecodeBounds = false;
	        try {
				this.image = BitmapFactory.decodeFile(uri.getPath(), options);
			} catch (Throwable e ) {
				// The first decode failed, so it is retried with a target of two thirds of the
				// screen size; if that also runs out of memory, image is null and the views get no
				// bitmap.
				if (image != null)
					 image.recycle();
				options.inJustDecodeBounds = true;
		        BitmapFactory.decodeFile(uri.getPath(), options);
		        // Example: a screen size of 1080 gives 1080/3*2 = 720 as the target.
		        options.inSampleSize = BitmapUtil.getScale(options.outWidth, options.outHeight, width_t/3*2, width_t/3*2);
		        options.inJustDecodeBounds = false;
		        try {
		        	this.image = BitmapFactory.decodeFile(uri.getPath(), options);
				} catch (OutOfMemoryError er) {
					image = null;
				}
			}
			// Both branches use the same size and margins; landscape pictures stretch with FIT_XY
			// and others use CENTER_CROP.
			if (width > heigth ) {
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, heigth);
				params.gravity = Gravity.TOP|Gravity.LEFT;
				params.leftMargin = x;
				params.topMargin = statusBarOffset;
				imageToMove.setLayoutParams(params);
				imageToMove.setScaleType(ScaleType.FIT_XY);
			}
			else
			{
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, heigth);
				params.gravity = Gravity.TOP|Gravity.LEFT;
				params.leftMargin = x;
				params.topMargin = statusBarOffset;
				imageToMove.setLayoutParams(params);
				imageToMove.setScaleType(ScaleType.CENTER_CROP);
			}
			
			
			imageToMove.setImageBitmap(image);
			
			final DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// Bottom edge of the picture if it were centred vertically on screen; with a screen
			// height of 1920 and a picture height of 600, xx = 660 + 600 = 1260.
			final int xx =  ((metrics.heightPixels - heigth)/2+heigth);
			toY = xx - statusBarOffset - heigth - getTopBarHeigth();
			Log.d("xx toy", xx+" "+toY);
			
			
			// The full-screen view starts at the picture's own size, centred, and grows from
			// there.
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, heigth);
			params.gravity = Gravity.CENTER;
			fullscreen.setLayoutParams(params);
			// The background starts shifted so it lines up with the small picture: with the
			// numbers above, topMargin = 1260 - 1920 = -660, and leftMargin is 0 when the picture
			// is as wide as the screen.
			final FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(metrics.widthPixels, metrics.heightPixels);
			params1.topMargin = xx-metrics.heightPixels;
			params1.leftMargin = (width - metrics.widthPixels)/2;
			background.setLayoutParams(params1);
			final int h = heigth;
			final int w = width;
			// setFillAfter keeps imageToMove at the slid position, which hideFullscreen later
			// undoes by translating from toY back to 0.
			TranslateAnimation translate = new TranslateAnimation(0, 0, 0, toY+0);
			translate.setDuration(200);
			translate.setFillAfter(true);
			translate.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					// The 100 ms delay lets the slide get under way before the zoomable copy
					// appears and starts growing.
					imageView.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							fullscreen.setVisibility(View.VISIBLE);
							imageView.setFitToScreen(true);
							imageView.setImageBitmap(image);
							AnimationSet animationSet = new AnimationSet(false);
							AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
							alpha.setDuration(150);
							final FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(metrics.widthPixels, metrics.heightPixels);
							
							final float finalHeight = metrics.heightPixels;	
							float finalWidth = metrics.widthPixels;
							
							// Each step is multiplied by it*200, so size and margins move linearly
							// from the start value at it 0 to the final value at it 1; for a 600
							// high picture on a 1920 screen, it 0.5 gives a height of 1260.
							final float stepY = (finalHeight - h)/200.0f;
							final float stepX = (finalWidth - w)/200.0f;
							
							
							final float stepTopMargin =  (0-(xx-metrics.heightPixels))/200.0f;
							final float stepLeftMargin =  (0-(w - metrics.widthPixels)/2)/200.0f;
							
							Animation animation = new Animation() {

								@Override
								protected void applyTransformation(float it, Transformation t) {
									Log.v("INTERPOLATION_T", Float.toString(it));
									
									//animate view dimensions
									double e = stepY*it*200+h;
									int newHeigth = (int)Math.ceil(e);
									double t1=stepX*it*200+w;
									int newWidth = (int)Math.ceil(t1);
									fullscreen.getLayoutParams().height = newHeigth ;
									fullscreen.getLayoutParams().width = newWidth;
									fullscreen.requestLayout();
									
									// The top margin goes from xx - finalHeight (-660 in the
									// example) to 0, so the background ends flush with the screen.
									params1.topMargin = (int) ((xx-finalHeight) + (stepTopMargin*it*200));
									params1.leftMargin = (int) ((w - metrics.widthPixels)/2
											+ stepLeftMargin*it*200);
									background.setLayoutParams(params1);
									background.requestLayout();
					    		}
								
								
								@Override
								public boolean willChangeBounds() {
									return true;
								}
								
								
								
							};
							
							animation.setInterpolator(new LinearInterpolator());
							animation.setDuration(200);
							animationSet.addAnimation(animation);
							animationSet.addAnimation(alpha);
							fullscreen.startAnimation(animationSet);
						}
					}, 100);
					
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {				
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
				}
			});
			// The backdrop fades in over 300 ms after a 90 ms offset, behind the sliding picture.
			AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
			alpha.setDuration(300);
			alpha.setStartOffset(90);
			blackBackground.setVisibility(View.VISIBLE);
			blackBackground.startAnimation(alpha);
			imageToMove.setVisibility(View.VISIBLE);
			
			imageToMove.startAnimation(translate);		
		
		}
		
		/**
		 * Reverses showFullscreenPicture: the full-screen view shrinks back to the stored picture
		 * size, then imageToMove slides home and the original frame reappears; it must follow a
		 * show call, since it reads the h, w and toY that show stored.
		 */
		public void hideFullscreen(){
			
			doneBtn.setVisibility(View.GONE);
			// Done or back: either way the picture and its Done button are no longer shown.
			isShown = false;
			isFullscreenShown = false;
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			final FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(metrics.widthPixels, metrics.heightPixels);
			
			// These read the fields this.h and this.w; the locals h and w declared below shadow
			// them inside the animation and hold the screen size.
			float finalHeight = this.h;	
			float finalWidth = this.w;
			
			final float stepY = (metrics.heightPixels - finalHeight)/200.0f;
			final float stepX = (metrics.widthPixels - finalWidth)/200.0f;
			
			final float stepTopMargin =  (0-((this.h-metrics.heightPixels)/2))/200.0f;
			final float stepLeftMargin =  (0-(this.w - metrics.widthPixels)/2)/200.0f;
			
			final int h = metrics.heightPixels;
			final int w = metrics.widthPixels;
			
			Animation animation = new Animation() {

				@Override
				protected void applyTransformation(float it, Transformation t) {
					Log.v("INTERPOLATION_T", Float.toString(it));
					
					//animate view dimensions
					
					double e = h - stepY*it*200;
					int newHeigth = (int)Math.ceil(e);
					double t1=w - stepX*it*200;
					int newWidth = (int)Math.ceil(t1);
					
					fullscreen.getLayoutParams().height = newHeigth ;
					fullscreen.getLayoutParams().width = newWidth;
					fullscreen.requestLayout();
					// Works out to (this.h - screen height) / 2 times it, so the top margin moves
					// from 0 to -660 for a 600 high picture on a 1920 screen, matching where the
					// show animation began.
					params1.topMargin = (int) (0 - stepTopMargin*it*200);
					params1.leftMargin = (int) (0 - stepLeftMargin*it*200);
					background.setLayoutParams(params1);
					background.requestLayout();
	    		}
				
				
				@Override
				public boolean willChangeBounds() {
					return true;
				}
				
				
				
			};
			
			animation.setInterpolator(new LinearInterpolator());
			animation.setDuration(200);
			animation.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					 // After 100 ms imageToMove slides from toY back to its start, so it lands
					 // over the frame as the full-screen view shrinks.
					 imageToMove.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							TranslateAnimation translate = new TranslateAnimation(0, 0, toY+0, 0 );
							translate.setDuration(200);
							translate.setAnimationListener(new Animation.AnimationListener() {
								
								@Override
								public void onAnimationStart(Animation animation) {
								}
								
								@Override
								public void onAnimationRepeat(Animation animation) {
								}
								
								@Override
								public void onAnimationEnd(Animation animation) {
									// The original picture frame is shown again only once
									// imageToMove is back in place, and then imageToMove is
									// removed.
									pictureFrame.setVisibility(View.VISIBLE);
									imageToMove.setVisibility(View.GONE);
								}
							});
							
							imageToMove.startAnimation(translate);	
						}
					}, 100);

				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					// After shrinking to picture size, the full-screen view is removed from the
					// layout.
					fullscreen.setVisibility(View.GONE);
				}
			});
			
			fullscreen.startAnimation(animation);
			
			// The backdrop fades out over the same 200 ms and is set to GONE when the fade ends.
			AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
			anim.setDuration(200);
			anim.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					blackBackground.setVisibility(View.GONE);
					
				}
			});
			
			blackBackground.startAnimation(anim);
		}
		
		/**
		 * Combined height of the top bar and separator; the heights are 0 until layout has run, so
		 * it is meaningful only after the screen is drawn, as when the picture is clicked.
		 */
		public int getTopBarHeigth(){
			Log.d("topbar ", topBar.getHeight()+" "+ separator.getHeight());
			return topBar.getHeight()+separator.getHeight();
		}
}
