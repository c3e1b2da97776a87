/*
 * Shows one user's profile, whose id arrives as the "id" intent extra. onCreate binds the views
 * and, if the device is online, starts GetProfileByIDTask with this activity and the id; offline,
 * it shows Utils' internet alert instead. setFields takes the loaded data and fills the name,
 * description, photo count, picture and a photo grid. Tapping a grid cell opens
 * PhotoDetailsActivity for that photo.
 */
package com.calritia.photoshare.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calritia.photoshare.R;
import com.calritia.photoshare.adapter.PhotosAdapter;
import com.calritia.photoshare.util.GetProfileByIDTask;
import com.calritia.photoshare.util.Utils;

import org.json.JSONArray;

public class ProfileActivity extends Activity {

	private Button backBtn;
	private TextView name;
	private TextView fullName;
	private GridView imageList;
	private TextView description;
	private TextView numberPhotos;
	private ImageView profilePicture;
	private String id;
	private ProgressBar progressBar;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_layout);
		
		// The starting intent must carry extras: getExtras() returns null when there are none, and
		// the next line would then throw.
		Bundle extras = getIntent().getExtras(); 
		id = extras.getString("id");
		
		name = (TextView) findViewById(R.id.fullNameText);
		fullName = (TextView) findViewById(R.id.textViewFullName);
		description = (TextView) findViewById(R.id.descriptionText);
		numberPhotos = (TextView) findViewById(R.id.numberPhotosText);
		imageList = (GridView) findViewById(R.id.picturesGrid);
		profilePicture = (ImageView) findViewById(R.id.imageViewProfile);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		
		backBtn = (Button) findViewById(R.id.buttonBack);
		backBtn.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v) 
				{
					ProfileActivity.this.finish();
				}
			});
		
		if (Utils.HaveNetworkConnection(getBaseContext())) {
			new GetProfileByIDTask(this,false).execute(id);
		} else {
			Utils.InternetAlertBox(this);
		}

	}
	
	@Override
    protected void onDestroy() {
        Utils.unbindDrawables(findViewById(R.id.RootView));   
        super.onDestroy();
    }
	
	/**
	 * Touches views, so it must be called on the UI thread. The same name fills both name fields,
	 * and the grid gets a new adapter on every call rather than being appended to.
	 */
	public void setFields(String nume,String text,String nrPhotos,JSONArray photos,Bitmap bp) {
		name.setText(nume);
		fullName.setText(nume);
		description.setText(text);
		numberPhotos.setText(nrPhotos);
		profilePicture.setImageBitmap(bp);
		final PhotosAdapter adapter = new PhotosAdapter(this,progressBar,"0",false);
		adapter.addPhotos(photos);
		// The photos are loaded into the adapter and change is signalled before it is attached to
		// the grid.
		adapter.notifyDataSetChanged();
		imageList.setAdapter(adapter);
		imageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {   
				// The listener's id parameter shadows the activity's id field, so the photo id
				// comes from the adapter by grid position, not from either id.
				String photoId = adapter.getPhotoId(position);
				Intent intent = new Intent(ProfileActivity.this,PhotoDetailsActivity.class);
				intent.putExtra("id", photoId);
				ProfileActivity.this.startActivity(intent);
			}
    	});
	}
}
