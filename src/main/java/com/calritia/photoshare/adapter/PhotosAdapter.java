/*
 * Grid adapter of 150×150 photo thumbnails loaded through BitmapManager, backed by a JSONArray
 * that starts empty and grows through addPhotos. When isExtandable is true, the constructor
 * fetches the first page with GetPhotos using myPhotos and "0", and drawing the last loaded photo
 * fetches the next page. When it is false, no fetch ever starts, the caller fills the adapter, and
 * rows read a different URL key. Each drawn position is mapped to its photo id as a string for
 * getPhotoId.
 */
package com.calritia.photoshare.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.calritia.photoshare.R;
import com.calritia.photoshare.util.BitmapManager;
import com.calritia.photoshare.util.GetPhotos;
import com.calritia.photoshare.util.Utils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("UseSparseArrays")
public class PhotosAdapter extends BaseAdapter {
	
	private LayoutInflater inflater;
	private JSONArray photos;
	private BitmapManager manager;
	private Activity mContext;
	private ProgressBar progressBar;
	private int totalphotos;
	private int lastphotoid;
	private boolean isExtandable;
	private HashMap<Integer, String> photoids = new HashMap<Integer, String>();
	private String myPhotos;
	private GetPhotos pageTask;
	
	public PhotosAdapter(Activity context,ProgressBar progressBar,String myPhotos,boolean isExtandable){
		this.myPhotos = myPhotos;
		mContext = context;
		inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		photos = new JSONArray();
		manager = new BitmapManager(mContext);
		this.isExtandable = isExtandable;
		this.progressBar = progressBar;
		if (isExtandable)
		{
			if (Utils.HaveNetworkConnection(mContext))
			{
				new GetPhotos(mContext,progressBar,this).execute(myPhotos,"0");
			}
			else{
				Utils.InternetAlertBox(mContext);
			}
		}
		
	}

	public int getCount() {
		return photos.length();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView == null){
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.grid_item, null);
			holder.image = (ImageView)convertView.findViewById(R.id.photoImage);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		// photoid stays 0 if parsing fails, so a broken row can trigger paging only when
		// lastphotoid is also 0.
		int photoid = 0;
		try {
			
			JSONObject object = photos.getJSONObject(position);
			String photourl ;
			// Paged data carries the URL under "photourl", while data added by the caller in
			// non-paging mode uses "photo".
			if (isExtandable){
				photourl =  object.getString("photourl");
				
			}
			else{
				photourl = object.getString("photo");
			}
			
			
			photoid = object.getInt("photoid");
			// Ids are recorded only for positions already drawn, so getPhotoId returns null for
			// any other key.
			photoids.put(position, Integer.toString(photoid));
			
			holder.image.setTag(photourl);
			manager.displayImage(photourl, holder.image, 150, 150, false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Reaching the last loaded photo triggers loading of the next page, once while it loads
		if (isExtandable && photoid == lastphotoid && getCount() < totalphotos
				&& (pageTask == null || pageTask.getStatus() == AsyncTask.Status.FINISHED))
		{
			if (Utils.HaveNetworkConnection(mContext)){
				pageTask = new GetPhotos(mContext,progressBar,this);
				// The last loaded photo id is the paging cursor, and pageTask blocks a second
				// request while a page is still loading.
				pageTask.execute(myPhotos,Integer.toString(lastphotoid));

			}
			else{
				Utils.InternetAlertBox(mContext);
			}
			
		}
		
		
		return convertView;
	}
	public void setLastphotoid(int lastphotoid) {
		this.lastphotoid = lastphotoid;
	}
	/**
	 * New photos are appended after the existing ones. If concatArray throws, the old array is
	 * kept unchanged.
	 */
	public void addPhotos(JSONArray array){
		try {
			
			photos =  Utils.concatArray(photos, array);
		
			
		
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void setTotalphotos(int totalphotos) {
		this.totalphotos = totalphotos;
	}
	
	public String getPhotoId(Integer key)
	{
		return photoids.get(key);
	}
	public class ViewHolder{
		
		public ImageView image;
	}

}
