/*
 * Fragment that inflates the photos layout and hosts one TabFragment as a child fragment in the
 * R.id.RootView container. Each onCreateView shows the tab fragment if it is already added, and
 * otherwise places it with replace. The instance is created with this fragment but can be swapped
 * through the setter, which takes effect the next time the view is created.
 */
package com.calritia.photoshare.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calritia.photoshare.R;
import com.calritia.photoshare.util.Utils;
import com.calritia.photoshare.view.TabFragment;

public class PhotosActivity extends Fragment {
	
	private TabFragment tabFragment= new TabFragment();
	private FragmentTransaction transaction;
	
	public TabFragment getTabFragment() {
		return tabFragment;
	}

	public void setTabFragment(TabFragment tabFragment) {
		this.tabFragment = tabFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.photos_layout, container,false);
		
		// A new transaction is begun on every view creation, because a committed transaction
		// cannot be reused.
		transaction =  getChildFragmentManager().beginTransaction();
        
        if(tabFragment.isAdded()) {
        	transaction.show(tabFragment);
            transaction.commit();
        }
        else
        {
        	transaction.replace(R.id.RootView, tabFragment);
            transaction.commit();
        }
		return v; 
	}
	
	@Override
	public void onDestroyView() {
        // getView() is still non-null here, since onDestroyView runs before the fragment drops its
        // view.
        Utils.unbindDrawables(this.getView().findViewById(R.id.RootView));
        super.onDestroyView();
	}
}
