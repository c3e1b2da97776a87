/*
 * Runs the app's entry screen, where four stacked layouts (home 0, login 1, register 2, password
 * reset 3) share one activity and are switched by cross-fading. Each show method first calls
 * startFadeOutAnim, which copies currentPage into lastPage and fades that layout out, and then
 * sets currentPage to the target. When the fade-out ends, its listener fades in currentPage and
 * hides lastPage, so both fields must be set in that order before the animation finishes. The
 * login, register and reset buttons check for empty fields and a network connection before
 * starting LoginTask, RegisterTask or ResetPasswordTask, and Facebook authorization also leads
 * into LoginTask. A broadcast receiver lets other screens close this one, and back navigation
 * returns from reset and register to login and from login to home.
 */
package com.calritia.photoshare.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.AndroidException;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.flurry.android.FlurryAgent;
import com.calritia.photoshare.APIManager.APIManager;
import com.calritia.photoshare.R;
import com.calritia.photoshare.util.FacebookHelper;
import com.calritia.photoshare.util.LoginTask;
import com.calritia.photoshare.util.Utils;

import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class HomePageActivity extends Activity implements View.OnClickListener {

	/**
	 * Looks up the page layouts and controls once; because currentPage starts at 0, the first
	 * navigation fades out the home layout.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.homepage_layout);
		
		facebookHelper = new FacebookHelper(this);
		
		homePage = (LinearLayout)findViewById(R.id.homepage_layout);
		loginPage = (LinearLayout)findViewById(R.id.login_layout);
		registerPage = (LinearLayout)findViewById(R.id.register_layout);
		resetPasswordPage = (LinearLayout)findViewById(R.id.resetpassword_layout);
		
		topbar = (LinearLayout)findViewById(R.id.topbar);
		createAccountBtn = (LinearLayout)findViewById(R.id.createAccountBtn);
		
		howItWorksBtn = (Button)findViewById(R.id.howItWorksBtn);
		planYourWeddingBtn = (Button)findViewById(R.id.planYourWeddingBtn);
		registerBtn = (Button)findViewById(R.id.registerBtn);
		facebookBtn = (Button)findViewById(R.id.facebookBtn);
		howItWorksBtn.setOnClickListener(this);
		planYourWeddingBtn.setOnClickListener(this);
		registerBtn.setOnClickListener(this);
		facebookBtn.setOnClickListener(this);
		// The create-account link shares this activity's onClick, which dispatches on view id.
		createAccountBtn.setOnClickListener(this);
		
		backBtn = (Button)findViewById(R.id.buttonBack);
		// The top-bar back button takes the same route as the hardware back key.
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	
				backPressed();
			}
		});
		
		fadein_anim = AnimationUtils.loadAnimation(getBaseContext(), R.anim.fade_in);
		fadeout_anim = AnimationUtils.loadAnimation(getBaseContext(), R.anim.fade_out);
		
        // Runs after the outgoing page has faded: it reveals and fades in the page at currentPage,
        // then hides the page at lastPage. Example: going from home to login gives lastPage 0 and
        // currentPage 1, so loginPage becomes visible and homePage becomes GONE.
        fadeout_anim.setAnimationListener(new Animation.AnimationListener() {
			@Override public void onAnimationStart(Animation animation) {}
			@Override public void onAnimationRepeat(Animation animation) {}
				@Override
				public void onAnimationEnd(Animation animation) {
		            switch (currentPage){
					case 0:
			            homePage.setVisibility(View.VISIBLE);
			            homePage.startAnimation(fadein_anim);
						break;
					case 1:
			            loginPage.setVisibility(View.VISIBLE);
			            loginPage.startAnimation(fadein_anim);
						break;
					case 2:
			            registerPage.setVisibility(View.VISIBLE);
			            registerPage.startAnimation(fadein_anim);
						break;
					case 3:
			            resetPasswordPage.setVisibility(View.VISIBLE); 
			            resetPasswordPage.startAnimation(fadein_anim);
						break;
					}
					switch (lastPage){
					case 0:
			            homePage.setVisibility(View.GONE);
			                 					
						break;
					case 1:
			            loginPage.setVisibility(View.GONE);
			                      
						break;
					case 2:
				        registerPage.setVisibility(View.GONE);
				      
						break;
					case 3:
						resetPasswordPage.setVisibility(View.GONE);
					
					break;
					}
				} });
		
		// Any broadcast with this action finishes the activity; the receiver is unregistered in
		// onDestroy, and without that it would leak.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.package.ACTION_FINISH");
		registerReceiver(finishReceiver, intentFilter);
	}
    /**
     * Created as a field initializer, so it already exists when onCreate registers it.
     */
    BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	Log.d("onReceive", "Finish in progress");
        	finish();
        }
    };
    

    @Override
    protected void onDestroy() {
        // Balances the registerReceiver call in onCreate; drawables are released before the
        // superclass teardown.
        unregisterReceiver(finishReceiver);
        Utils.unbindDrawables(findViewById(R.id.RootView));
        super.onDestroy();
    }
    /* Flurry */
    @Override
	protected void onStart() {
		super.onStart();
		// Paired with onEndSession in onStop so each session start has a matching end.
		FlurryAgent.onStartSession(this, getString(R.string.FLURRY_KEY));
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

    
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every activity result is handed to the Facebook helper before the default handling.
		facebookHelper.onActivityResult(this, requestCode, resultCode ,data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * startFadeOutAnim must run before currentPage changes, because it copies the old index into
	 * lastPage. Listeners are reassigned on each visit and replace the earlier ones rather than
	 * stacking.
	 */
	private void showLogin(){
		startFadeOutAnim();
		
		currentPage = 1;
		
		// The create-account link is made visible only here, so registration is reached from the
		// login page; every other page hides it again.
		createAccountBtn.setVisibility(View.VISIBLE);
		topbar.setVisibility(View.VISIBLE);	
		
		final EditText emailText = (EditText)findViewById(R.id.emailText);
		final EditText passwordText = (EditText)findViewById(R.id.passwordText);
		
		Button loginBtn = (Button)findViewById(R.id.buttonLogin);
		loginBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// Both fields must be non-empty and a connection present; LoginTask then gets
				// email, password, login type "1" and the saved relationship status.
				if (emailText.getText().toString().equals("") || passwordText.getText().toString().equals(""))
					Utils.errorDialog(HomePageActivity.this, "You must complete all the empty fields!", true, null);
				else
				if (Utils.HaveNetworkConnection(getBaseContext()))
					new LoginTask(HomePageActivity.this).execute(emailText.getText().toString(), passwordText.getText().toString(), "1", Utils.getRelationshipStatus(getBaseContext()));
				else
					Utils.InternetAlertBox(HomePageActivity.this);
			}
		});
		
		// Forgot-password opens the reset page, and back from there returns to this login page.
		TextView forgotPassword = (TextView)findViewById(R.id.forgotPasswordTextView);
		forgotPassword.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {		
				showResetPassword();
			}
		});
	}

	/**
	 * The create-account link is hidden on this page.
	 */
	private void showRegister(){
		startFadeOutAnim();
		
		currentPage = 2;
		
		createAccountBtn.setVisibility(View.GONE);
		
		Button createBtn = (Button)findViewById(R.id.buttonCreate);
		final EditText emailText = (EditText)findViewById(R.id.emailTextRegister);
		final EditText passwordText = (EditText)findViewById(R.id.passwordTextRegister);
		createBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				if (emailText.getText().toString().equals("") || passwordText.getText().toString().equals(""))
					Utils.errorDialog(HomePageActivity.this, "You must complete all the empty fields!", true, null);
				else
				if (Utils.HaveNetworkConnection(getBaseContext())){
					// RegisterTask takes email then password; the device ID is added inside the
					// task.
					new RegisterTask().execute(emailText.getText().toString() , passwordText.getText().toString());
				}
				else 
					Utils.InternetAlertBox(HomePageActivity.this);
			}
		});
	}
	
	private void showResetPassword(){
		startFadeOutAnim();
		
		currentPage = 3;
		
		createAccountBtn.setVisibility(View.GONE);
		
		final EditText emailText = (EditText)findViewById(R.id.emailTextReset);
		Button resetBtn = (Button)findViewById(R.id.buttonReset);
		resetBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {	
				// Only the email is required here; on success the server's reply text is shown.
				if (emailText.getText().toString().equals(""))
					Utils.errorDialog(HomePageActivity.this, "You must complete all the empty fields!", true, null);
				else
				if (Utils.HaveNetworkConnection(getBaseContext()))
					new ResetPasswordTask().execute(emailText.getText().toString());
				else 
					Utils.InternetAlertBox(HomePageActivity.this);
			}
		});
	}

	/**
	 * Returns to page 0 and hides the top bar and create-account link that the login page showed.
	 */
	private void showHomePage(){
		startFadeOutAnim();
		
		currentPage = 0;
		
		createAccountBtn.setVisibility(View.GONE);
    	topbar.setVisibility(View.GONE);		
	}

    
    /**
     * Saves the outgoing index in lastPage and fades that page out; the new page appears only when
     * fadeout_anim's listener fires. An index outside 0–3 starts no animation, so no switch would
     * happen.
     */
    private void startFadeOutAnim(){
    	lastPage = currentPage;
    	
		 switch (currentPage){
			case 0:
	            homePage.startAnimation(fadeout_anim);				
				break;
			case 1:
				 loginPage.startAnimation(fadeout_anim);
				break;
			case 2:
				 registerPage.startAnimation(fadeout_anim);
				 break;
			case 3:
				 resetPasswordPage.startAnimation(fadeout_anim);
				 break;
		 }
    }

    /**
     * Home exits through the default back handling; login returns home; register and reset both
     * return to login.
     */
    private void backPressed(){
    	switch (currentPage){
		case 0:
			super.onBackPressed();
			break;
		case 1:
			showHomePage();
			break;
		case 2:
			showLogin();
			break;
		case 3:
			showLogin();
			break;
    	}
    }
    
	/**
	 * Dispatches the home-page buttons by id; note that registerBtn opens the login page, while
	 * createAccountBtn opens registration.
	 */
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.registerBtn:
			showLogin();
			break;
		case R.id.planYourWeddingBtn:
			Utils.showPlanYourWeddingDialog(HomePageActivity.this);
			break;
		case R.id.createAccountBtn:
			showRegister();
			break;
		case R.id.howItWorksBtn:
			Intent intent = new Intent(getBaseContext(), HowItWorksActivity.class);
			startActivity(intent);
			break;
		case R.id.facebookBtn:
	        // Errors and cancellation from the Facebook dialog are ignored, so the user stays on
	        // the current page.
	        facebookHelper.authorize(this, new Facebook.DialogListener() {
				
				@Override
				public void onFacebookError(FacebookError arg0) {}
				
				@Override
				public void onError(DialogError arg0) {}
				
				@Override
				public void onComplete(Bundle arg0) {
							
																									//Facebook login
					if (Utils.HaveNetworkConnection(getBaseContext())){									// type = 0
						LoginTask fbLogin = new LoginTask(HomePageActivity.this);
						// Sends the saved Facebook ID in place of the email, with an empty
						// password.
						fbLogin.execute(Utils.getFacebookID(getBaseContext()), "", "0", Utils.getRelationshipStatus(getBaseContext()));
					}
					else 
						Utils.InternetAlertBox(HomePageActivity.this);
				}

				@Override
				public void onCancel() {
					
				}
			});
			break;
		}
	}

	@Override
	public void onBackPressed() {
		backPressed();
	}
	

	
    /**
     * Registers an account off the UI thread and, on success, stores the returned token, user id
     * and email, then opens WeddingCodeActivity. The Boolean result tells onPostExecute whether
     * doInBackground has already reported an error.
     */
    private class RegisterTask extends AsyncTask<String, Void, Boolean>{

    	private String email;
    	private JSONObject object;
    	private Dialog progressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// A non-cancelable dialog with a transparent background blocks input until the task
			// ends.
			progressDialog = new Dialog(HomePageActivity.this,R.style.FullHeightDialog);
			progressDialog.setCancelable(false);
			progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			progressDialog.setContentView(R.layout.progress_bar);	
			progressDialog.show();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// email is stored only after the call returns, next to the JSON reply that
				// onPostExecute reads.
				object = APIManager.registerWedding(params[0], params[1], Utils.getDeviceID(getBaseContext()));
				email = params[0];
				
			} catch (final SocketTimeoutException e2) {
				runOnUiThread(new Runnable() {
					public void run() {
						Log.d("err","TimeoutException");
						progressDialog.dismiss();
						Utils.showToast("Your internet connection is too slow. Try again", getBaseContext());
					}
				});			
				return false;
			} catch (final Throwable e1){
				runOnUiThread(new Runnable() {
					public void run() {
						Log.d("error", e1.toString());
						progressDialog.dismiss();
						Utils.errorDialog(HomePageActivity.this, e1.getMessage(), true, null);
					}
				});
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result){
				progressDialog.dismiss();
				try {
					// Expects {"response":{"token":..., "userid":...}}. On a JSONException the
					// dialog is already gone and the error dialog says so.
					JSONObject response = object.getJSONObject("response");	
					Utils.saveToken(getBaseContext(), response.getString("token"));
					Utils.saveUserID(getBaseContext(), response.getString("userid"));
					Utils.saveEmail(getBaseContext(), email);
					Intent intent = new Intent(getBaseContext(), WeddingCodeActivity.class);
					// FLAG_ACTIVITY_CLEAR_TOP clears activities above an existing
					// WeddingCodeActivity in the task.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				} catch (JSONException e) {
					e.printStackTrace();
					Utils.errorDialog(HomePageActivity.this, "An error occured", true, null);
				}
			}
		}

    }
    
	/**
	 * Requests a password reset for one email and, on success, shows the server's reply string in
	 * a dialog; failures are reported on the UI thread as in RegisterTask.
	 */
	private class ResetPasswordTask extends AsyncTask<String, Void, Boolean>{

		private String response;
		private Dialog progressDialog;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new Dialog(HomePageActivity.this,R.style.FullHeightDialog);
			progressDialog.setCancelable(false);
			progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			progressDialog.setContentView(R.layout.progress_bar);	
			progressDialog.show();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				response = APIManager.forgotPassword(params[0]);
				
			} catch (final SocketTimeoutException e2) {
				runOnUiThread(new Runnable() {
					public void run() {
						Log.d("err","TimeoutException");
						progressDialog.dismiss();
						Utils.showToast("Your internet connection is too slow. Try again", getBaseContext());
					}
				});			
				return false;
			} catch (final AndroidException e1){
				runOnUiThread(new Runnable() {
					public void run() {
						progressDialog.dismiss();
						Utils.errorDialog(HomePageActivity.this, e1.getMessage(), true, null);
					}
				});
				return false;
			} catch (final Throwable e) {
				runOnUiThread(new Runnable() {
					public void run() {
						progressDialog.dismiss();
						Utils.errorDialog(HomePageActivity.this, "An error occured", true, null);
					}
				});
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result){
				progressDialog.dismiss();
				Utils.errorDialog(HomePageActivity.this, response, false, null);
			}
				
			
		}
		
	}
	
	private LinearLayout homePage;
	private LinearLayout loginPage;
	private LinearLayout registerPage;
	private LinearLayout resetPasswordPage;
	
	private LinearLayout createAccountBtn;
	private LinearLayout topbar;
	
	private Button howItWorksBtn;
	private Button planYourWeddingBtn;
	private Button registerBtn;
	private Button facebookBtn;
	private Button backBtn;
	
	//Animations
	private Animation fadein_anim;
	private Animation fadeout_anim;
	/**
	 * Index of the page shown or being faded in: 0 home, 1 login, 2 register, 3 reset.
	 */
	private int currentPage = 0;
	/**
	 * Index of the page being faded out, read by fadeout_anim's listener to hide it.
	 */
	private int lastPage;
	
	private FacebookHelper facebookHelper;
	
}
