/*
 * Lists weddings grouped under date headers, with a final row that opens WeddingCodeActivity to
 * enter a new wedding. Items and headers are appended to one list in display order, and header
 * positions are recorded in a set as they are added. getItemViewType picks one of three row types
 * from the position, and getView inflates and fills the matching layout. getWeddingId maps a
 * position back to the wedding's id.
 */
package com.calritia.photoshare.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calritia.photoshare.R;
import com.calritia.photoshare.activity.WeddingCodeActivity;
import com.calritia.photoshare.util.Utils;

import java.util.ArrayList;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

public class WeddingsAdapter extends BaseAdapter 
{
	/**
	 * Items are only appended, so the indices recorded in mSeparatorsSet stay valid.
	 */
	private ArrayList<JSONObject> mData = new ArrayList<JSONObject>();
	private TreeSet<Integer> mSeparatorsSet = new TreeSet<Integer>();
	private LayoutInflater mInflater;
	private Activity mContext;
	
	/**
	 * The ListView recycles views only within one type, so a convertView always has the layout its
	 * type needs.
	 */
	private static final int TYPE_ITEM = 0;
    private static final int TYPE_SEPARATOR = 1;
    private static final int TYPE_LAST = 2;
    private static final int TYPE_MAX_COUNT = 3;
	
	private class ViewHolder
	{
		public TextView coupleName,dayText,headerDate,enterNewWedding;
	}
	
	public WeddingsAdapter(Activity context)
	{
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
		mContext = context;
	}
	
	public void addItem(final JSONObject item) 
    {
        mData.add(item);
        notifyDataSetChanged();
    }
	
 
    /**
     * Records the index the header just took, one less than the new size.
     */
    public void addSeparatorItem(final JSONObject item) 
    {
        mData.add(item);
        // save separator position
        mSeparatorsSet.add(mData.size() - 1);
        notifyDataSetChanged();
    }
 
    /**
     * The last position is always the footer, whatever was added there. Example: header, wedding,
     * wedding, footer: 0 is a header, 1 and 2 are items, 3 is the footer.
     */
    @Override
    public int getItemViewType(int position) 
    {
        return position == getCount()-1 ? TYPE_LAST :  (mSeparatorsSet.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM);
    }
 
    @Override
    public int getViewTypeCount() 
    {
        return TYPE_MAX_COUNT;
    }
	
	@Override
	public int getCount() 
	{		
		return mData.size();
	}

	@Override
	public Object getItem(int position) 
	{		
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) 
	{		
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{		
		int type = getItemViewType(position);
		
		JSONObject object,header = null;
		
		Log.d("getView",""+position+" "+convertView + " type = "+type);
		
		ViewHolder holder = null;
		
		// Only a newly inflated view has its holder filled, and only the fields its type uses are
		// set.
		if(convertView == null)
		{
			holder = new ViewHolder();
			
			switch (type) 
			{
			case TYPE_ITEM:
				convertView = mInflater.inflate(R.layout.weddinglist_item, null);			
				holder.coupleName = (TextView)convertView.findViewById(R.id.coupleNameText);
				
				holder.dayText = (TextView)convertView.findViewById(R.id.dayText);			
				break;
			case TYPE_SEPARATOR:
				convertView = mInflater.inflate(R.layout.weddinglist_header, null);
				holder.headerDate = (TextView)convertView.findViewById(R.id.headerText);
				break;
			case TYPE_LAST:
				convertView = mInflater.inflate(R.layout.weddinglist_last_item, null);
				holder.enterNewWedding = (TextView)convertView.findViewById(R.id.enterWeddingText);
				break;

			default:
				break;

			}		
			
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder)convertView.getTag();
		}
		
		
		switch (type) 
		{
		case TYPE_ITEM:		
			try 
			{				
				String groomName,brideName,coupleName;				
				long timestamp;
				
				object = mData.get(position);
				
				groomName = object.getString("groomname");
				brideName = object.getString("bridename");
				timestamp = object.getLong("weddingdate");
				
				// A wedding without an id is drawn empty, as one without a name or date; getWeddingId
				// reads the id from the entry.
				object.getInt("weddingid");
				
				// Only the day of the month is shown; the header row gives the date.
				String day = Utils.getDateString(timestamp, "dd");
				
				coupleName = brideName+" & "+groomName;
				
				holder.coupleName.setText(coupleName);
				holder.dayText.setText(day);
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
				// A recycled row must not keep showing the previous couple.
				holder.coupleName.setText("");
				holder.dayText.setText("");
			}
			
			break;
			
		case TYPE_SEPARATOR:
			
			// The header shows weddingdate as the raw stored string, unformatted.
			header = mData.get(position);
			String date;
			try 
			{
				date = header.getString("weddingdate");
				holder.headerDate.setText(date);			
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
			
			break;
			
		case TYPE_LAST:
			// The listener is set again on each bind of the footer row.
			holder.enterNewWedding.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) 
				{
					mContext.startActivity(new Intent(mContext,WeddingCodeActivity.class));
				}
			});
			break;
		default:
			break;
		}		
		
		return convertView;
	}
	
	public int getWeddingId(int position)
	{
		// Separator and last rows have no wedding id and return -1, as does a wedding without one.
		// The id is read from the entry, so a row not drawn yet has it too.
		if(position != getCount()-1 && !mSeparatorsSet.contains(position))
		{
			return mData.get(position).optInt("weddingid", -1);
		}
		return -1;
	}
	
}
