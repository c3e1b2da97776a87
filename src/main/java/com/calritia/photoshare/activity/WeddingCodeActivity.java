/*
 * Screen where a guest types a name and a wedding code, both prefilled from values Utils saved
 * earlier, and joins the wedding through APIManager.joinWedding on a background task. The enter
 * button requires both fields to be non-empty and a network connection before it starts LoginTask,
 * and the keyboard's Done action on the code field triggers that same button. LoginTask holds a
 * non-cancelable progress dialog while the call runs and reports each failure on the UI thread. On
 * success it saves both values, sends a finish broadcast, opens NavigatorActivity and closes this
 * screen, while onStart and onStop open and close a Flurry session.
 */
package com.calritia.photoshare.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.AndroidException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.calritia.photoshare.APIManager.APIManager;
import com.calritia.photoshare.R;
import com.calritia.photoshare.util.Utils;

import java.net.SocketTimeoutException;

public class WeddingCodeActivity extends Activity {

	private Button enterButton;
	private Button helpButton;
	private Button xButton;
	private Dialog helpDialog;
	private EditText nameText;
	private EditText weddingcodeText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weddingcode_layout);
		enterButton = (Button)findViewById(R.id.enterButton);
		helpButton = (Button)findViewById(R.id.helpButton);
		xButton = (Button) findViewById(R.id.xButton);
		
		xButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				finish();
			}
		});
		
		helpButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				showHelpDialog();				
			}
		});
		// The listener reads nameText and weddingcodeText, which are assigned further down in
		// onCreate; this works because a click is handled only after onCreate has returned.
		enterButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// The check compares against an empty string only, so text made of spaces counts
				// as filled in.
				if (!nameText.getText().toString().equals("") && !weddingcodeText.getText().toString().equals("")){
					if (Utils.HaveNetworkConnection(getBaseContext())){
						new LoginTask().execute();
					}
					else{
						Utils.InternetAlertBox(WeddingCodeActivity.this);
					}
		
				}
				else{
					Utils.showToast("You must complete all the empty fields!",getBaseContext());
				}
			}
		});
		
		nameText = (EditText)findViewById(R.id.nameEditText);
		nameText.setText(Utils.getFullName(getBaseContext()));
		
		weddingcodeText = (EditText)findViewById(R.id.weddingCodeEditText);
		weddingcodeText.setText(Utils.getWeddingCode(getBaseContext()));
		
		// Pressing Done on the code field goes through performClick, so it passes the same
		// empty-field and network checks as a tap on the button.
		weddingcodeText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	            if (actionId == EditorInfo.IME_ACTION_DONE) {
	                enterButton.performClick();
	            }
	            // Returning false leaves the event unconsumed, so the keyboard's own Done handling
	            // still runs after the click.
	            return false;
	        }

	    });
	}
	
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
	
	
	@Override
    protected void onDestroy() {
        // The root view is handed to Utils.unbindDrawables before super.onDestroy, while the view
        // hierarchy still exists.
        Utils.unbindDrawables(findViewById(R.id.RootView));
        super.onDestroy();
    }

    public void showHelpDialog(){
    	 
   		// Each call creates a new dialog and overwrites helpDialog, and the transparent window
   		// background lets only the layout's own drawing show.
   		helpDialog = new Dialog(this, R.style.FullHeightDialog);
   		helpDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
   		helpDialog.setContentView(R.layout.help_dialog);
   		
   		TextView linkText = (TextView) helpDialog.findViewById(R.id.bottomInfoText);
   		// LinkMovementMethod lets links inside the bottom info text respond to taps.
   		linkText.setMovementMethod(LinkMovementMethod.getInstance());

   		Button doneBtn = (Button) helpDialog.findViewById(R.id.buttonDone);
   		doneBtn.setOnClickListener(new View.OnClickListener() {
   			public void onClick(View v) {
   				helpDialog.dismiss();
   			}
   		});

   		helpDialog.show();
   		
   }
		
	
	private class LoginTask extends AsyncTask<Void, Void, Boolean> {
		private Dialog progressDialog;
		
		protected void onPreExecute() {
			super.onPreExecute();
			
			
			progressDialog = new Dialog(WeddingCodeActivity.this, R.style.FullHeightDialog);
			// The dialog cannot be cancelled with Back, so it closes only through the dismiss
			// calls in the failure handlers or in onPostExecute.
			progressDialog.setCancelable(false);
			progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			progressDialog.setContentView(R.layout.progress_bar);
			progressDialog.show();
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				APIManager.joinWedding(getBaseContext(), nameText.getText().toString(), 
						weddingcodeText.getText().toString(),Utils.getDeviceID(getBaseContext()),Utils.getToken(getBaseContext()));
			}
			catch (SocketTimeoutException e) {
				runOnUiThread(new Runnable() {

					public void run() {
						Log.d("err", "TimeoutException");
						progressDialog.dismiss();
						Utils.showToast("Your internet connection is too slow. Try again", getBaseContext());				
					}
				});
			return false;
			} catch (final AndroidException e) {
				runOnUiThread(new Runnable() {
					
					public void run() {
						progressDialog.dismiss();
						Utils.errorDialog(WeddingCodeActivity.this, e.getMessage(), true, null);
					}
				});
				return false;
			} catch (final Throwable e) {
				runOnUiThread(new Runnable() {
					
					public void run() {
						Log.d("error", e.toString());
						progressDialog.dismiss();
						Utils.errorDialog(WeddingCodeActivity.this, "An error occured", true, null);
					}
				});
				return false;
			}

			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// A false result needs no handling here because the catch block that produced it has
			// already closed the dialog and told the user.
			if (result){
				progressDialog.dismiss();
				// The saved name and code prefill the two fields the next time this screen is
				// created.
				Utils.saveFullName(getBaseContext(), nameText.getText().toString());
				Utils.saveWeddingCode(getBaseContext(), weddingcodeText.getText().toString());
				
				Intent intent = new Intent(WeddingCodeActivity.this, NavigatorActivity.class);
				// With CLEAR_TOP, if NavigatorActivity is already in the task, the activities
				// above it are removed. The finish broadcast goes out before that activity starts,
				// and this screen finishes last.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				Intent i = new Intent();
				i.setAction("com.package.ACTION_FINISH");
				sendBroadcast(i);
				startActivity(intent);
				finish(); 
				
			}
		}
	}
}
