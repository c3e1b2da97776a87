/*
 * Adapter that lists wedding guests from a JSONArray. Each row shows the guest's name, an 80×80
 * picture when the URL is non-empty, and the time since the guest joined, formatted by
 * Utils.formatGuestTime. While drawing a row it records that position's attendee id, so getId can
 * turn a list position back into an id, and setGuests replaces the whole array.
 */
package com.calritia.photoshare.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calritia.photoshare.R;
import com.calritia.photoshare.util.BitmapManager;
import com.calritia.photoshare.util.Utils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GuestsAdapter extends BaseAdapter {
	
	/**
	 * The map is filled only inside getView, one entry per drawn position. getId on a position
	 * that was never drawn gets null from the map and throws a NullPointerException while
	 * unboxing.
	 */
	@SuppressLint("UseSparseArrays")
	private HashMap<Integer, Integer> ids = new HashMap<Integer, Integer>();
	
	private JSONArray guests;
	
	private LayoutInflater inflater;
	private BitmapManager manager;
	
	public GuestsAdapter(JSONArray guests, Activity context) {
		this.guests = guests;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		manager = new BitmapManager(context.getBaseContext());
	}

	public int getCount() {
		return guests.length();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.guest_item, null);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.textViewName);
			holder.time = (TextView) convertView.findViewById(R.id.textViewTime);
			holder.picture = (ImageView) convertView.findViewById(R.id.imageViewPicture);
			convertView.setTag(holder);
		}
		else
			holder = (ViewHolder) convertView.getTag();
		
		try {
			JSONObject object = guests.getJSONObject(position);
			
			String name = object.getString("attendeename");
			String pic_url = object.getString("attendeeurl");
			long timestamp = object.getLong("attendeetime");
			int id = object.getInt("attendeeid");
			
			// Entries are keyed by position, so after setGuests an old id for a position stays
			// until that row is drawn again.
			ids.put(position, id);
            
            holder.name.setText(name);
            // An empty URL skips the image load and leaves the picture view as it is.
            if(!pic_url.equals("")) {
            	holder.picture.setTag(pic_url);
            	manager.displayImage(pic_url, holder.picture, 80, 80, false);
            }

            // Minutes since the guest joined
            long tsLong = System.currentTimeMillis() / 1000;  
            // Both values are in epoch seconds, so the result is whole minutes with the remainder
            // dropped. For example, now 1,000,000 and joined 999,700 gives 300 seconds, which is
            // 5, and 59 seconds gives 0.
            long elapsed = (tsLong - timestamp) / 60; 

            holder.time.setText(Utils.formatGuestTime(elapsed));
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return convertView;
	}
	
	/**
	 * The stored id comes from the last time this position was drawn.
	 */
	public int getId(int position) {
		return ids.get(position).intValue();
	}
	
	public class ViewHolder {
		public TextView name;
		public TextView time;
		public ImageView picture;
	}

	public JSONArray getGuests() {
		return guests;
	}

	public void setGuests(JSONArray guests) {
		this.guests = guests;
	}

}
