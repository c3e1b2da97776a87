/*
 * Shows the comments for one photo and lets the user post a new one. onCreate reads the photo id
 * from the launching intent, builds a CommentsAdapter and, when a network connection exists,
 * starts GetCommentsTask to fill the list; otherwise it shows the internet alert. The post button
 * is enabled only while the text box holds non-whitespace text. A click runs PostCommentTask,
 * which shows a progress dialog, sends the comment in the background and, on success, clears the
 * box, fetches newer comments and sets RESULT_OK.
 */
package com.calritia.photoshare.activity;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AndroidException;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;
import com.calritia.photoshare.APIManager.APIManager;
import com.calritia.photoshare.R;
import com.calritia.photoshare.adapter.CommentsAdapter;
import com.calritia.photoshare.util.GetCommentsTask;
import com.calritia.photoshare.util.Utils;

import java.net.SocketTimeoutException;

public class CommentsActivity extends Activity {
	private Button backBtn;
	private String photoid;
	private EditText postText;
	private ListView commentsList;
	private CommentsAdapter adapter;
	private InputMethodManager im;
	private Button postBtn;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.comments_layout);
		photoid=getIntent().getStringExtra("photoid");
		
		postBtn =(Button)findViewById(R.id.postButton);
		// Starts disabled because the box is empty; only afterTextChanged turns it on once text
		// arrives.
		postBtn.setEnabled(false);
		postText=(EditText)findViewById(R.id.commentEditText);
		commentsList=(ListView)findViewById(R.id.commentsList);
		
		
		// One adapter serves both the initial load and the refresh after posting, which asks it
		// for its last comment id.
		adapter=new CommentsAdapter(this, photoid);
		if(Utils.HaveNetworkConnection(getBaseContext())){
            // The initial load passes true and 0, where the refresh after a post passes false and
            // the adapter's last comment id.
            new GetCommentsTask(CommentsActivity.this,photoid,commentsList, true,adapter,0).execute();
		}else{
			Utils.InternetAlertBox(CommentsActivity.this);
		}
		
		
		im = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		im.hideSoftInputFromWindow(postText.getWindowToken(), 0);
		postText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				im.showSoftInput(postText,InputMethodManager.SHOW_IMPLICIT);
			}
		});
		
		postText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// The checks must stay in this order: for the text "  " the length check enables
				// the button, and the trim check below disables it again.
				if(s.length() >0){
					postBtn.setEnabled(true);
					postBtn.setTextColor(getResources().getColor(R.color.blue));
				}
				
				if(s.length()==0){
					postBtn.setEnabled(false);
					postBtn.setTextColor(getResources().getColor(R.color.gray2));
				}
				
				// Whitespace-only comments cannot be posted
				if(s.toString().trim().equals("")){
					postBtn.setEnabled(false);
					postBtn.setTextColor(getResources().getColor(R.color.gray2));
				}
			}
		});
		
		postBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(Utils.HaveNetworkConnection(getBaseContext())){
					new PostCommentTask().execute();
				}else{
					Utils.InternetAlertBox(CommentsActivity.this);
				}
			}
		});
		
		
		backBtn=(Button)findViewById(R.id.buttonBack);
		
		backBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
              }
		});
		
	}
	
	/**
	 * Each analytics session opened here is closed in onStop, so the start and end calls stay
	 * paired.
	 */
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
		Utils.unbindDrawables(findViewById(R.id.RootView));
		super.onDestroy();
	}
	
	/**
	 * Runs the post off the UI thread and returns true only when postComments returns without
	 * throwing.
	 */
	private class PostCommentTask extends AsyncTask<Void,Void, Boolean>{
		private Dialog progressDialog;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new Dialog(CommentsActivity.this,R.style.FullHeightDialog);
			// Not cancelable, so the dialog stays up until the success path or one of the error
			// runnables dismisses it.
			progressDialog.setCancelable(false);
		    // A transparent window background, so only the progress layout shows.
		    progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			progressDialog.setContentView(R.layout.progress_bar);
			progressDialog.show();
			}
		
		
		@Override
		protected Boolean doInBackground(Void... arg0) {
			try{
			APIManager.postComments(Utils.getToken(getBaseContext()), photoid, postText.getText().toString(), Utils.getWeddingID(getBaseContext()));
			}catch (final SocketTimeoutException e1) {
                runOnUiThread(new Runnable() {
                
                	@Override
                    public void run() {
                		Log.d("err", "TimeoutException");
                		progressDialog.dismiss();
                    	Utils.showToast("Your internet connection is too slow. Try again", getBaseContext());
                    }
                });
				
				// Returning false makes onPostExecute skip its success branch, because the dialog
				// is already dismissed here.
				return false;
	        }
			catch (final AndroidException e1) {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						progressDialog.dismiss();
						Utils.errorDialog(CommentsActivity.this, e1.getMessage(),true, null);
						
					}
				});
				return false ;
			}
			catch (final Throwable e1) {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						Log.d("err", e1.toString());
						progressDialog.dismiss();
				    	Utils.showToast("An error occured", getBaseContext());
					}
				});
				return false ;

			}
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if(result){
				// The dialog is dismissed here only on success; on failure the catch blocks in
				// doInBackground have already closed it.
				progressDialog.dismiss();
				postText.setText("");
				
				if(Utils.HaveNetworkConnection(getBaseContext())){
					// Load only the comments newer than the last one already shown
					new GetCommentsTask(CommentsActivity.this,photoid,commentsList, false,adapter,adapter.getLastcommentid()).execute();
					// RESULT_OK is set only when the refresh starts; if the network drops after a
					// successful post, no result is set.
					setResult(RESULT_OK);
				}else{
					Utils.InternetAlertBox(CommentsActivity.this);
				}

			}
		}
	}
	
}
