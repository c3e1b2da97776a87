/*
 * Shows the wedding's guest list and opens a guest's profile when a row is tapped.
 * onActivityCreated starts GetGuestsTask, which shows the progress layout, fetches guests off the
 * main thread using the stored token and wedding id, and on success puts the "guests" array into
 * the adapter. Any failure hides the progress layout and shows an error dialog instead.
 */
package com.calritia.photoshare.view;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.calritia.photoshare.APIManager.APIManager;
import com.calritia.photoshare.R;
import com.calritia.photoshare.activity.ProfileActivity;
import com.calritia.photoshare.adapter.GuestsAdapter;
import com.calritia.photoshare.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AllGuestFragment extends Fragment {

	private ListView guestsList;
	private GuestsAdapter adapter;
	private LinearLayout progress;


	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

		View view = inflater.inflate(R.layout.allguests_layout, null);
		guestsList = (ListView) view.findViewById(R.id.allGuestList);
		progress = (LinearLayout) view.findViewById(R.id.progressLayout);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The task starts before the adapter exists. This still works because execute runs
		// onPreExecute at once on this thread and it only touches progress, while onPostExecute,
		// which uses adapter, is posted to run after this method returns.
		new GetGuestsTask().execute();

		adapter =  new GuestsAdapter(new JSONArray(),getActivity());
		guestsList.setAdapter(adapter);

		guestsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(final AdapterView<?> parent, View view, int position, long rowId) {
				Intent intent = new Intent(getActivity().getBaseContext(), ProfileActivity.class);
				// The guest id is sent as a String extra, so ProfileActivity receives "id" as
				// text, for example id 42 becomes "42".
				intent.putExtra("id", Integer.toString(adapter.getId(position)));
				getActivity().startActivity(intent);
			}		
		});	
	}


	/**
	 * Loads the guest list.
	 */
	private class GetGuestsTask extends AsyncTask <Void, Void, Boolean> {

		/**
		 * Written on the background thread and read in onPostExecute only when doInBackground
		 * returned true.
		 */
		private JSONObject response;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progress.setVisibility(View.VISIBLE);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// Any Throwable is caught so a failed request never crashes the background thread.
				// The error UI is posted to the UI thread, and skipped when the fragment has lost
				// its activity.
				response = APIManager.getGuestsList(Utils.getToken(getActivity().getBaseContext()), Utils.getWeddingID(getActivity().getBaseContext()));
			} catch (final Throwable e) {
				
				if(getActivity() != null)
					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							progress.setVisibility(View.GONE);
							Utils.errorDialog(getActivity(), e.getMessage(), true, null);	
						}
					});
				

				// A false result makes onPostExecute do nothing, since the runnable above has
				// already hidden the progress layout.
				return false;
			}

			return true;
		}

		/**
		 * parse guest list and display
		 */

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if(result) {
				progress.setVisibility(View.GONE);

				try {
					// If the response has no "guests" array, the JSONException is only printed and
					// the list stays as the empty array it started with.
					JSONArray array = response.getJSONArray("guests");
					adapter.setGuests(array);
					adapter.notifyDataSetChanged();

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

	}
}
