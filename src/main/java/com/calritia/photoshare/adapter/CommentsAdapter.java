/*
 * List adapter over the comments of one photo. Each row shows the user name, the comment text, the
 * posted date and a 40×40 profile picture loaded through BitmapManager. The comment array, the
 * total count and the last comment id are all set from outside, and comments starts null, so
 * setComments must run before the list calls getCount. When the row of the last loaded comment is
 * drawn and fewer comments are held than the total, the adapter starts a GetCommentsTask for the
 * page after lastcommentid. It passes itself to that task so the next page can be appended with
 * addComments.
 */
package com.calritia.photoshare.adapter;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calritia.photoshare.R;
import com.calritia.photoshare.util.BitmapManager;
import com.calritia.photoshare.util.GetCommentsTask;
import com.calritia.photoshare.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentsAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private JSONArray comments;
	private BitmapManager manager;
	private Activity context;
	private String photoid;
	private int totalcomments;
	private int lastcommentid;
	private GetCommentsTask pageTask;
	
	public CommentsAdapter(Activity context,String photoid){
		this.context = context;
		inflater = context.getLayoutInflater();
		this.photoid = photoid;
		manager = new BitmapManager(context);
	}
	
	public int getCount() {
		return comments.length();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Views are reused through a ViewHolder kept in the view's tag, so findViewById runs only when
	 * a row is first inflated.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView == null){
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.comment_item, null);
			holder.userName = (TextView)convertView.findViewById(R.id.userName);
			holder.comment = (TextView)convertView.findViewById(R.id.comment);
			holder.date = (TextView)convertView.findViewById(R.id.date);
			holder.profileImage = (ImageView)convertView.findViewById(R.id.imageViewProfile);
			convertView.setTag(holder);
		}else{
			holder=(ViewHolder)convertView.getTag();
		}
		String commentid = null;
		try {
			JSONObject obj = comments.getJSONObject(position);
			
			holder.userName.setText(obj.getString("username"));
			holder.comment.setText(obj.getString("comment"));
			
			// The same posted timestamp is formatted twice, once with each pattern, and the two
			// results are joined with " at ".
			holder.date.setText(Utils.getDateString(obj.getLong("commentposteddate"), "EEEE")+" at "+Utils.getDateString(obj.getLong("commentposteddate"), "hh:mm AA"));
			
			String pic_url =  obj.getString("addedbyphoto");
			holder.profileImage.setTag(pic_url);
			manager.displayImage(pic_url, holder.profileImage, 40, 40, false);
			// commentid stays null when any key read above is missing, and a null id keeps the
			// paging block below from running for that row.
			commentid = obj.getString("commentid");
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Reaching the last loaded comment triggers loading of the next page, once while it loads
		if (commentid!=null && Integer.parseInt(commentid) == lastcommentid && getCount() < totalcomments
				&& (pageTask == null || pageTask.getStatus() == AsyncTask.Status.FINISHED))
		{
			// Without a connection the alert is shown and pageTask stays unchanged, so the next
			// draw of the last row checks again. commentid must be a decimal integer string for
			// Integer.parseInt above.
			if (Utils.HaveNetworkConnection(context)){
				pageTask = new GetCommentsTask(context, photoid, null, false,this,lastcommentid);
				pageTask.execute();
			}
			else{
					Utils.InternetAlertBox(context);
			}
		}
		
		return convertView;
	}
	
	/**
	 * setComments replaces the whole array, while addComments appends to it.
	 */
	public void setComments(JSONArray comments) {
		this.comments = comments;
	}
	
	public void setTotalcomments(int totalcomments) {
		this.totalcomments = totalcomments;
	}
	
	public void setLastcommentid(int lastcommentid) {
		this.lastcommentid = lastcommentid;
	}
	
	public int getLastcommentid() {
		return lastcommentid;
	}
	
	public void addComments(JSONArray comments)
	{
		try {
			// If concatArray throws, the assignment never happens and the previous array is kept.
			this.comments = Utils.concatArray(this.comments, comments);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private class ViewHolder{
		
		public TextView userName;
		public TextView date;
		public TextView comment;
		public ImageView profileImage;
		
	}
	
}
