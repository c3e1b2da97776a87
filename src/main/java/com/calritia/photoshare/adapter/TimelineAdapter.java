/*
 * Binds a growing list of timeline photos, held as JSON objects in one array, to a list view, and
 * loads further pages as the user scrolls. getView reads the object at each position, fills the
 * row's text and images, and gives each row click handlers for the full-screen view, sharing, the
 * uploader's profile, loving and comments. When the row being bound holds the last loaded photo
 * id, is the last row, and fewer than the server's total are loaded, a GetTimelineTask fetches the
 * next 10 photos after that id. The task appends them to the array and updates the last id and the
 * count. The photo array, count, last id and total are shared between binding, paging and the love
 * callback, so paging starts only after the caller has set them.
 */
package com.calritia.photoshare.adapter;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calritia.photoshare.APIManager.APIManager;
import com.calritia.photoshare.R;
import com.calritia.photoshare.activity.CommentsActivity;
import com.calritia.photoshare.activity.NavigatorActivity;
import com.calritia.photoshare.activity.ProfileActivity;
import com.calritia.photoshare.model.TimelineDetails;
import com.calritia.photoshare.util.BitmapManager;
import com.calritia.photoshare.util.ChangeLoveTask;
import com.calritia.photoshare.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("UseSparseArrays")
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class TimelineAdapter extends BaseAdapter 
{
	/**
	 * Caches one row's child views so a recycled row skips findViewById; position records the row
	 * that last started a page load.
	 */
	public static class ViewHolder
	{
		public LinearLayout mainLayout;
		public LinearLayout progressLayout;
		public ImageView picture,profilePic;
		public LinearLayout pictureFrame;
		public Button shareBtn,commentBtn,loveBtn;
		public TextView addedByName,uploadedTime,loves,comment,elapsedTime,userText;
		public int position;
	}
	
	private Activity  mContext;
	/**
	 * width and heigth are the screen size in pixels and bound the main picture's decode size;
	 * totalphotos is the server's total and only gates paging; lastphotoid is the paging cursor.
	 */
	private int width,heigth,count,totalphotos=0,lastphotoid;
	@SuppressWarnings("unused")
	private ListView parent;
	private JSONArray photos;
	private String weddingid,coupleName;
	private ImageView imageToMove;
	private TimelineDetails timelineDetails;
	private BitmapManager manager;
	/**
	 * The one page load in flight, checked so only one page loads at a time.
	 */
	private GetTimelineTask pageTask;
	
	
	
	
	/**
	 * Reads the screen size from the activity's default display, saves the width through Utils,
	 * and starts with an empty array, so getCount is 0 until setPhotos or setCount is called.
	 */
	public TimelineAdapter(Activity c,ListView parent,ImageView imageToMove)
	{		
		mContext = c;
		
		manager = new BitmapManager(mContext.getBaseContext());
		
		DisplayMetrics metrics = new DisplayMetrics();
		mContext.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		width = metrics.widthPixels;
		heigth = metrics.heightPixels; 
		
		Log.d("screen width",""+width);
		this.parent = parent;
		photos = new JSONArray();
		
		Utils.saveScreenSize(mContext.getBaseContext(), width);
		
		this.imageToMove = imageToMove;
		
		count = photos.length();
	}
	
	public String getCoupleName() {
		return coupleName;
	}

	public void setCoupleName(String coupleName) {
		this.coupleName = coupleName;
	}
	
	public String getWeddingid() {
		return weddingid;
	}

	public void setWeddingid(String weddingid) {
		this.weddingid = weddingid;
	}

	public TimelineDetails getTimelineDetails() {
		return timelineDetails;
	}

	public void setTimelineDetails(TimelineDetails timelineDetails) {
		this.timelineDetails = timelineDetails;
	}
	
	
	public int getTotalphotos() {
		return totalphotos;
	}

	public void setTotalphotos(int totalphotos) {
		this.totalphotos = totalphotos;
	}

	public ListView getParent() {
		return parent;
	}

	public void setParent(ListView parent) {
		this.parent = parent;
	}
	
	

	/**
	 * Sets what the list reports directly; setPhotos and the paging task instead keep it equal to
	 * photos.length().
	 */
	public void setCount(int count) {
		this.count = count;
	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Binds row position from photos.getJSONObject(position); a missing key throws JSONException,
	 * which is printed and leaves the remaining fields of the row unset.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		final ViewHolder holder;
		if(convertView == null)
		{
			convertView = inflater.inflate(R.layout.timeline_item, null);
			holder = new ViewHolder();
			holder.mainLayout = (LinearLayout) convertView.findViewById(R.id.mainLayout);
			holder.progressLayout = (LinearLayout) convertView.findViewById(R.id.progressLayout);
			holder.shareBtn = (Button)convertView.findViewById(R.id.buttonShare);
			holder.addedByName = (TextView)convertView.findViewById(R.id.textViewFromName);
			holder.picture = (ImageView)convertView.findViewById(R.id.photoImageView);
			holder.commentBtn = (Button)convertView.findViewById(R.id.buttonComment);
			holder.loves = (TextView)convertView.findViewById(R.id.nrOfLoves);
			holder.loveBtn = (Button)convertView.findViewById(R.id.buttonLove);
			holder.uploadedTime = (TextView) convertView.findViewById(R.id.textTimestamp);
			holder.comment = (TextView)convertView.findViewById(R.id.firstComment);
			holder.commentBtn = (Button)convertView.findViewById(R.id.buttonComment);
			holder.profilePic = (ImageView) convertView.findViewById(R.id.profilePicture);
			holder.elapsedTime = (TextView) convertView.findViewById(R.id.textTime);
			holder.userText = (TextView) convertView.findViewById(R.id.userText);
			holder.pictureFrame = (LinearLayout) convertView.findViewById(R.id.picture_frame);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder)convertView.getTag();

		}		
		// Every bind hides the spinner, so a recycled row never shows one left from an earlier
		// page load.
		holder.progressLayout.setVisibility(LinearLayout.GONE);
		
		String fromName,picUrl,comment,usertext,photoid = null,photo_url,userid = null,shareurl = "";
		long timestamp,elapsedTime,tsLong;
		
		int loved = 0;
		JSONObject object;
		
		// The comment preview is only filled when totalcomments is above 0, so it is cleared first
		// for recycled rows.
		holder.comment.setText("");
		holder.userText.setText("");
		
		try 
		{
			
			object = photos.getJSONObject(position);
			fromName = object.getString("addedby");
			picUrl = object.getString("photourl");
			photoid = object.getString("photoid");
			int totalloves = object.getInt("totalloves");
			int totalcomments = object.getInt("totalcomments");
			userid = object.getString("addedbyuserid");
			loved = object.getInt("loved");
			photo_url = object.getString("addedbyphoto");
			shareurl = object.getString("shareurl");
			timestamp = object.getLong("date");
			
			if(totalcomments > 0)
			{
				JSONObject comm = object.getJSONObject("comment");
				
				comment = comm.getString("comment");
				usertext = comm.getString("username");
				holder.userText.setText(usertext);
				holder.comment.setText(comment);
				
			}
			
			if(loved == 0)
			{
				holder.loveBtn.setSelected(false);
			}
			else
			{
				holder.loveBtn.setSelected(true);
			}
			
			// The server date is in seconds, so the age is taken in seconds and passed to
			// formatGuestTime in minutes: a photo posted 7200 s ago gives 120.
			tsLong = System.currentTimeMillis()/1000;
			elapsedTime = tsLong - timestamp;
			
			holder.elapsedTime.setText(Utils.formatGuestTime(elapsedTime/60));	
			
			// The URL is put on the view's tag before the image is requested, so the tag always
			// reflects this view's current binding.
			holder.picture.setTag(picUrl);			
			manager.displayImage(picUrl, holder.picture, width, heigth,true);
			
			holder.profilePic.setTag(photo_url);
			// Profile pictures are requested at a fixed 40 by 40 instead of screen size.
			manager.displayImage(photo_url,holder.profilePic,40,40, false);
			
			holder.addedByName.setText(fromName);
			holder.loves.setText(""+totalloves);
			holder.uploadedTime.setText(Utils.getDateString(timestamp));
			
			
			
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		
		
		// Final copies let the click listeners capture values from this bind; they stay fixed
		// until the row is bound again.
		final String photo_id = photoid;
		final int loved_int = loved;
		
		final String user_id = userid;
		final String share_url = shareurl;
		
		// Opens the picture full screen only when an image has been drawn; the bitmap is written
		// to a temporary file and its URI, screen position and size go to the hosting
		// NavigatorActivity, which this cast requires.
		holder.picture.setOnClickListener(new View.OnClickListener() 
		{				
			@Override
			public void onClick(View v) 
			{
				
				if(((ImageView)v).getDrawable() != null)
				{
					// The drawable is cast to BitmapDrawable, and any exception from saving or
					// showing is only logged.
					Bitmap bmp = ((BitmapDrawable) holder.picture.getDrawable()).getBitmap();
					int[] location = new int[2];
					holder.picture.getLocationOnScreen(location);
					Log.d("image x y",""+location[0]+" "+location[1]);
				
					if(bmp != null)
					{						
						try 
						{
							Uri uri = Utils.saveBitmapTemp(bmp, mContext.getBaseContext());
							
							((NavigatorActivity)mContext).showFullscreenPicture(uri, imageToMove, location[0],location[1],holder.picture.getWidth(),holder.picture.getHeight(),holder.pictureFrame);
							
						} 
						catch (Exception e) 
						{							
							Log.d("exception",e.getMessage());
						}
					}
				}
			}
		});	
		
		holder.shareBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				holder.picture.setDrawingCacheEnabled(true);
				Bitmap bitmap = holder.picture.getDrawingCache();
				Utils.showShareDialog(bitmap, photo_id, mContext, TimelineAdapter.this, coupleName,user_id,share_url);
			}
		});
		
		holder.addedByName.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext.getBaseContext(),ProfileActivity.class);
				intent.putExtra("id", user_id);
				mContext.startActivity(intent);
			}
		});
		
		holder.loveBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{				
				if(Utils.HaveNetworkConnection(mContext.getBaseContext()))
				{
					String totalLove;
					
					// toggle the current love state (0 <-> 1)
					totalLove = Integer.toString(Math.abs(loved_int-1));
					
							// Sends the photo id and the toggled state; the callback writes the
							// server's new totals and loved flag back into the photo object at
							// this position.
							new ChangeLoveTask(new ChangeLoveTask.RefreshJSON() {
								
								@Override
								public void refresh(int totalloves,int loved) 
								{									
									try 
									{										
										synchronized (photos) 
										{
											JSONObject object = photos.getJSONObject(position);
											
											object.remove("totalloves");
											object.put("totalloves", totalloves);
											
											object.remove("loved");
											object.put("loved", loved);
											
											photos = Utils.remove(position, photos);
											photos = Utils.putObject(position, object, photos);
											// Rebinding the row gives the listener a fresh
											// loved_int, so the next tap toggles from the new
											// state.
											notifyDataSetChanged();
										}
										
									} 
									catch (JSONException e) 
									{
										e.printStackTrace();
										
									}
								}
							},
							holder.loveBtn, mContext.getBaseContext(),holder.loves).execute(new String[]{photo_id,totalLove});
				}
			}
		});
		
		holder.commentBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent(mContext.getBaseContext(),CommentsActivity.class);
				intent.putExtra("photoid", photo_id);
				((NavigatorActivity) mContext).setPhotoId(photo_id);
				((NavigatorActivity) mContext).setPosition(position);
				// Request code 888 lets the activity recognise this result in onActivityResult;
				// photo id and position are stored on the activity beforehand.
				mContext.startActivityForResult(intent, 888);				
			}
		});
		
		// load the next page when the last loaded photo is shown and more remain
		if(photo_id != null && !photo_id.isEmpty())
		{	
			// Compares numerically, so photo ids must be integer strings. Example: 10 photos
			// loaded, totalphotos 25, last id 57; binding row 9 with id 57 starts a load.
			if(Integer.parseInt(photo_id) == lastphotoid)
			{
				if( count < totalphotos)
				{				
					// Only one page loads at a time, however often the last row is bound meanwhile.
					if(position == count - 1 && (pageTask == null || pageTask.getStatus() == AsyncTask.Status.FINISHED))
					{	
						if(Utils.HaveNetworkConnection(mContext.getBaseContext()))
						{
							// The task shows and hides this row's spinner only while
							// holder.position still equals its own position.
							holder.position = position;
							// From Ice Cream Sandwich on, execute() runs tasks one after another,
							// so the thread pool is used to keep page loads from waiting behind
							// other AsyncTasks.
							if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
							{
							    pageTask = new GetTimelineTask(holder,position);
							    pageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							} 
							else
							{
							    pageTask = new GetTimelineTask(holder,position);
							    pageTask.execute();
							}						
						}
					}					
				}	
			}
		}		

		return convertView;
	}
	
	/**
	 * Fetches the page after lastphotoid in the background and merges it into the adapter's shared
	 * state on the UI thread.
	 */
	public class GetTimelineTask extends AsyncTask<Void, Void, Boolean>
	{
		private ViewHolder holder;
		private int position;
		
		public GetTimelineTask(ViewHolder holder,int position)
		{
			this.holder = holder;
			this.position = position;
		}
		
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			
			if(holder.position == position)
			{
				holder.progressLayout.setVisibility(LinearLayout.VISIBLE);
			}
		}
		
		@Override
		protected Boolean doInBackground(Void... params) 
		{
			try 
			{
				// Writes the outer timelineDetails field, which onPostExecute then reads; the page
				// size is fixed at 10.
				timelineDetails = APIManager.getTimeline(mContext.getBaseContext(), Utils.getToken(mContext.getBaseContext()), weddingid, Integer.toString(lastphotoid), "10");
			} 
			catch (final Throwable e) 
			{
				// Any Throwable, including errors, is printed on the UI thread, and false makes
				// onPostExecute skip the merge but still hide the spinner.
				mContext.runOnUiThread(new Runnable() 
				{					
					@Override
					public void run() 
					{
						e.printStackTrace();
					} 
				});
				
				return false;
			}
			
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result) 
		{
			super.onPostExecute(result);
			if(result)
			{
				try 
				{
					photos = Utils.concatArray(photos, timelineDetails.getPhotos());
					// The new cursor is the id of the last array element; an empty page leaves
					// count and lastphotoid unchanged, so the next bind of the last row asks for
					// the same page again.
					lastphotoid = photos.getJSONObject(photos.length()-1).getInt("photoid");
					count = photos.length();
					Log.d("count",""+count);
					notifyDataSetChanged();
				} 
				catch (JSONException e) 
				{
					e.printStackTrace();
				}	
			}
			
			if(holder.position == position)
			{
				holder.progressLayout.setVisibility(LinearLayout.GONE);
			}
		}
	}	

	public JSONArray getPhotos() {
		return photos;
	}

	/**
	 * Keeps count equal to the new array's length.
	 */
	public void setPhotos(JSONArray photos) {
		this.photos = photos;
		this.count = photos.length();
	}

	public int getLastphotoid() {
		return lastphotoid;
	}

	public void setLastphotoid(int lastphotoid) {
		this.lastphotoid = lastphotoid;
	}	
}
