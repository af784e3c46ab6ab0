/*
 * Home screen that shows a grid of feature types and a count of created features.
 * startFeatureCreation opens a session for a chosen index and launches VGISFeatureCreation with
 * request code 1. When that activity returns RESULT_OK, the count label is refreshed. Menu items
 * archive submissions, archive then upload with a progress dialog, reload the feature icons, or
 * confirm exit. Any call to finish archives without uploading first. The count label also
 * refreshes whenever the window regains focus.
 */
package com.tormevik.villagegis;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class VGISMainActivity extends AppActivity implements View.OnClickListener {
    private ToneGenerator tone;

    ExpandableHeightGridView featureGrid;
    
    private Button featureCountButton;
    
    TextView createdCountView;
    
    /**
     * The only id ever passed to showDialog. onCreateDialog ignores the id and always builds the
     * upload progress dialog.
     */
    private int dialogId = 1;
    
    // I have hardcoded a default User Name
    private String defaultUser = "surveyor01";
    /**
     * Null until the first showDialog runs onCreateDialog. After that, the same dialog instance is
     * reused.
     */
    private ProgressDialog uploadProgress = null;

    // create a new feature, using the selected feature index
    void startFeatureCreation(int featureIndex) {
        getVgisApplication().createSession(featureIndex);
        Intent create = new Intent(this, VGISFeatureCreation.class);
        // Request code 1 is the case onActivityResult handles.
        startActivityForResult(create, 1);
        /* create a new activity on the stack */
    }

    // mark data as saved and optionally start the upload
    private void uploadData(boolean doUpload) {
        // Submissions are archived on every call, before the upload is considered.
        getVgisApplication().archiveSubmissions(true);
        // The upload needs both a request for it and at least one zip file. Otherwise only the
        // count label is refreshed.
        if (doUpload && getVgisApplication().hasZipFiles()) {
	        if (isNetworkAvailable()) {
		        // On the first upload the dialog does not exist yet, and onCreateDialog sets the
		        // maximum itself. Later uploads reuse the dialog, so the maximum is updated here
		        // to the current zip count.
		        if (uploadProgress != null)
		        	uploadProgress.setMax(getVgisApplication().countZipFiles());
                // showDialog creates the dialog through onCreateDialog before this returns, so
                // uploadProgress is non-null when it is handed to startUpload.
                showDialog(dialogId);
                getVgisApplication().startUpload(uploadProgress, this);
	        }
	        else
        		Toast.makeText(this, "The Data/Internet Connection is not available.", Toast.LENGTH_SHORT).show();
        }
        createdCountView.setText(Integer.toString(getVgisApplication().getCreatedCount()));
    }

    /**
     * Uses the loaded feature bitmaps when the application has any, and the adapter's default
     * content otherwise. Called again by renewFeatures, which replaces the adapter.
     */
    private void setupFeatureGrid()
    {
    	featureGrid = (ExpandableHeightGridView) findViewById(R.id.gv_features);
    	featureGrid.setExpanded(true);
    	if (getVgisApplication().hasFeatureIcons())
    		featureGrid.setAdapter(new FeatureImageAdapter(this, getVgisApplication().getFeatureBitmaps()));
    	else 
    		featureGrid.setAdapter(new FeatureImageAdapter(this));
    	featureGrid.setOnItemClickListener(new MainItemClickListener(this));

    }

    private void renewFeatures() {
        // The icons are reloaded before the grid is rebuilt, so the new adapter picks them up.
        getVgisApplication().loadFeatureIcons();
        setupFeatureGrid();
    }
    
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager 
            = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network gives null, which counts as unavailable, just as a network that is
        // present but not connected does.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
    
    public void showConfirmDialog(String mesg, String posStg, String negStg)
    {
    	AlertDialog.Builder abuilder = new AlertDialog.Builder(this);
    	abuilder.setMessage(mesg);
    	abuilder.setCancelable(false);
    	
    	// Only the positive button is tied to finishing, through MainFinishListener.
    	abuilder.setPositiveButton(posStg, new MainFinishListener(this, posStg));
    	abuilder.setNegativeButton(negStg, new CancelOnNoListener(this, negStg));
    	abuilder.create();
    	abuilder.show();
    }
    
    @Override
    public void finish()
    {
    	// Every finish path archives pending submissions first, without uploading.
    	uploadData(false);
    	super.finish();
    }

    @Override
    protected void onDestroy()
    {
    	// Released whether the screen finished or was destroyed to be recreated.
    	tone.release();
    	super.onDestroy();
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

	    // Only request code 1 is handled. Any other code, and any result other than OK, leaves the
	    // count label unchanged.
	    switch(requestCode) {
	        case (1) : { // Intent Return from Create Feature Activity
	          if (resultCode == Activity.RESULT_OK) {
	        	  createdCountView.setText(Integer.toString(getVgisApplication().getCreatedCount()));
	          }
	        }
	        break;
	    }
	    super.onActivityResult(requestCode, resultCode, intent);
    }
    
    @Override
    public void onBackPressed()
    {
    	tone.startTone(ToneGenerator.TONE_PROP_BEEP);
    	// The back key only opens the exit confirmation and never closes the screen directly.
    	showConfirmDialog(getString(R.string.alert_exit), getString(R.string.yes), getString(R.string.no));
    }
    
    @Override
    public void onClick(View view) {
    	tone.startTone(ToneGenerator.TONE_PROP_BEEP);
    	switch (view.getId()) {
    		case R.id.btn_featcnt :
    				break;
    	}
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vgis_main2);
		setTitle(getVgisApplication().getAppTitle());
		tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);

	    setupFeatureGrid();
	    
 	    featureCountButton = (Button) findViewById(R.id.btn_featcnt);
 	    // The count button keeps its layout background when no icon is available.
 	    Bitmap bm = getVgisApplication().getIcon(AppIcon.APP_ICON_COUNT);
 	    if (bm != null) {
			BitmapDrawable bmd = new BitmapDrawable(this.getResources(), bm);
 			featureCountButton.setBackgroundDrawable(bmd);
 	    }

        createdCountView = (TextView) findViewById(R.id.tv_createdfeat);
        createdCountView.setText(Integer.toString(getVgisApplication().getCreatedCount()));
	}
	
	
	@Override
	protected Dialog onCreateDialog(int id) {
	    // Builds a horizontal progress bar whose maximum is the zip file count at the time the
	    // dialog is created.
	    uploadProgress = new ProgressDialog(this);
	    uploadProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	    uploadProgress.setMessage("Upload File Status:");
	    uploadProgress.setMax(getVgisApplication().countZipFiles());
	    return uploadProgress;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.vgis_main_menu, menu);
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		tone.startTone(ToneGenerator.TONE_PROP_BEEP);
		switch (item.getItemId()) {
			// Upload archives first. Archive does the same without uploading.
			case R.id.omi_upload_data :
					uploadData(true);
					break;
								
			case R.id.omi_archive_data :
					uploadData(false);
					break;
					
			case R.id.omi_renew :
					renewFeatures();
					break;
					
			case R.id.omi_exit :
				    showConfirmDialog(getString(R.string.alert_exit), getString(R.string.yes), getString(R.string.no));
					break;
			
			default :
				break;
		}
		return true;
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Refreshes the count each time the window regains focus, for example after a dialog
		// closes.
		if (hasFocus) {
	        createdCountView.setText(Integer.toString(getVgisApplication().getCreatedCount()));
		}
	}

}
