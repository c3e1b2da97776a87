/*
 * Shows a grid of photos, either all of them or the user's own depending on the "myphotos"
 * argument passed to PhotosAdapter. Tapping a cell opens PhotoDetailsActivity with request code 3.
 * An OK result rebuilds the adapter so the grid loads again, and onDestroyView releases drawables
 * and drops the adapter.
 */
package com.calritia.photoshare.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.calritia.photoshare.R;
import com.calritia.photoshare.activity.PhotoDetailsActivity;
import com.calritia.photoshare.adapter.PhotosAdapter;
import com.calritia.photoshare.util.Utils;

public class GridFragment extends Fragment {
	

	private GridView photosGrid;
	private PhotosAdapter adapter;
	private ProgressBar progressBar;
	private String myPhotos;
	

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

		// The fragment must be created with an arguments Bundle; without one getArguments returns
		// null and this line throws. A missing key only leaves myPhotos null.
		myPhotos = getArguments().getString("myphotos");

		View view = inflater.inflate(R.layout.grid_layout, null);
		photosGrid = (GridView) view.findViewById(R.id.picturesGrid);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		adapter = new PhotosAdapter(getActivity(), progressBar, myPhotos, true);
		photosGrid.setAdapter(adapter);

		photosGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long rowId) {

				String id = adapter.getPhotoId(position);	

				Intent intent = new Intent(getActivity(), PhotoDetailsActivity.class);
				intent.putExtra("id", id);
				// Started from the fragment, so the result comes back to onActivityResult below
				// with request code 3.
				startActivityForResult(intent, 3);
			}		
		});
	}

	@Override
	public void onDestroyView() {
		 Log.d("<<<<onDestroyView", "gridFragment");
		// Runs before super while getView still returns the view, so its drawables can be unbound.
		Utils.unbindDrawables(getView().findViewById(R.id.RootView));
		photosGrid.setAdapter(null);
		adapter = null;
		System.gc();

		super.onDestroyView();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("GridFragment", "onActivityResult");
		if (resultCode == Activity.RESULT_OK && requestCode == 3) {
			this.adapter = null;
			// A new adapter with the same arguments replaces the old one, so the grid is filled
			// again rather than just redrawn.
			this.adapter = new PhotosAdapter(getActivity(), progressBar, myPhotos, true);
			photosGrid.setAdapter(adapter); 
		}
	}
}
