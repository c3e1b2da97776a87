/*
 * Shows the user's weddings in a list grouped under month-and-year headings and lets the user join
 * one by tapping it. onActivityCreated wires up the adapter and, when a network connection exists,
 * starts GetWeddings. GetWeddings fetches the weddings in the background into the shared array
 * field, then on the UI thread sorts them by date and feeds separator and wedding rows to the
 * adapter. Tapping a wedding row starts LoginTask, which joins that wedding and then closes the
 * slide-out menu, sets the activity result and broadcasts a timeline-load action. Both tasks show
 * the progress layout while running and hide it on failure with an error message.
 */
package com.calritia.photoshare.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.calritia.photoshare.APIManager.APIManager;
import com.calritia.photoshare.R;
import com.calritia.photoshare.activity.MenuActivity;
import com.calritia.photoshare.adapter.WeddingsAdapter;
import com.calritia.photoshare.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuFragment extends Fragment{

	private ListView weddingList;
	private WeddingsAdapter adapter;
	
	private LinearLayout progress;
	/**
	 * Raw weddings response, written by GetWeddings on its background thread and replaced by the
	 * sorted copy in onPostExecute; sortWeddings reads it, so it must be set before that call.
	 */
	private JSONArray array;
	
	/**
	 * True from GetWeddings.onPreExecute until its onPostExecute; while it is set, list taps are
	 * ignored so a join cannot start during the load.
	 */
	private boolean isLoading;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.weddinglist_layout, null);
		
		weddingList = (ListView) view.findViewById(R.id.weddingList);
		progress = (LinearLayout) view.findViewById(R.id.progressLayout);
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		adapter = new WeddingsAdapter(getActivity());
		weddingList.setAdapter(adapter);
		weddingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if (!isLoading) {
					// Only rows of view type 0 start a join; tapping any other row type the
					// adapter reports does nothing.
					if (adapter.getItemViewType(position) == 0) {
						int weddingid = adapter.getWeddingId(position);
						
						// The wedding id travels to LoginTask as a string in params[0].
						if (Utils.HaveNetworkConnection(getActivity().getBaseContext()))
							new LoginTask().execute(Integer.toString(weddingid));
						else
							Utils.InternetAlertBox(getActivity());
					}
				}
			}
		});
		
		if (Utils.HaveNetworkConnection(getActivity().getBaseContext()))
			new GetWeddings().execute();
		else
			Utils.InternetAlertBox(getActivity());
	}
	
	public class GetWeddings extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// Set on the UI thread before doInBackground runs, so taps stay blocked for the whole
			// fetch, including the failure path.
			isLoading = true;
			progress.setVisibility(View.VISIBLE);
		}
	
		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// Any Throwable from the fetch lands in the catch, not only I/O errors; the toast
				// goes through runOnUiThread because this method runs off the UI thread, and
				// returning false makes onPostExecute skip building the list.
				array = APIManager.myWeddings(Utils.getToken(getActivity().getBaseContext()));
            } catch (final Throwable e) {
                if (getActivity() != null) {
                	getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                        	progress.setVisibility(View.GONE);
            				Utils.showToast(e.getMessage(),
            						getActivity().getBaseContext());
                        }
                    });
                }
                return false;
            }
			
			return true;
		}
		
		@SuppressLint("UseSparseArrays")
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			// Cleared on success and failure alike, so a failed load leaves the list empty but
			// tappable.
			isLoading = false;
			
			if (result) {
				progress.setVisibility(View.GONE);
				
				// Maps an index in the sorted array to the month label of the first wedding in
				// that month; because the array is sorted, a label is new only at the start of its
				// month. For four weddings where the first three share a month and the fourth
				// falls in the next, the map ends as {0: first label, 3: second label}.
				HashMap<Integer, String> dates = new HashMap<Integer, String>();
				
				// order by wedding date, oldest first
				array = sortWeddings();
				for (int i =0; i < array.length(); i ++) {
					try {
						long weddingdate = array.getJSONObject(i).getLong("weddingdate");
						String datestring = Utils
								.getDateString(weddingdate,
										"MMMM yyyy");
						if (!dates.containsValue(datestring)) {
							dates.put(i, datestring);
						}
					} catch (JSONException e) {
						// A wedding whose weddingdate can't be read as a long gets no heading of
						// its own but is still added as a row in the second loop.
						e.printStackTrace();
					}
				}
				
				JSONObject obj;
				for (int i = 0; i < array.length(); i++) {
					// A separator object carrying only the label under the weddingdate key goes in
					// just before the first wedding of its month.
					if (dates.containsKey(i)) {
						obj = new JSONObject();
						try {
							obj.put("weddingdate", dates.get(i));
							adapter.addSeparatorItem(obj);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
					try {
						adapter.addItem(array.getJSONObject(i));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				// An empty object is appended after every wedding as the list's final item.
				adapter.addItem(new JSONObject());
			}
		}
	}
	
	/**
	 * Joins the wedding whose id is passed as params[0]; unlike GetWeddings, it does not touch
	 * isLoading.
	 */
	private class LoginTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			progress.setVisibility(View.VISIBLE);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// The join call receives the context, the stored token, the wedding id and the
				// device id; any Throwable it raises is shown in an error dialog on the UI thread
				// and turns the result to false.
				APIManager.joinExistingWedding(getActivity().getBaseContext(),
						Utils.getToken(getActivity().getBaseContext()), params[0],
						Utils.getDeviceID(getActivity().getBaseContext()));
            } catch (final Throwable e) {
                if (getActivity() != null) {
                	getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                        	Log.d("error", e.toString());
                        	progress.setVisibility(View.GONE);
                        	
            				Utils.errorDialog(getActivity(), e.getMessage(), true, null);
                        }
                    });
                }
                return false;
            }
			
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			if (result) {
				progress.setVisibility(View.GONE);
				
				// Closing the menu, setting the result and broadcasting all need the host
				// activity, which may have been detached while the join ran; the cast requires
				// that host to be a MenuActivity.
				if (getActivity() != null) {
					((MenuActivity) getActivity()).getSlideoutHelper().close();
					
					getActivity().setResult(Activity.RESULT_OK);
					
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.package.ACTION_LOAD_TIMELINE");
					getActivity().sendBroadcast(broadcastIntent);
				}
			}
		}
	}

	/**
	 * Returns a new array with the objects of array in ascending weddingdate order; entries that
	 * are not JSON objects are logged and left out, so the result can be shorter than the input,
	 * and array itself is not changed here.
	 */
	private JSONArray sortWeddings() {
		ArrayList<JSONObject> tmpList = new ArrayList<JSONObject>();
		for (int i = 0; i < array.length(); i++) {
			try {
				tmpList.add(array.getJSONObject(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Collections.sort is stable, so weddings with the same date keep their order from the
		// response.
		Collections.sort(tmpList, new Comparator<JSONObject>() {
		    public int compare(JSONObject a, JSONObject b) {
		        long valA = 0;
		        long valB = 0;
		        
		        try {
		            valA = a.getLong("weddingdate");
		            valB = b.getLong("weddingdate");
		        } 
		        catch (JSONException e) {
		            e.printStackTrace();
		            // A wedding without a date counts as 0 on either side, so the order stays consistent.
		            valA = a.optLong("weddingdate");
		            valB = b.optLong("weddingdate");
		        }
		        
		        Log.d("value1 value2", valA + " " + valB);

		        // Equal dates return 0.
		        if (valA < valB)
	        		return -1;
	        	else
	        		return valA == valB ? 0 : 1;
		    }
		});
		
		JSONArray resultArray = new JSONArray();
		for (int i=0; i<tmpList.size(); i++) {
		    resultArray.put(tmpList.get(i));
		}
		
		Log.d("array ", resultArray.toString());
				
		return resultArray;
	}
}
