/*
 * Shows the couple's names and wedding date, read through Utils, above a list of notifications
 * filled by a NotificationsAdapter. onCreate checks the network once: with a connection the list
 * gets an adapter, and without one the list is hidden and a no-internet panel is shown in its
 * place. The refresh button later swaps these back and attaches a fresh adapter. A Flurry session
 * spans onStart to onStop.
 */
package com.calritia.photoshare.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.calritia.photoshare.R;
import com.calritia.photoshare.adapter.NotificationsAdapter;
import com.calritia.photoshare.util.Utils;

public class NotificationsActivity extends Activity {
	
	private Button backBtn;
	private Button refreshBtn;
	private TextView brideName;
	private TextView groomName;
	private TextView weddingDate;
	private ListView notificationsList;
	private LinearLayout noInternetLayout;
	
    @Override
    protected void onCreate (Bundle savedInstanceState)  {  
    	super.onCreate(savedInstanceState);
		setContentView(R.layout.notifications_layout); 
		
		backBtn = (Button) findViewById(R.id.buttonBack);
		// Back closes this screen with no result, returning to whatever activity started it.
		backBtn.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v) 
				{
					NotificationsActivity.this.finish();
				}
			});
		
		refreshBtn = (Button) findViewById(R.id.buttonRefresh);
		refreshBtn.setOnClickListener(new View.OnClickListener(){
			
			public void onClick(View v) {
				// Refresh builds a new adapter rather than updating the old one, and shows the
				// list in the no-internet panel's place.
				notificationsList.setAdapter(new NotificationsAdapter(NotificationsActivity.this));
				notificationsList.setVisibility(View.VISIBLE);
				noInternetLayout.setVisibility(View.GONE);
			}
		});
		
		brideName =  (TextView) findViewById(R.id.brideName);
		brideName.setText(Utils.getBrideName(getBaseContext()));
		
		groomName = (TextView) findViewById(R.id.groomName);
		groomName.setText(Utils.getGroomName(getBaseContext()));
		
		weddingDate = (TextView) findViewById(R.id.weddingDate);
		weddingDate.setText(Utils.getWeddingDate(getBaseContext()));
		
		// Both views are stored in fields so that the refresh listener set up above can reach
		// them; clicks only arrive after onCreate returns, so they are always bound by then.
		notificationsList = (ListView) findViewById(R.id.notificationsList);
		noInternetLayout = (LinearLayout) findViewById(R.id.nointernet);
		
		if (Utils.HaveNetworkConnection(getBaseContext())) {
			notificationsList.setAdapter(new NotificationsAdapter(this));
		} else {
			notificationsList.setVisibility(View.GONE);
			noInternetLayout.setVisibility(View.VISIBLE);
		}	
		
    }
    
	@Override
    protected void onDestroy() {
        // The root view is handed to Utils.unbindDrawables before the superclass teardown, while
        // the view tree still exists.
        Utils.unbindDrawables(findViewById(R.id.RootView));   
        super.onDestroy();
    }
    @Override
    protected void onStart()
    {
       super.onStart();

       //flurry 
       FlurryAgent.onStartSession(this, getString(R.string.FLURRY_KEY));
     
    }
    @Override
    protected void onStop()
    {
       super.onStop();

       //end Flurry  session
       FlurryAgent.onEndSession(this);
    }

}
