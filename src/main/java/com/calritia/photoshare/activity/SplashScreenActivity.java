/*
 * Splash screen that registers the device with GCM, waits a few seconds, and then routes onward.
 * SplashTask does the registration in onPreExecute on the UI thread, waits in doInBackground, and
 * in onPostExecute saves the registration id and opens HomePageActivity or NavigatorActivity. A
 * touch cuts the wait short, and back is ignored. A result for request code 123 runs the task
 * again.
 */
package com.calritia.photoshare.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;

import com.flurry.android.FlurryAgent;
import com.google.android.gcm.GCMRegistrar;
import com.calritia.photoshare.R;
import com.calritia.photoshare.util.Utils;

public class SplashScreenActivity extends Activity {
	/**
	 * Each loop pass sleeps 1000 ms and adds 100, so the wait is 0→100→200→300, three passes or
	 * about three seconds.
	 */
	private static final int SPLASH_TIME = 300; 
	/**
	 * volatile because onTouchEvent writes it on the UI thread while doInBackground reads it on a
	 * worker thread.
	 */
	protected volatile boolean _active = true;
	private String regId="";
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_layout);
	
		new SplashTask().execute((Void[]) null);
	}

	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("activity result","***");
		if (requestCode==123){
			Log.d("activity result","***");
			new SplashTask().execute();
		}
	}
	@Override

	protected void onStart() {
		super.onStart();

	//flurry 
		FlurryAgent.onStartSession(this, getString(R.string.FLURRY_KEY));
		
	}

	@Override

	protected void onStop() {

		super.onStop();

	//end Flurry

		FlurryAgent.onEndSession(this);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// The loop notices this after its current sleep, so the splash ends up to one second
			// after the touch.
			_active = false;
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		// do nothing
	}
	@Override
	protected void onDestroy() {
	    Utils.unbindDrawables(findViewById(R.id.RootView));   
	    super.onDestroy();
	}

	private class SplashTask extends AsyncTask<Void,Void,Void> {

			@Override
			protected void onPreExecute() {
				
			// Any exception from the GCM checks or registration is logged, and the splash
			// continues with regId possibly still empty.
			try {
				GCMRegistrar.checkDevice(getBaseContext());
				GCMRegistrar.checkManifest(getBaseContext());
				if (GCMRegistrar.isRegistered(getBaseContext())) {
					regId=GCMRegistrar.getRegistrationId(getBaseContext());
					
				} else {
					// GCM registration completes asynchronously, so the id read straight after may
					// still be empty. This is why registration is retried below and the id is read
					// again after the wait.
					GCMRegistrar.register(getBaseContext(), getResources().getString(R.string.SENDER_ID));
					regId=GCMRegistrar.getRegistrationId(getBaseContext());
				}
				
				if (regId.equals(""))
						{
							GCMRegistrar.register(getBaseContext(), getResources().getString(R.string.SENDER_ID));
							regId=GCMRegistrar.getRegistrationId(getBaseContext());
						}
				Log.d("regId"," "+regId);
			} catch (Exception e) {
				Log.d("error",e.toString());
			}
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void ... params) {
			int waited = 0; 
           try { 
               while(_active && (waited < SPLASH_TIME)) { 
                   Thread.sleep(1000); 
                   if(_active) { 
                       waited += 100; 
                   } 
               } 
           } catch(InterruptedException e) { 
               e.printStackTrace();
           } 
			
				return null;			
		}
		

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (regId.equals("")) {
				
				regId=GCMRegistrar.getRegistrationId(getBaseContext());
			}
			
			Log.d("regId"," "+regId);
			
			// The id is saved even when it is still empty.
			Utils.saveDeviceID(getBaseContext(), regId);
			if (Utils.HaveNetworkConnection(getBaseContext())) {
				// A missing token or wedding ID sends the user to HomePageActivity; with both
				// present, NavigatorActivity opens.
				if (Utils.getToken(getBaseContext()).equals("") || Utils.getWeddingID(getBaseContext()).equals(""))
				{
					startActivity(new Intent(SplashScreenActivity.this, HomePageActivity.class));
				} else 
					startActivity(new Intent(SplashScreenActivity.this, NavigatorActivity.class));
				// The splash finishes only when online; offline it stays open behind the internet
				// alert.
				finish();
			} else
			{
				Utils.InternetAlertBox(SplashScreenActivity.this);
			}
		}
	}
}
