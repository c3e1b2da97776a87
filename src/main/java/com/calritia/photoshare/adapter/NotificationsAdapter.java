/*
 * Adapter for the notification feed. The constructor immediately starts GetNotifications with "0"
 * for the first page when a connection exists, and shows the network alert otherwise. Each row
 * shows the user name, either a comment text or a heart icon with wording that depends on whose
 * photo it was, the minutes elapsed, and a photo label that opens PhotoDetailsActivity. Paging
 * uses totalnotifications and lastnotificationid, which are set from outside, and a new page is
 * appended through addNotifications. isFirstCall is only stored and returned here.
 */
package com.calritia.photoshare.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calritia.photoshare.R;
import com.calritia.photoshare.activity.PhotoDetailsActivity;
import com.calritia.photoshare.util.GetNotifications;
import com.calritia.photoshare.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private JSONArray notifications = new JSONArray();
	private Activity mContext;
	private int totalnotifications;
	private int lastnotificationid;
	private boolean isFirstCall = true;
	private GetNotifications pageTask;

	public NotificationsAdapter(Activity context){

		mContext = context;
		inflater = mContext.getLayoutInflater();
		if(Utils.HaveNetworkConnection(mContext.getBaseContext())){
			new GetNotifications(mContext,this).execute("0");
		} else {
			Utils.InternetAlertBox(mContext);
		}
	}

	public int getCount() {
		return notifications.length();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		
		// No view holder is kept, so all six findViewById lookups run on every bind.
		if(convertView == null){
			convertView = inflater.inflate(R.layout.notification_item, null);
		}
			
		TextView user 					= (TextView)convertView.findViewById(R.id.textUserName);
		TextView comment 				= (TextView)convertView.findViewById(R.id.commentText);
		ImageView heart					= (ImageView)convertView.findViewById(R.id.heartImage);
		TextView photo 					= (TextView)convertView.findViewById(R.id.textViewPhoto);
		TextView your					= (TextView)convertView.findViewById(R.id.textView2);
		TextView elapsedTime 			= (TextView)convertView.findViewById(R.id.elapsedTimeText);
		
		
		int notificationid = 0 ;
		try {
			final JSONObject object =  notifications.getJSONObject(position);
			
			notificationid = object.getInt("notificationid");
			
			final String userName = object.getString("username");
			
			final String photoid = object.getString("photoid");
			
			long timestamp = object.getLong("notificationdate");
			
			
			int actionType = object.getInt("actiontype");
			
			int devicephotoid = object.getInt("devicephotoid");
			
			user.setText(userName);
			 
			//actionType 1 = comment, anything else = like
			if (devicephotoid == 1){
				if (actionType == 1 ){
					heart.setVisibility(View.GONE);
					comment.setVisibility(View.VISIBLE);
					comment.setText("commented on");
					your.setText("your");
				}else{
					// The like branches hide the comment view, so comment text left over from a
					// recycled row is never visible.
					comment.setVisibility(View.GONE);
					heart.setVisibility(View.VISIBLE);
					
					your.setText("your");
				}
			}
			else{
				if (actionType == 1 ){
					heart.setVisibility(View.GONE);
					comment.setVisibility(View.VISIBLE);
					comment.setText("added a new comment");
				your.setText("to");
				}else{
					comment.setVisibility(View.GONE);
					heart.setVisibility(View.VISIBLE);
					
					your.setText("the");
				}
			}
			
			// Timestamps are epoch seconds, so elapsed is whole minutes. For example, now 7,200
			// and posted 3,600 gives 60, which Utils.format turns into display text.
			long tsLong = System.currentTimeMillis() / 1000;  
			long elapsed = (tsLong - timestamp) / 60; 

			elapsedTime.setText(Utils.format(elapsed));
			
			// The listener is set again on each bind with this row's photoid, so a recycled view
			// opens the photo of the row it now shows.
			photo.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					Intent intent = new Intent(mContext.getBaseContext(),PhotoDetailsActivity.class);
					intent.putExtra("id", photoid);
				    mContext.startActivity(intent);
				}
			});
			
			
			
		} 
		
		catch (Exception e) {
			e.printStackTrace();
		}
		
		Log.d("lastnotificationid total",lastnotificationid+" "+totalnotifications);
		// Paging needs all four conditions: the last loaded id, fewer items than the total, the
		// final position, and no page still loading. A row that failed to parse matches only
		// when lastnotificationid is also 0.
		if (notificationid == lastnotificationid && getCount() < totalnotifications && position == getCount()-1
				&& (pageTask == null || pageTask.getStatus() == AsyncTask.Status.FINISHED))
		{
			// Later pages pass the id of the last notification, whereas the constructor passed "0"
			// for the first page.
			pageTask = new GetNotifications(mContext,this);
			pageTask.execute(Integer.toString(notificationid));
		}
		
		return convertView;
	}

	public void setLastnotificationid(int lastnotificationid) {
		this.lastnotificationid = lastnotificationid;
	}
	
	public void setTotalnotifications(int totalnotifications) {
		this.totalnotifications = totalnotifications;
	}
	/**
	 * If concatArray throws, the assignment is skipped and the existing notifications stay as they
	 * were.
	 */
	public void addNotifications(JSONArray array){
		try {
			notifications = Utils.concatArray(notifications, array);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public boolean isFirstCall() {
		return isFirstCall;
	}

	public void setFirstCall(boolean isFirstCall) {
		this.isFirstCall = isFirstCall;
	}

}
