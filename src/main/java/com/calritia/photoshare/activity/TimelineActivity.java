/*
 * Shows a wedding's photo timeline in a pull-to-refresh list and uploads photos the user adds, one
 * at a time, behind an animated progress bar. onCreateView wires the views and restores pending
 * images from the saved photos array. When a connection exists it also starts GetTimelineTask and
 * a notification count fetch; the task loads photos in the background and hands them to the
 * adapter on the main thread. New photos enter through uploadListener.upload, which base64-encodes
 * them onto the imagesToUpload and captions stacks and then either starts an UploadTask or,
 * offline, appends the image to the saved array. UploadTask pops the top pair, sends it through
 * addPhoto and postData, and when its collapse animation ends feeds the next pending image back
 * through uploadListener. The stacks, the isUploading flag and the saved array are shared by the
 * retry and exit buttons, the tasks and refreshTimeline.
 */
package com.calritia.photoshare.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.AndroidException;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.telveto.android.slideout.SlideoutActivity;
import com.calritia.photoshare.APIManager.APIConfig;
import com.calritia.photoshare.APIManager.APIManager;
import com.calritia.photoshare.R;
import com.calritia.photoshare.adapter.TimelineAdapter;
import com.calritia.photoshare.model.CountingUrlEncodedFormEntity;
import com.calritia.photoshare.model.TimelineDetails;
import com.calritia.photoshare.util.GetNotificationNr;
import com.calritia.photoshare.util.Utils;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimelineActivity extends Fragment {
	/**
	 * Assigned only in onCreateView, so it is null until the view has been created, and calling
	 * upload on it earlier throws a NullPointerException.
	 */
	public UploadListener uploadListener;
	private ProgressBar uploadProgress;
	private LinearLayout progressLayout;
	private TextView progressText,nrOfPhotos,notificationNr,notificationText;
	private ImageView refreshView,exitView;
	private PullToRefreshListView timelineList;
	private TimelineAdapter adapter;
	private TextView brideName,groomName,weddingDate;
	private TimelineDetails timelineDetails;
	private Button settingsBtn,refreshButton,buttonBack,allGuestsBtn;
	/**
	 * Photo id of the last entry in the most recently loaded page, passed to the adapter; a pull
	 * refresh resets it to 0, and an empty page leaves its previous value in place.
	 */
	private int lastphotoid=0;
	/**
	 * Bitmap from the latest upload call; the retry button starts a new UploadTask with it and the
	 * exit button recycles it.
	 */
	private Bitmap photo;
	private RelativeLayout uploadBar;
	private ImageView uploadImage;
	private LinearLayout noInternetLayout,topBar,separator;
	/**
	 * True from UploadTask.onPreExecute until its onPostExecute; while it is set, upload only
	 * queues the photo and the back button does nothing.
	 */
	private boolean isUploading;
	/**
	 * Pending images as base64 strings; because this is a stack, the most recently added photo is
	 * sent first. captions runs parallel to it, but images restored from the saved array get no
	 * caption, so captions can hold fewer entries than imagesToUpload.
	 */
	private Stack<String> imagesToUpload=new Stack<String>();
	private Stack<String> captions=new Stack<String>();
	/**
	 * Request code for the menu started from the back button; onActivityResult reloads only for
	 * this code.
	 */
	private static final int SLIDE_OUT=12;
	private String caption="";
	/**
	 * Bound to the looper of the thread that constructs the fragment, and used to post upload
	 * progress from the upload thread to the progress bar.
	 */
	private Handler handler=new Handler();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View v= inflater.inflate(R.layout.timeline_layout, container,false);
		timelineList=(PullToRefreshListView)v.findViewById(R.id.listTimeline);
		// Stops the list from scrolling while a refresh runs.
		timelineList.setDisableScrollingWhileRefreshing(true);
		timelineList.setOnRefreshListener(new OnRefreshListener<ListView>(){
			@Override
			public void onRefresh(
					PullToRefreshBase<ListView> refreshView) {
				lastphotoid=0;
				if(getActivity()!=null){
					if(Utils.HaveNetworkConnection(getActivity().getBaseContext())){
						timelineList.setVisibility(View.VISIBLE);
						noInternetLayout.setVisibility(View.GONE);
						// Passing true skips the blocking progress dialog, since the list's own
						// refresh header is already showing.
						new GetTimelineTask(true).execute();
						new GetNotificationNr(TimelineActivity.this).execute(Utils.getWeddingID(getActivity().getBaseContext()));
					}else{
						noInternetLayout.setVisibility(View.VISIBLE);
						timelineList.onRefreshComplete();
						// With no connection, the list is emptied and the spinner is stopped. The
						// adapter stays on the list, so the next load shows its photos again.
						adapter.setPhotos(new JSONArray());
						adapter.notifyDataSetChanged();
					}
				}	
			}});
		
		// Besides the activity, the adapter receives the inner ListView and the imageViewToMove
		// view from this layout.
		adapter=new TimelineAdapter(getActivity(),timelineList.getRefreshableView(),(ImageView)v.findViewById(R.id.imageViewToMove));
		timelineList.getRefreshableView().setAdapter(adapter);
		// Only the refreshing state shows text; pulling and releasing show empty labels.
		timelineList.setRefreshingLabel("Updating...");
		timelineList.setReleaseLabel("");
		timelineList.setPullLabel("");
		
		
		settingsBtn=(Button)v.findViewById(R.id.buttonSettings);
		settingsBtn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				getActivity().startActivity(new Intent(getActivity().getBaseContext(),SettingsActivity.class));
			}});
		
		brideName=(TextView)v.findViewById(R.id.brideName);
		groomName=(TextView)v.findViewById(R.id.groomName);
		weddingDate=(TextView)v.findViewById(R.id.weddingDate);
		notificationNr=(TextView)v.findViewById(R.id.notificationText);
		notificationText=(TextView)v.findViewById(R.id.notText);
		notificationText.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// The badge is reset to "0" locally when the notifications screen opens, without
				// asking the server; it keeps that value until setNotificationNr writes a new
				// count.
				startActivity(new Intent(getActivity().getBaseContext(),NotificationsActivity.class));
				notificationNr.setText("0");
			}});
		topBar=(LinearLayout)v.findViewById(R.id.graybar);
		separator=(LinearLayout)v.findViewById(R.id.separator);
		buttonBack=(Button)v.findViewById(R.id.buttonBack);
		buttonBack.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if(!isUploading){
					// Converts 40 dp to whole pixels for the current screen density; for example,
					// a density of 2.0 gives 80 px, and the cast drops any fraction.
					int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
					// prepare activity to be animatable
					SlideoutActivity.prepare(getActivity(), R.id.inner_content, pixels,1,buttonBack);
					// start next activity and make out own animation to be sure only one animation is applied to next activity
					startActivityForResult(new Intent(getActivity().getBaseContext(), MenuActivity.class),SLIDE_OUT);
					getActivity().overridePendingTransition(0, 0);
				}				
			}});
		
		allGuestsBtn=(Button)v.findViewById(R.id.buttonAllGuests);
		allGuestsBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
				// Same slide-out setup as the back button but with 0 as the fourth argument, and
				// started with startActivity, so returning from the guests screen never reaches
				// onActivityResult.
				SlideoutActivity.prepare(getActivity(), R.id.inner_content, pixels,0,allGuestsBtn);
				getActivity().startActivity(new Intent(getActivity().getBaseContext(),AllGuestsActivity.class));
				getActivity().overridePendingTransition(0, 0);
			}});
		
		uploadBar=(RelativeLayout)v.findViewById(R.id.uploadBar);
		uploadImage=(ImageView)v.findViewById(R.id.imagePreview);
		uploadProgress=(ProgressBar)v.findViewById(R.id.uploadProgress);
		progressLayout=(LinearLayout)v.findViewById(R.id.progressLayout);
		nrOfPhotos=(TextView)v.findViewById(R.id.nrOfPhotos);
		refreshView=(ImageView)v.findViewById(R.id.imageViewRefresh);
		refreshView.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// The failed photo is still on top of the stacks (kept without network, or pushed
				// back by the failed attempt), so a retry uploads it again.
				refreshView.setVisibility(View.GONE);
				exitView.setVisibility(View.GONE);
				if(Utils.HaveNetworkConnection(getActivity().getBaseContext())){
					// The bitmap given to the task is used only to be recycled after a successful
					// upload.
					new UploadTask(photo).execute();
				}else{
					// Still offline, so the bar returns to its failed state with retry and exit
					// shown again.
					progressText.setVisibility(View.VISIBLE);
					progressText.setText("Failed");
					refreshView.setVisibility(View.VISIBLE);
					exitView.setVisibility(View.VISIBLE);				
				}
			}});
		
		exitView=(ImageView)v.findViewById(R.id.imageViewExit);
		exitView.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Keeps the full width and scales the height from 1 to 0 around the absolute point
				// (1 px, 1 px), so the bar collapses upward over 500 ms; fillAfter holds it
				// collapsed until onAnimationEnd hides it.
				ScaleAnimation anim=new ScaleAnimation(1f, 1f, 1f, 0, 1f, 1f);
				anim.setDuration(500);
				anim.setFillAfter(true);
				anim.setAnimationListener(new AnimationListener(){
					@Override
					public void onAnimationStart(Animation animation) {
					}
					@Override
					public void onAnimationEnd(Animation animation) {
						uploadBar.setVisibility(View.GONE);
						// Once the bar has collapsed, the next pending photo starts through
						// uploadListener, which pushes it back and uploads it. Restored images have
						// no caption, so an empty captions stack falls back to "".
						if(!imagesToUpload.isEmpty()){
							uploadListener.upload(Utils.decodeToBitmap(imagesToUpload.pop()),captions.isEmpty()?"":captions.pop());
						}
							
					}
					@Override
					public void onAnimationRepeat(Animation animation) {
					}});
				// Resets the bar to its finished look before it collapses, so the progress starts
				// at 0 for the next photo.
				uploadProgress.setProgress(0);
				progressLayout.setVisibility(View.GONE);
				progressText.setVisibility(View.VISIBLE);
				progressText.setText("Finished");
				uploadBar.startAnimation(anim);
				// After recycling, the bitmap in photo can no longer be drawn; photo still refers
				// to it until the next upload call replaces it.
				if(photo!=null){
					 photo.recycle();	
				} 
				try{
					// Exit discards the top pending image and its caption. On an empty stack the
					// EmptyStackException is caught and ignored.
					imagesToUpload.pop();
					captions.pop();
				}catch(Throwable e) {e.printStackTrace();}
				try {
					// Trims the saved offline array so it holds no more entries than are still
					// pending. With 3 saved entries and 2 images left on the stack, the entry at
					// the last index is removed, leaving 2 to be restored later. A stored string
					// that is not a JSON array throws, and the save is skipped.
					JSONArray photosArray=new JSONArray(Utils.getPhotosArray(getActivity().getBaseContext()));
					Log.d("photos array",""+photosArray.length());
					if(photosArray.length()>imagesToUpload.size()){
						photosArray=Utils.remove(photosArray.length()-1, photosArray);
					}	
					Log.d("photos array",""+photosArray.length());
					Utils.savePhotosArray(getActivity(), photosArray.toString());
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}});
		// progressText is looked up after the listeners above that use it; this works because
		// those listeners only run on later clicks.
		progressText=(TextView)v.findViewById(R.id.progressText);
		/* End upload views */
		
		noInternetLayout=(LinearLayout)v.findViewById(R.id.nointernet);
		
		refreshButton=(Button)v.findViewById(R.id.buttonRefresh);
		refreshButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// Unlike a pull refresh, this reload shows the blocking progress dialog and leaves
				// lastphotoid as it is.
				if(Utils.HaveNetworkConnection(getActivity().getBaseContext())){
					timelineList.setVisibility(View.VISIBLE);
					noInternetLayout.setVisibility(View.GONE);
					new GetTimelineTask(false).execute();
					new GetNotificationNr(TimelineActivity.this).execute(Utils.getWeddingID(getActivity().getBaseContext()));
				}else{
					timelineList.setVisibility(View.GONE);
					noInternetLayout.setVisibility(View.VISIBLE);
				}
			}
			
		});
		
		// Initial load on view creation; without a connection the list stays hidden behind the
		// no-internet layout until the refresh button is used.
		if(Utils.HaveNetworkConnection(getActivity().getBaseContext())){
			new GetTimelineTask(false).execute();
			new GetNotificationNr(TimelineActivity.this).execute(Utils.getWeddingID(getActivity().getBaseContext()));
		}else{
			timelineList.setVisibility(View.GONE);
			noInternetLayout.setVisibility(View.VISIBLE);		
		}
		
		brideName.setText(Utils.getBrideName(getActivity().getBaseContext()));
		groomName.setText(Utils.getGroomName(getActivity().getBaseContext()));
		weddingDate.setText(Utils.getWeddingDate(getActivity().getBaseContext()));
		// Entry point for each new photo. The image is pushed with its caption before anything
		// else. If an upload is running, only the count changes, and it adds one for the photo the
		// running task has already popped, so two queued plus one sending shows "(3)". Otherwise
		// the bar expands and the photo is either sent at once or, when offline, saved.
		uploadListener=new UploadListener(){
			@SuppressLint("NewApi")
			@Override
			public void upload(Bitmap bitmap,String caption) {
				// photo is replaced even during an upload, so retry and exit act on the newest
				// bitmap.
				photo=bitmap;
				if(photo!=null){
					String imageString=Utils.encodeTobase64(bitmap);
					imagesToUpload.push(imageString);
					captions.push(caption);
					TimelineActivity.this.caption=caption;
					// With no upload running this is the final count; for example, the first photo
					// shows "(1)".
					nrOfPhotos.setText("("+ imagesToUpload.size() +")");
					if(isUploading){
						nrOfPhotos.setText("("+ (imagesToUpload.size()+1) +")");
					}else{
						// Mirror of the collapse animation: the height grows from 0 to 1 over 900
						// ms.
						ScaleAnimation anim=new ScaleAnimation(1f, 1f, 0, 1f, 1f, 1f);
						anim.setFillAfter(true);
						anim.setDuration(900);
						uploadBar.setVisibility(View.VISIBLE);
						refreshView.setVisibility(View.GONE);
						exitView.setVisibility(View.GONE);
						uploadBar.startAnimation(anim);
						// The preview is a 50×50 filtered copy; the aspect ratio is not kept.
						uploadImage.setImageBitmap(Bitmap.createScaledBitmap(bitmap, 50, 50, true));
						if(Utils.HaveNetworkConnection(getActivity().getBaseContext())){
							// From ICE_CREAM_SANDWICH on, plain execute runs tasks one after
							// another on a single thread, so the upload goes to the thread pool
							// rather than waiting behind a running GetTimelineTask.
							if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH){
								new UploadTask(bitmap).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);	
							}else{
								new UploadTask(bitmap).execute();
							}
						}else{						
							// The saved array is a JSON array of {"image": base64} objects. An
							// empty stored string means nothing is saved yet and a new array is
							// started; otherwise the image is appended to the end.
							String photosArrayStr=Utils.getPhotosArray(getActivity().getBaseContext());
							if(photosArrayStr.equals("")){
								JSONArray photosArray=new JSONArray();
								try {
									photosArray.put(new JSONObject().put("image", Utils.encodeTobase64(bitmap)));
									Utils.savePhotosArray(getActivity().getBaseContext(), photosArray.toString());
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}else{
								try {
									JSONArray photosArray=new JSONArray(photosArrayStr);
									photosArray.put(new JSONObject().put("image", Utils.encodeTobase64(bitmap)));
									Utils.savePhotosArray(getActivity().getBaseContext(), photosArray.toString());
								} catch (JSONException e) {
									e.printStackTrace();
								}								
							}
							
							// The photo stays on top of the stacks, so retry or exit acts on it.
							progressText.setVisibility(View.VISIBLE);
							progressText.setText("Failed");
							refreshView.setVisibility(View.VISIBLE);
							exitView.setVisibility(View.VISIBLE);	
						}	
					}
					
				}
			}
		};
		
		/* Restore photos still waiting to be uploaded */
		try {
			// Saved images are pushed in array order, so the last saved one ends on top and
			// uploads first; no captions are restored. An empty stored string makes the JSONArray
			// constructor throw, and the empty catch leaves the stack unchanged.
			JSONArray photosArray=new JSONArray(Utils.getPhotosArray(getActivity().getBaseContext()));
			for(int i=0;i<photosArray.length();i++){
				imagesToUpload.push(photosArray.getJSONObject(i).getString("image"));
			}
		} catch (JSONException e) {
			
		}
		return v;
	}
	
	/* Refresh all data */
	public void refreshTimeline(){
		// Reloads the couple's names and date from Utils. With a connection, the list is put into
		// its refreshing state and the notification count is fetched.
		brideName.setText(Utils.getBrideName(getActivity().getBaseContext()));
		groomName.setText(Utils.getGroomName(getActivity().getBaseContext()));
		weddingDate.setText(Utils.getWeddingDate(getActivity().getBaseContext()));
		if(Utils.HaveNetworkConnection(getActivity().getBaseContext())){
			timelineList.setRefreshing(true);
			new GetNotificationNr(TimelineActivity.this).execute(Utils.getWeddingID(getActivity().getBaseContext()));
		}else{
			timelineList.setVisibility(View.GONE);
			noInternetLayout.setVisibility(View.VISIBLE);		
		}
		/* Restore photos still waiting to be uploaded */
		try {
			// Both stacks are emptied first, so any pending captions are dropped, only the saved
			// images come back, and captions stays empty.
			imagesToUpload.clear();
			captions.clear();
			JSONArray photosArray=new JSONArray(Utils.getPhotosArray(getActivity().getBaseContext()));
			for(int i=0;i<photosArray.length();i++){
				imagesToUpload.push(photosArray.getJSONObject(i).getString("image"));
			}
		} catch (JSONException e) {
			
		}
	}
	
	/* Refresh comments for the photo whith the position from the array */
	public void refreshComments(int position,String comment,String user){
		// Updates one photo's newest comment and its count in the adapter's array without a
		// reload. With totalcomments 2, the existing comment object gets the new text and user and
		// the count becomes 3; with 0, a new comment object is created and the count becomes 1. An
		// out-of-range position or a missing key throws JSONException, which is printed, and the
		// adapter update is skipped.
		JSONArray photos=adapter.getPhotos();
		try {
			JSONObject photoObj=photos.getJSONObject(position);
			int totalComments=photoObj.getInt("totalcomments");
			if(totalComments>0){
				JSONObject commentObj=photoObj.getJSONObject("comment");	
				commentObj.remove("comment");
				commentObj.remove("username");
				commentObj.put("comment", comment);
				commentObj.put("username", user);
				photoObj.remove("comment");
				photoObj.put("comment", commentObj);
			}else{
				photoObj.remove("comment");
				JSONObject commentObj=new JSONObject();
				commentObj.put("comment", comment);
				commentObj.put("username", user);
				photoObj.put("comment",commentObj);
			}
			photoObj.remove("totalcomments");
			totalComments++;
			photoObj.put("totalcomments",totalComments);
			// The updated object is taken out and put back at the same position through Utils
			// before the adapter is given the array.
			photos=Utils.remove(position, photos);
			photos=Utils.putObject(position, photoObj, photos);
			adapter.setPhotos(photos);
			adapter.notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Both heights are 0 until layout has run.
	 */
	public int getTopBarHeigth(){
		return  topBar.getHeight() + separator.getHeight();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("timeline", "activity result");
		// A reload with the progress dialog happens only when the menu opened by the back button
		// returns RESULT_OK.
		if(requestCode==SLIDE_OUT && resultCode==Activity.RESULT_OK){
			if(Utils.HaveNetworkConnection(getActivity().getBaseContext())){
				new GetTimelineTask(false).execute();
				new GetNotificationNr(TimelineActivity.this).execute(Utils.getWeddingID(getActivity().getBaseContext()));
			}else{
				timelineList.setVisibility(View.GONE);
				noInternetLayout.setVisibility(View.VISIBLE);		
			}		
		}	
	}
	
	/**
	 * In this class it is implemented only by uploadListener; upload takes the full bitmap and the
	 * caption to send with it.
	 */
	public static interface UploadListener{
		public void upload(Bitmap image,String caption);
	}
	
	@Override
	public void onDestroyView() {
		// Drawables under inner_content are released before the base class tears the view down;
		// getView is still set at this point.
		Utils.unbindDrawables(getView().findViewById(R.id.inner_content));
		super.onDestroyView();
	}

	/**
	 * Loads the first page of the timeline. With isRefresh true, the pull-to-refresh header is the
	 * only indicator; with false, a modal dialog is shown. progressDialog is therefore null when
	 * isRefresh is true, and each dismiss checks the flag.
	 */
	private class GetTimelineTask extends AsyncTask<Void, Void, Boolean>{
		private Dialog progressDialog;
		private boolean isRefresh;
	
		public GetTimelineTask(boolean isRefresh){
			this.isRefresh=isRefresh;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(!isRefresh){
				// A non-cancelable dialog with a transparent, undimmed window shows only the
				// progress layout and blocks input until it is dismissed.
				progressDialog= new Dialog(getActivity(),R.style.FullHeightDialog);	
				progressDialog.setCancelable(false);
				progressDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); // this removes DIM effect
				progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
				progressDialog.setContentView(R.layout.progress_bar);			
				progressDialog.show();
			}	
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// The result is stored in timelineDetails and read in onPostExecute only when true
				// is returned.
				timelineDetails=APIManager.getTimeline(getActivity().getBaseContext(),Utils.getToken(getActivity().getBaseContext()), Utils.getWeddingID(getActivity().getBaseContext()), "0","10");
			}catch (SocketTimeoutException e) {
				// doInBackground runs off the main thread, so each catch posts its view cleanup to
				// it. When the fragment is detached, the cleanup is skipped, and returning false
				// makes onPostExecute do nothing.
				if(getActivity()!=null){
					getActivity().runOnUiThread(new Runnable(){
						@Override
						public void run() {
							Log.d("err","TimeoutException");
							if(!isRefresh){
								progressDialog.dismiss();
							}
							timelineList.onRefreshComplete();
							Utils.showToast("Your internet connection is too slow. Try again", getActivity().getBaseContext());
						}});
				}		
				return false;			
			}catch(JSONException e){
				// A JSON error is read as an empty timeline: the adapter is emptied and a
				// no-photos toast is shown.
				if(getActivity()!=null){
					getActivity().runOnUiThread(new Runnable(){
						@Override
						public void run() {
							Log.d("error",e.toString());
							if(!isRefresh){
								progressDialog.dismiss();
							}
							timelineList.onRefreshComplete();
							Utils.showToast("There are no photos for this wedding yet.", getActivity().getBaseContext());
							adapter.setPhotos(new JSONArray());
							adapter.notifyDataSetChanged();
						}});
				}		
				return false;
			} catch (AndroidException e) {
				// The exception's own message is shown in the error dialog.
				if(getActivity()!=null){
					getActivity().runOnUiThread(new Runnable(){
						@Override
						public void run() {
							if(!isRefresh){
								progressDialog.dismiss();
							}
							timelineList.onRefreshComplete();
							Utils.errorDialog(getActivity(), e.getMessage(), true, null);
						}});
				}		
				return false;
			}catch(Throwable e){
				// Any other failure gets a generic error dialog.
				if(getActivity()!=null){
					getActivity().runOnUiThread(new Runnable(){
						@Override
						public void run() {
							Log.d("error",e.toString());
							if(!isRefresh){
								progressDialog.dismiss();
							}
							timelineList.onRefreshComplete();
							Utils.errorDialog(getActivity(), "An error occured", true, null);
						}});
				}		
				return false;
			}		
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean res) {
			super.onPostExecute(res);
			if(res){
				if(!isRefresh){
					progressDialog.dismiss();
				}
				
				try {
					// Takes photoid from the last photo of the page, for example index 9 of 10
					// photos. An empty page asks for index -1, which throws; the catch keeps the
					// previous lastphotoid, and the adapter is still updated.
					lastphotoid=timelineDetails.getPhotos().getJSONObject(timelineDetails.getPhotos().length()-1).getInt("photoid");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The couple name is built as "bride & groom" from the values Utils returns.
				adapter.setCoupleName(Utils.getBrideName(getActivity().getBaseContext())+" & "+Utils.getGroomName(getActivity().getBaseContext()));
				adapter.setPhotos( timelineDetails.getPhotos());
				adapter.setLastphotoid(lastphotoid);
				adapter.setTotalphotos(timelineDetails.getNrofphotos());
				adapter.setWeddingid(Utils.getWeddingID(getActivity().getBaseContext()));
				adapter.notifyDataSetChanged();
				timelineList.onRefreshComplete();		
			}
		}	
	}
	
	/**
	 * Touches a view, so it must run on the main thread; for example, 5 shows "5".
	 */
	public void setNotificationNr(int nr){
		notificationNr.setText(""+nr);
	}
	
	@SuppressLint("UseValueOf")
	private String postData(String params[],String link) throws Throwable {
		HttpParams httpParameters = new BasicHttpParams();
		HttpProtocolParams.setContentCharset(httpParameters, "UTF-8");
		HttpProtocolParams.setHttpElementCharset(httpParameters, "UTF-8");
		DefaultHttpClient httpclient = new DefaultHttpClient();	
		HttpPost httppost = new HttpPost(link);
		ResponseHandler<String> res = new BasicResponseHandler();
		// Requests use HTTP/1.1 with UTF-8 content.
		httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
		httpclient.getParams().setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, "UTF-8");
	    httpParameters.setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
		CountingUrlEncodedFormEntity entity=null;
		List <NameValuePair> nvps = new ArrayList <NameValuePair>(params.length/2+1);	
		JSONObject jsonObj=new JSONObject();
		for(int i=0;i<params.length;i+=2){	
			jsonObj.put(params[i], String.valueOf(params[i+1]));
		}
		String jsonString=jsonObj.toString();
		nvps.add(new BasicNameValuePair("data", jsonString));
		
		// Switches the bar from its status text to the progress bar before sending starts.
		if(getActivity()!=null){
			getActivity().runOnUiThread(new Runnable(){
				@Override
				public void run() {
					progressText.setVisibility(View.GONE);
					progressLayout.setVisibility(View.VISIBLE);
				}});
		}
		
		 try{
			 	entity=new CountingUrlEncodedFormEntity(nvps, HTTP.UTF_8,jsonString.length());
		 }catch(Exception e){
			 progressLayout.setVisibility(View.GONE);
			 progressText.setVisibility(View.VISIBLE);
			 progressText.setText("Failed");
			 refreshView.setVisibility(View.VISIBLE);
			 exitView.setVisibility(View.VISIBLE);
			 // An empty response makes the JSONObject constructor in addPhoto throw, so the upload
			 // is reported as failed.
			 return "";
		 }
		
		entity.setUploadListener(new CountingUrlEncodedFormEntity.UploadListener() {
		    // posts upload progress to the UI thread
			@Override
			public void onChange(final int percent) {
				handler.post(new Runnable() {
		        	 public void run() {
		        		 uploadProgress.setProgress(percent);
		        	 }
		         });
				
			}
		 });
		
		httppost.setEntity(entity);
		// BasicResponseHandler returns the body for 2xx statuses and throws HttpResponseException
		// for 300 and above, which UploadTask also treats as a failure.
		return httpclient.execute(httppost, res);
	}
	
	
	/**
	 * Sends one photo with its caption. A "success" of 1 is logged; any other value throws an
	 * Exception carrying the server's "message", and a response without "success" throws
	 * JSONException. UploadTask catches each of these.
	 */
	public void addPhoto(String token,String devicephotoid,String photodata,String date,String photoid,String weddingid,String caption) throws Throwable {
		String[] s={"token",token,"apptype","M","photoid",photoid,"devicephotoid",devicephotoid,"photodata",photodata,"date",date,"weddingid",weddingid,"caption",caption};
		String response=postData(s,APIConfig.API_URL+APIConfig.ADD_PHOTO);
		JSONObject ob=new JSONObject(response);
		if(ob.getInt("success")==1){
			Log.d("response"," "+ob.toString());
		} else {
			throw new Exception(ob.getString("message"));
		}
	}
	
	/**
	 * Set true in UploadTask.onPreExecute and false in its onPostExecute; upload checks it to
	 * decide between queueing and starting.
	 */
	public boolean isUploading() {
		return isUploading;
	}

	public void setUploading(boolean isUploading) {
		this.isUploading = isUploading;
	}
	
	/**
	 * Sends the image on top of imagesToUpload; the bitmap handed in is used only to be recycled
	 * after success.
	 */
	private class UploadTask extends AsyncTask<Void, Void, Boolean>{	
		private Bitmap photo;
		
		public UploadTask(Bitmap photo){
			this.photo=photo;
		}
		
		@Override
		protected void onPostExecute(Boolean res) {
			super.onPostExecute(res);
			// Pulling was disabled in onPreExecute; it is re-enabled whichever way the upload
			// ended.
			timelineList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
			ScaleAnimation anim=new ScaleAnimation(1f, 1f, 1f, 0, 1f, 1f);
			anim.setDuration(500);
			anim.setFillAfter(true);
			anim.setAnimationListener(new AnimationListener(){
				@Override
				public void onAnimationStart(Animation animation) {
					
				}
				@Override
				public void onAnimationEnd(Animation animation) {
					uploadBar.setVisibility(View.GONE);					
					// isUploading is already false when this runs, so the popped image goes back
					// through upload, which pushes it again and starts the next UploadTask.
					if(!imagesToUpload.isEmpty()){
						if(!captions.isEmpty()){
							uploadListener.upload(Utils.decodeToBitmap(imagesToUpload.pop()),captions.pop());
						}else{
							uploadListener.upload(Utils.decodeToBitmap(imagesToUpload.pop()),"");
						}	
					}	
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}});
			uploadProgress.setProgress(0);
			progressLayout.setVisibility(View.GONE);
			progressText.setVisibility(View.VISIBLE);
			// Cleared before the animation ends, so the next queued photo starts a new task
			// instead of only being counted.
			setUploading(false);
			// On success, the saved offline array is trimmed the same way as by the exit button;
			// then the bar collapses and the timeline reloads without the dialog.
			if(res){
				try {
					if(getActivity()!=null){
						JSONArray photosArray=new JSONArray(Utils.getPhotosArray(getActivity().getBaseContext()));
						Log.d("photos array",""+photosArray.length());
						if(photosArray.length()>imagesToUpload.size()){
							photosArray=Utils.remove(photosArray.length()-1, photosArray);
						}	
						Log.d("photos array",""+photosArray.length());
						Utils.savePhotosArray(getActivity(), photosArray.toString());
						
					}	
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			
				progressText.setText("Finished");
				uploadBar.startAnimation(anim);
				if(photo!=null){
					uploadImage.setImageBitmap(null);
					photo.recycle();	} 
					timelineList.setRefreshing(true);
					// The pull-to-refresh library's setRefreshing only shows the spinner; it calls no
					// refresh listener, so the timeline is reloaded here.
					new GetTimelineTask(true).execute();
			}else{
				// On failure the bar stays open with retry and exit and no animation runs, so the
				// next pending photo waits until one of them is used.
				progressText.setText("Failed");
				refreshView.setVisibility(View.VISIBLE);
				exitView.setVisibility(View.VISIBLE);		
			}					
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Disabling pull mode keeps a refresh from being started while the upload runs.
			setUploading(true);
			timelineList.setMode(PullToRefreshBase.Mode.DISABLED);
			progressText.setVisibility(View.VISIBLE);
			progressText.setText("Starting up...");
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			String photodata=null,photoCaption=null;
			try {
				// Image and caption are popped as a pair. photoCaption is set only after both pops
				// succeed, so the push-back below runs only then and never pushes nulls.
				photodata=imagesToUpload.pop();
				photoCaption=captions.pop();
				// getActivity() is called here on the background thread; if the fragment is
				// detached it returns null, and the resulting exception lands in the catch as a
				// failed upload.
				addPhoto(Utils.getToken(getActivity().getBaseContext()),"1233456778",photodata , "23/11/2012 10:10:09","", Utils.getWeddingID(getActivity().getBaseContext()),photoCaption);		
			}catch(Throwable e){
				Log.d("error",e.toString());
				// The photo stays pending, as one kept without network does, for retry or exit.
				if(photoCaption!=null){
					imagesToUpload.push(photodata);
					captions.push(photoCaption);
				}
				// The exit button is not shown here; onPostExecute shows it along with retry once
				// false is returned.
				if(getActivity()!=null){
					getActivity().runOnUiThread(new Runnable(){
						@Override
						public void run() {
							progressLayout.setVisibility(View.GONE);
							progressText.setVisibility(View.VISIBLE);
							progressText.setText("Failed");
							refreshView.setVisibility(View.VISIBLE);
						}});
				}
				return false;
			}
			return true;
		}	
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		Log.d(" **** ","onHiddenChanged "+hidden);
		// Hiding disables and hides the back and guests buttons as well as the whole view; showing
		// restores them.
		setButtonsEnabled(!hidden);
		if(hidden)
			getView().setVisibility(View.GONE);
		else
			getView().setVisibility(View.VISIBLE);
		super.onHiddenChanged(hidden);
	}
	
	public void setButtonsEnabled(boolean enabled){
		// Does nothing until onCreateView has found both buttons; disabling also hides them, so
		// they take no space.
		if(buttonBack!=null && allGuestsBtn!=null){
			buttonBack.setEnabled(enabled);
			allGuestsBtn.setEnabled(enabled);
			if(enabled==false){
				buttonBack.setVisibility(View.GONE);
				allGuestsBtn.setVisibility(View.GONE);
			}else{
				buttonBack.setVisibility(View.VISIBLE);
				allGuestsBtn.setVisibility(View.VISIBLE);
			}
		}
	}

}
