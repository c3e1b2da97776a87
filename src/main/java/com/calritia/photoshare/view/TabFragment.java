/*
 * Hosts two photo grids behind "all photos" and "my photos" buttons, swapping them in the
 * tabsContent container through the child fragment manager. Each grid is a GridFragment created on
 * first use with a "myphotos" argument of "0" or "1" and reused afterwards. The isAllPhotos flag
 * records which grid is active, and the switch methods run a transaction only when it changes. fm
 * must be set in onCreateView before either switch method is called.
 */
package com.calritia.photoshare.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.calritia.photoshare.R;

public class TabFragment extends Fragment{

	private Button allPhotos;
	private Button myPhotos;
	
	private FragmentManager fm;
	private GridFragment allPhotosFragment;
	private GridFragment myPhotosfragment;
	
	/**
	 * Starts false so the first goToAllPhotos call from onActivityCreated treats the all-photos
	 * grid as not yet shown and loads it.
	 */
	private boolean isAllPhotos = false;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
	    View view = inflater.inflate(R.layout.fragment_layout, null);
	    
	    allPhotos = (Button) view.findViewById(R.id.allPhotosBtn);
	    allPhotos.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goToAllPhotos();
			}
		});
	    myPhotos = (Button) view.findViewById(R.id.myPhotosBtn);
	    myPhotos.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goToMyPhotos();
			}
		});
	    
	    fm = getChildFragmentManager();
	    
	    return view;
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		goToAllPhotos();
	}
	
	public void goToAllPhotos() {
		// Button selection is updated even when this tab is already active and no transaction
		// runs.
		myPhotos.setSelected(false);
		allPhotos.setSelected(true);
		
        if (!isAllPhotos) {
        	isAllPhotos = true;
        	if (fm != null) {
				FragmentTransaction ft = fm.beginTransaction();
				if (allPhotosFragment == null) {
					allPhotosFragment = new GridFragment();
					Bundle bundle = new Bundle();
					bundle.putString("myphotos", "0");
					allPhotosFragment.setArguments(bundle);
				}
				
				// An already added grid is only shown; otherwise replace removes whatever fragment
				// sits in tabsContent and adds this one.
				if (allPhotosFragment.isAdded()) {
					if (allPhotosFragment != null) {
						ft.show(allPhotosFragment);
						ft.commit();
					}
				}
				else {
					if (allPhotosFragment != null) {
						ft.replace(R.id.tabsContent, allPhotosFragment);
						ft.commit();
					}
				}
			}
		}
	}
	
	public void goToMyPhotos() {
		allPhotos.setSelected(false);
		myPhotos.setSelected(true);
		
        // Before the first goToAllPhotos, isAllPhotos is false, so this call changes only the
        // button selection.
        if (isAllPhotos) {
        	isAllPhotos = false;
        	if (fm != null) {
				FragmentTransaction ft = fm.beginTransaction();
				if (myPhotosfragment == null) {
					myPhotosfragment = new GridFragment();
					Bundle bundle = new Bundle();
					bundle.putString("myphotos", "1");
					myPhotosfragment.setArguments(bundle);
				}
				
				if (myPhotosfragment.isAdded()) {
					if (myPhotosfragment != null) {
						ft.show(myPhotosfragment);
						ft.commit();
					}
				}
				else {
					if (myPhotosfragment != null) {
						ft.replace(R.id.tabsContent, myPhotosfragment);
						ft.commit();
					}
				}
			}
		}
	}

	public boolean isAllPhotos() {
		return isAllPhotos;
	}

	/**
	 * Changing the flag from outside alters the next switch: setting it to false makes
	 * goToAllPhotos run its transaction again even if that grid is showing.
	 */
	public void setAllPhotos(boolean isAllPhotos) {
		this.isAllPhotos = isAllPhotos;
	}

	public GridFragment getAllPhotosFragment() {
		return allPhotosFragment;
	}

	public void setAllPhotosFragment(GridFragment allPhotosFragment) {
		this.allPhotosFragment = allPhotosFragment;
	}

	public GridFragment getMyPhotosfragment() {
		return myPhotosfragment;
	}

	public void setMyPhotosfragment(GridFragment myPhotosfragment) {
		this.myPhotosfragment = myPhotosfragment;
	}
}
