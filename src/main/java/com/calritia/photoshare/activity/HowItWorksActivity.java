/*
 * Shows five full-screen instruction images in a swipeable pager, with a row of radio buttons as a
 * page indicator. The images are loaded into pages in onCreate and served by ImagesPageAdapter;
 * checking a radio button moves the pager, and each page change checks the matching button,
 * keeping the two in step. The close button finishes the activity, and Flurry sessions bracket its
 * visible time.
 */
package com.calritia.photoshare.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.flurry.android.FlurryAgent;
import com.calritia.photoshare.R;
import com.calritia.photoshare.util.Utils;

import java.util.ArrayList;

public class HowItWorksActivity extends FragmentActivity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.howitworks_layout);
		
		pages = new ArrayList<Drawable>();
		Drawable drawable = getResources().getDrawable(R.drawable.page1);
		pages.add(drawable);
		drawable = getResources().getDrawable(R.drawable.page2);
		pages.add(drawable);
		drawable = getResources().getDrawable(R.drawable.page3);
		pages.add(drawable);
		drawable = getResources().getDrawable(R.drawable.page4);
		pages.add(drawable);
		drawable = getResources().getDrawable(R.drawable.page5);
		pages.add(drawable);
		
		viewPager = (ViewPager)findViewById(R.id.viewPager);
		viewPager.setAdapter(new ImagesPageAdapter());
		
		pageIndexer = (RadioGroup)findViewById(R.id.pageIndexer);
		// Each RadioButton child at index i is wired to page i, with page_nr as a final copy of i
		// for the listener. The group needs at least as many buttons as pages, because
		// onPageSelected casts the child at the selected position.
		for (int i=0; i<pageIndexer.getChildCount(); i++){
			RadioButton index = (RadioButton) pageIndexer.getChildAt(i);
			final int page_nr = i;
			index.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked)
						viewPager.setCurrentItem(page_nr);
				}		            	
		    });
		}
		
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
            public void onPageSelected(int position) { ((RadioButton) pageIndexer.getChildAt(position)).setChecked(true); }
            public void onPageScrollStateChanged(int state) {}
		});
		
		buttonX = (Button)findViewById(R.id.buttonX);
		buttonX.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
    /* Flurry */
    @Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, getString(R.string.FLURRY_KEY));
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}


	private class ImagesPageAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return pages.size();
		}
	
		/**
		 * Builds one ImageView per page, stretched with FIT_XY to fill the pager, and returns the
		 * view itself as the page key; that is why isViewFromObject compares identities and
		 * destroyItem removes the same object.
		 */
		@Override
		public Object instantiateItem(View container, int position) {
			ImageView image = new ImageView(HowItWorksActivity.this);
			image.setImageDrawable(pages.get(position));
			image.setScaleType(ImageView.ScaleType.FIT_XY);
			image.setLayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			((ViewPager) container).addView(image, 0);
			return image;
		}
	
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((ImageView) object);
		}
	
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == ((ImageView) object);
		}
	}
	
	@Override
	protected void onDestroy() {
        // Drawables are unbound before the superclass teardown.
        Utils.unbindDrawables(findViewById(R.id.RootView));
		super.onDestroy();
	}
	
	private ViewPager viewPager;
	private ArrayList<Drawable> pages;
	private RadioGroup pageIndexer;
	private Button buttonX;
}
