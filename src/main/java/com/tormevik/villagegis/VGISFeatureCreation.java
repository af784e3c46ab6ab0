/*
 * Builds one feature in the application's shared store. GPS fixes fill latitude, longitude and
 * altitude, and the user can add them as locations; photos, audio and attribute fields come from
 * child activities started with request codes 1, 2 and 3. onActivityResult imports what each child
 * produced, refreshes the counts and enables saving, and imported photos are watermarked with the
 * store's creation time and the current coordinates. setupViews must run before startGps, and
 * onDestroy undoes the GPS registration only when startGps made it. Saving advances the
 * application's upload, while cancelFeature ends its session.
 */
package com.tormevik.villagegis;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;

/**
 * The activity handles its own location updates and clicks; its GPS status listener is kept in a
 * field so the same object can be added and later removed.
 */
public class VGISFeatureCreation extends AppActivity implements LocationListener,	
	View.OnClickListener {

	/**
	 * These hold the last GPS fix and stay 0.0 until onLocationChanged runs, so a photo imported
	 * before any fix is watermarked with 0°0'0'' N and 0°0'0'' E.
	 */
	private double longitude = 0.0;
	private double latitude = 0.0;
	private double altitude = 0.0;

	// Compression format of the exported photo: 1 for JPEG, 2 for PNG
	private int photoFormat = 1;

	private Button featureNameButton;	
	private Button photoButton;	
	private Button photoCountButton;
	private Button audioCountButton;	
	private Button locationCountButton;
	private Button createAudioButton;
	private Button saveLocationButton;
	private Button saveButton;
	private Button cancelButton;
	private Button fieldsButton;
	
	private EditText featureNameField;
	
	private TextView photoCountView;
	private TextView audioCountView;
	private TextView locationCountView;
	
	// Used to get the data from the AndroidGPS
	TextView gpsStatusView;
	LocationManager locationManager;
	VGISFeature store;

	/**
	 * Set once in startGps; onLocationChanged and onDestroy touch the location manager only when
	 * it is true.
	 */
	private boolean gpsEnabled;

	/**
	 * Null until the first fix; updateGpsStatus reads its accuracy and is only called right after
	 * this is set.
	 */
	private Location lastLocation;

	private Watermark composer				= null;
	private ToneGenerator toneGenerator;

	/**
	 * Shown in the status line next to the accuracy; nothing in this class assigns it.
	 */
	protected int satelliteCount;

	/**
	 * Registered in startGps, then removed at the first fix in onLocationChanged and again in
	 * onDestroy.
	 */
	public final GpsStatus.Listener gpsStatusListener = 
		new CreationGpsStatusListener(this);

	/**
	 * Converts decimal degrees to degrees, minutes and seconds with a hemisphere letter, taken
	 * from the sign. For example, -0.25 as a longitude becomes 0.25 with W, and gives 0°15'0'' W.
	 */
	private String formatCoordinate(Double coord, boolean isLatitude) {
		
		String result = null;
		
		try {
			
			String hemi = (isLatitude ? "N" : "E");
			
			if(coord < 0) {
				
				coord = Math.abs(coord);
				hemi = (isLatitude ? "S" : "W");

			}

			// Rounded to the hundredths of a second that are shown, so that a value just below a
			// whole minute or degree carries into it instead of showing 60 seconds.
			coord				= Math.round(coord*360000)/360000.0;
			String degrees 		= Integer.toString(coord.intValue());
			// The fraction of a degree times 360000 is a count of hundredths of a second, and
			// dividing by 6000 turns that count into minutes with their fraction: a fraction of
			// 0.5 gives 180000 / 6000 = 30.0 minutes.
			Double minutesValue	= Math.round((coord - coord.intValue())*360000)/6000.0;

			String minutes 		= Integer.toString(minutesValue.intValue());
			// The fraction left over from the minutes times 60 gives seconds, so 30.5 minutes
			// leaves 0.5 * 60 = 30 seconds.
			Double secondsValue	= (minutesValue - minutesValue.intValue())*60;
			
			// Seconds are shown with up to two decimals.
			String seconds		= new DecimalFormat("#.##").format(secondsValue);
			
			result			= degrees + "\u00B0" + minutes + "'" + seconds + "\'\' " + hemi;
			
		} catch (Exception e) {
			
			// On any failure the bare decimal value is shown instead of the degrees, minutes and
			// seconds text.
			result = Double.toString(coord);
		}

		return result;
		
	}
	
	/**
	 * The dialog can't be dismissed with back, so the user must pick one of the answers. What each
	 * answer does is left to the two listeners, which receive this activity and their own label.
	 */
	private void showConfirmDialog(String msg, String yesLabel, String noLabel) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(msg);
		builder.setCancelable(false);

		// Click Yes button
		builder.setPositiveButton(yesLabel, new CreationYesListener(this, yesLabel));

		// Click No button
		builder.setNegativeButton(noLabel, new CreationNoListener(this, noLabel));

		builder.create();
		builder.show();

	}

	/**
	 * Saving advances the application's upload and cancelling ends its session; the screen
	 * finishes either way.
	 */
	private void closeFeature(boolean isSaved) {

		if(isSaved)
			getVgisApplication().advanceUpload();
		else
			getVgisApplication().endSession();
		
		finish();
	}

	/**
	 * Writes a bitmap to a new numbered file in the photo directory and returns what compress
	 * reported. It returns false when createPhotoFile gives no file or any step throws.
	 */
	private boolean savePhotoBitmap(Bitmap bitmap) {
		
		boolean result = false;
		
		try {
			
			File photoFile = createPhotoFile();
			
			if(photoFile == null) {
				
				Log.d("VGISFeatureCreation", "The Photo file path is null. Not saving the file.");
				
			} else {
			
				FileOutputStream outputStream =
					new FileOutputStream(photoFile.getAbsoluteFile());
				
				// Quality 25 applies to JPEG, while PNG is lossless and ignores it. Any format
				// value other than 2 writes JPEG.
				switch (photoFormat) {
					case 1:
						result =
							bitmap.compress(Bitmap.CompressFormat.JPEG, 25, outputStream);
						break;
					case 2:
						result =
							bitmap.compress(Bitmap.CompressFormat.PNG, 25, outputStream);
						break;
					default:
						result =
							bitmap.compress(Bitmap.CompressFormat.JPEG, 25, outputStream);
						break;
				}
				
				outputStream.flush();
				outputStream.close();
				
			}
			
		} catch (Exception e) {
			
			Log.e("ERROR", e.toString());
			e.printStackTrace();
			
		}
		
		return result;
	}

	/**
	 * Decodes the file, stamps it with the store's creation time and the current coordinates, adds
	 * the stamped bitmap to the store and refreshes the photo count, then recycles both bitmaps.
	 * Any exception shows a toast and returns false, which callers use to decide whether to delete
	 * the source or fall back.
	 */
	private boolean loadPhotoFile(File photoFile) {
		
		boolean result = true;
		
		try{
			
			Bitmap imageBitmap = 
				MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.fromFile(photoFile));
			
			String dateTime = store.getCreatedAt();
			String latLon	= 
				("Lat: " + 
					formatCoordinate(Double.valueOf(latitude), true) + 
					", Long: " + 
					formatCoordinate(Double.valueOf(longitude), false));
			
			Bitmap waterMarkedBitmap =
				composer.addWatermark(imageBitmap, dateTime, latLon);
			
			store.addPhoto(waterMarkedBitmap);		
				
			// Update the photoCount
			photoCountView.setText(Integer.toString(store.getPhotoCount()));
				
			imageBitmap.recycle();
			waterMarkedBitmap.recycle();
			
		} catch (Exception e) {
			
			Toast.makeText(this, 
					"Could not get Bitmap from the photo location",
					Toast.LENGTH_SHORT).show();
			
			Log.e("ERROR", e.toString());
			e.printStackTrace();
			result = false;
			
		}		
		
		return result;
		
	}
	
	/**
	 * Binds every widget and fills the photo, audio and location counts from the store.
	 * Application icons are put on the buttons where getIcon returns one; the other buttons keep
	 * their layout background.
	 */
	private void setupViews() {
		
		featureNameField = (EditText) findViewById(R.id.et_fname);
		featureNameField.setText(store.getFeatureTitle());
		
		featureNameField.addTextChangedListener(new FilenameWatcher(this));		
		
		featureNameButton = (Button) findViewById(R.id.btn_featname);
		
		Bitmap bm = getVgisApplication().getIcon(AppIcon.APP_ICON_NAME);

		if(bm != null) {
			Drawable drawable = new BitmapDrawable(getResources(), bm);
			featureNameButton.setBackgroundDrawable(drawable);
		}
		
		photoButton			= (Button) findViewById(R.id.btn_photo);
		photoButton.setOnClickListener(this);

		bm = getVgisApplication().getIcon(AppIcon.APP_ICON_PHOTO);

		if(bm != null) {
			Drawable drawable = new BitmapDrawable(getResources(), bm);
			photoButton.setBackgroundDrawable(drawable);
		}
		
		photoCountButton	= (Button) findViewById(R.id.btn_photocnt);

		bm = getVgisApplication().getIcon(AppIcon.APP_ICON_COUNT);

		if(bm != null) {
			Drawable drawable = new BitmapDrawable(getResources(), bm);
			photoCountButton.setBackgroundDrawable(drawable);
		}
		
		photoCountView		= (TextView) findViewById(R.id.tv_photocount);
		photoCountView.setText(Integer.toString(store.getPhotoCount()));

		audioCountButton	= (Button) findViewById(R.id.btn_audiocnt);		

		bm = getVgisApplication().getIcon(AppIcon.APP_ICON_COUNT);

		if(bm != null) {
			Drawable drawable = new BitmapDrawable(getResources(), bm);
			audioCountButton.setBackgroundDrawable(drawable);
		}
		
		audioCountView		= (TextView) findViewById(R.id.tv_audiocount);
		audioCountView.setText(Integer.toString(store.getAudioCount()));

		locationCountButton	= (Button) findViewById(R.id.btn_loccnt);		

		bm = getVgisApplication().getIcon(AppIcon.APP_ICON_COUNT);

		if(bm != null) {
			Drawable drawable = new BitmapDrawable(getResources(), bm);
			locationCountButton.setBackgroundDrawable(drawable);
		}
		
		locationCountView	= (TextView) findViewById(R.id.tv_loccount);
		locationCountView.setText(Integer.toString(store.getLocationCount()));



		gpsStatusView		= (TextView) findViewById(R.id.tv_gpsloc);

		createAudioButton	= (Button) findViewById(R.id.btn_createaudio);
		createAudioButton.setOnClickListener(this);	

		bm = getVgisApplication().getIcon(AppIcon.APP_ICON_AUDIO);

		if(bm != null) {
			Drawable drawable = new BitmapDrawable(getResources(), bm);
			createAudioButton.setBackgroundDrawable(drawable);
		}
		
		saveLocationButton	= (Button) findViewById(R.id.btn_saveloc);
		saveLocationButton.setOnClickListener(this);
		// Stays disabled until onLocationChanged delivers a fix, so saveLocation only runs once
		// the coordinates have been set.
		saveLocationButton.setEnabled(false);	

		bm = getVgisApplication().getIcon(AppIcon.APP_ICON_LOC);

		if(bm != null) {
			Drawable drawable = new BitmapDrawable(getResources(), bm);
			saveLocationButton.setBackgroundDrawable(drawable);
		}
		
		saveButton			= (Button) findViewById(R.id.btn_save);
		saveButton.setOnClickListener(this);	

		bm = getVgisApplication().getIcon(AppIcon.APP_ICON_SAVE);

		if(bm != null) {
			Drawable drawable = new BitmapDrawable(getResources(), bm);
			saveButton.setBackgroundDrawable(drawable);
		}
		
		cancelButton		= (Button) findViewById(R.id.btn_fcancel);
		cancelButton.setOnClickListener(this);		

		bm = getVgisApplication().getIcon(AppIcon.APP_ICON_CANCEL);

		if(bm != null) {
			Drawable drawable = new BitmapDrawable(getResources(), bm);
			cancelButton.setBackgroundDrawable(drawable);
		}
		
		fieldsButton		= (Button) findViewById(R.id.btn_fields);
		fieldsButton.setOnClickListener(this);
		
		bm = getVgisApplication().getIcon(AppIcon.APP_ICON_FIELDS);

		if(bm != null) {
			Drawable drawable = new BitmapDrawable(getResources(), bm);
			fieldsButton.setBackgroundDrawable(drawable);
		}

		// Disable the saveButton until the user adds something
		// to this Track
		saveButton.setEnabled(false);		
	}

	/**
	 * Asks for every GPS fix, with 0 ms and 0 m as the minimum interval and distance. If the
	 * provider is off or the query throws, no listener is registered and the status view shows the
	 * GPS error message instead.
	 */
	private void startGps() {

		boolean providerEnabled = false;
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

		try {
			providerEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception exception) {
			// GPS stays disabled if the provider cannot be queried
		}

		gpsEnabled = providerEnabled;

		if (gpsEnabled) {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
					0, 0, this);
			locationManager.addGpsStatusListener(gpsStatusListener);
		} else {
			gpsStatusView.setText(getResources().getString(R.string.gpserrmsg));
			saveLocationButton.setEnabled(false);
		}
	}
	
	/**
	 * Any old temp photo is deleted first, so importTempPhoto cannot read a leftover file as the
	 * new capture. The camera is asked to write its image to that file and reports back under
	 * request code 1.
	 */
	private void startCameraIntent() {
		
		try {
			
			Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);	
			
			File file = new File(getVgisApplication().getTempDir(), "tempPhoto.jpg");
			
			if(file.exists())
				file.delete();
			
			Uri uri = Uri.fromFile(file);
			
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			startActivityForResult(cameraIntent, 1);
			
		} catch (Exception e) {
			
			Toast.makeText(this, 
					"Could not start Photo Activity. Exception: " + e.toString(), 
					Toast.LENGTH_SHORT).show();
			
			Log.d("VGISFeatureCreation", 
					"Could not start Photo Activity. Exception: " + e.toString());
			// No result will come back to re-enable the button disabled in onClick.
			photoButton.setEnabled(true);
		}		
	}
	
	/**
	 * Uses request code 2; the audio button was disabled in onClick and is re-enabled when this
	 * result arrives.
	 */
	private void startAudioActivity() {
		
		try {
			
			Intent audioIntent = new Intent(this, VGISAudioActivity.class);			
			startActivityForResult(audioIntent, 2);			
			
		} catch(Exception e) {
			
			Toast.makeText(this, 
					"Could not start Audio Activity. Exception: " + e.toString(), 
					Toast.LENGTH_SHORT).show();
			
			Log.d("VGISFeatureCreation", 
					"Could not start Audio Activity. Exception: " + e.toString());			
		}		
	}

	/**
	 * Uses request code 3; the fields button is not disabled while that screen is open.
	 */
	private void startFieldsActivity() {
		
		
		try {			
			
			Intent fieldsIntent =
				new Intent(this, VGISFieldsActivity.class);
			
			startActivityForResult(fieldsIntent, 3);
			
		} catch (Exception e) {
			
			Toast.makeText(this, 
					"Could not start Fields Activity. Exception: " + e.toString(), 
					Toast.LENGTH_SHORT).show();
			
			Log.d("VGISFeatureCreation", 
					"Could not start Fields Activity. Exception: " + e.toString());	
			
		}		
	}

	/**
	 * This takes the newest MediaStore image, ordered by descending _ID, on the assumption that it
	 * is the one just captured. Once it is in the feature, the image is deleted from the media
	 * store, so it exists only in the feature; if it could not be loaded it stays on the device.
	 */
	private boolean importLatestPhoto() {
		
		boolean result = true;

		// Import the last photo
		String[] projection = { 
				MediaStore.Images.ImageColumns._ID, 
				MediaStore.Images.ImageColumns.DATA};
	
		Cursor cursor =
			getContentResolver().query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
					projection, 
					null, 
					null, 
					MediaStore.Images.Media._ID+" DESC");	

		// When the query finds no image, the user is told and false is returned, which makes
		// onActivityResult fall back to the thumbnail.
		if(cursor.moveToFirst()) {
	
			int pictureId		= 
				cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
			
			String imageLocation =
				cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
			
			File imageFile = new File(imageLocation);
			
			result = loadPhotoFile(imageFile);
			
			Uri uriToDelete = 
				Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
					String.valueOf(pictureId));
			
			// The media store entry is removed only after a successful load, so a failed import
			// leaves the image on the device.
			if(result)
				getContentResolver().delete(uriToDelete, null, null);
			
				
		} else {
			Toast.makeText(this, "The Photo is either empty or not accessible",
					Toast.LENGTH_SHORT).show();
			result = false;
	
		}	
		
		cursor.close();
		
		return result;
	}

	/**
	 * Reads the temp file that startCameraIntent handed to the camera, and deletes it whether or
	 * not it loaded.
	 */
	private boolean importTempPhoto() {
		
		boolean status = true;
		
		File photoFile =
			new File(getVgisApplication().getTempDir(), "tempPhoto.jpg");
		
		status = loadPhotoFile(photoFile);
		
		if(!photoFile.delete())
			Log.d("VGISFeatureCreation","Unable to delete the temporary image file");
		
		return status;
	}

	final void cancelFeature() {
		setResult(RESULT_CANCELED);
		closeFeature(false);
	}


	private void saveFeature() {
		
		setResult(RESULT_OK);
		closeFeature(true);
		
	}

	/**
	 * Returns a file named from the store's next photo number with an extension that matches
	 * photoFormat, e.g. Photo3.jpg when that number is 3. An existing file with that name is
	 * deleted so it gets replaced. Returns null if the photo directory is missing or anything
	 * throws.
	 */
	private File createPhotoFile() {
		
		File photoFile	= null;
		
		try {
			
			File photoDir		= new File(Environment.getExternalStorageDirectory(), store.getPhotoDir()); 
			
			if(!photoDir.exists())
				Log.e("VGISFeatureCreation","The Photo Directory does not exist. Not saving the photo");
			else {
			
				String photoName = "Photo" + Integer.toString(store.getNextPhotoNumber());
							
				switch (photoFormat) {
					case 1:
						photoName += ".jpg";
						break;
					case 2:
						photoName += ".png";
						break;
					default:
						photoName += ".jpg";
						break;
				}
				
				photoFile = new File(photoDir, photoName);
								
				// If there is already one image with the same filename, then delete
				// this and use the new one.
				if(photoFile.exists()) {
					photoFile.delete();
				}				
			}
			
		} catch (Exception e) {
			
			Log.e("ERROR", e.toString());
			e.printStackTrace();
		}
		
		return photoFile;
	}

	private void updateAudioCount() {
		
		audioCountView.setText(Integer.toString(store.getAudioCount()));
		
	}
	
	private void saveLocation() {

		// The point is named from the store's next location number, e.g. Location2, and holds the
		// latest fix.
		TrackPoint location = new TrackPoint("Location"+Integer.toString(store.getNextLocationNumber()), latitude, longitude, altitude);
		
		store.addLocation(location);
		updateLocationCount();

		// The feature can be saved once it has a location
		saveButton.setEnabled(true);


		// A point feature takes a single location
		if(store.getShape() == FeatureType.FEATURE_POINT)
			saveLocationButton.setEnabled(false);

		// Give audible indication to the user

		toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
	}

	private void updateLocationCount() {

		locationCountView.setText(Integer.toString(store.getLocationCount()));
	}

	/**
	 * The status line reads latitude, longitude, (accuracy, satellites), altitude in bold. The
	 * altitude keeps one decimal, so 123.46 shows as 123.5m.
	 */
	private void updateGpsStatus() {

		DecimalFormat altitudeFormat = new DecimalFormat("#.#");
		
		gpsStatusView.setText(Html.fromHtml("<b>"
				+ formatCoordinate(Double.valueOf(latitude), true) + ","
				+ formatCoordinate(Double.valueOf(longitude), false) + "," 
				+ "(" + Float.toString(lastLocation.getAccuracy()) + "," +	(Integer.toString(satelliteCount)) + ")," 
				+ altitudeFormat.format(altitude) + "m" + "</b>"));
	}

	@Override
	protected void onDestroy() {

		// Updates are removed only if they were registered in startGps. This runs whether the
		// screen finished or was destroyed to be recreated, as on rotation.
		if (gpsEnabled) {
			locationManager.removeUpdates(this);	
			locationManager.removeGpsStatusListener(gpsStatusListener);
		}

		toneGenerator.release();

		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		
		// The request codes match those used by startCameraIntent, startAudioActivity and
		// startFieldsActivity.
		switch(requestCode) {
			case 1: // Photo
				if(resultCode == RESULT_OK) {
					try{
								
						// With no data Intent, the image is read from the temp file that was
						// handed to the camera.
						if(data == null) {							
							if(importTempPhoto())
								saveButton.setEnabled(true);
							else 
								Toast.makeText(this, "The Photo was not captured and saved correctly", 
										Toast.LENGTH_SHORT).show();
						} else {						
							// This extra is the camera's thumbnail. It is used only if the newest
							// media store image can't be imported, and is then both written to the
							// photo directory and added to the store.
							Bitmap imageBitmap = (Bitmap) data.getExtras().get("data");
							
							if(!importLatestPhoto()) {
								savePhotoBitmap(imageBitmap);					
								store.addPhoto(imageBitmap);		
								
								// Update the photoCount
								photoCountView.setText(Integer.toString(store.getPhotoCount()));
														
							}
							
							// Saving is enabled whether the newest image or the thumbnail was
							// used.
							saveButton.setEnabled(true);
							
						}
					
					} catch (Exception e) {
						
						Toast.makeText(this, 
								"The Bitmap was not saved or Photo was not captured", 
								Toast.LENGTH_SHORT).show();
						
						Log.d("VGISFeatureCreation", 
								"Exception on processing Photo Activity result" + 
								e.toString());
						e.printStackTrace();
						
					}	
				}			
				
				// Re-enabled whatever the result, so another photo can be taken.
				photoButton.setEnabled(true);
				break;
			case 2: // Audio
				if(resultCode == RESULT_OK) {
					
					// Refresh the Audio count
					updateAudioCount();
					saveButton.setEnabled(true);
				}
				// There is no break here, so an audio result also runs the fields check, which
				// enables saving again only on RESULT_OK.
				createAudioButton.setEnabled(true);
			case 3: // Fields
				if(resultCode == RESULT_OK) {
					saveButton.setEnabled(true);
				}
		}
	}	


	@Override
	public void onBackPressed() {

		// Back opens the cancel confirmation instead of leaving at once.
		toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
		showConfirmDialog(getString(R.string.alert_cancel),
				getString(R.string.yes), getString(R.string.no));
	}

	@Override
	public void onClick(View v) {

		toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);

		switch (v.getId()) {
			case R.id.btn_save:
				saveFeature();
				break;
			case R.id.btn_fields:
				startFieldsActivity();
				break;
			case R.id.btn_createaudio:
				// Disabled until onActivityResult so a second tap cannot open another audio
				// screen.
				createAudioButton.setEnabled(false);		
				startAudioActivity();
				break;
			case R.id.btn_saveloc:
				saveLocation();
				break;
			case R.id.btn_fcancel:
				showConfirmDialog(getString(R.string.alert_cancel), getString(R.string.yes), getString(R.string.no));
				break;
			case R.id.btn_photo:
				// startCameraIntent re-enables this itself if the camera cannot be started,
				// because no result would come back then.
				photoButton.setEnabled(false);
				startCameraIntent();
				break;
		}

	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// store must be set before setupViews, which reads counts from it, and setupViews must run
		// before startGps, which writes to its views. composer is only used when photo results are
		// imported.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vgis_feature_creation);
		
		store				= getVgisApplication().getFeatureStore();
		
		setTitle(getVgisApplication().getAppTitle());

		photoFormat 		= 1;
		toneGenerator		= new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);

		setupViews();
		startGps();
		composer 			= new Watermark();
	}

	@Override
	public void onLocationChanged(Location location) {

		// The status listener is unregistered at the first fix; later fixes still arrive through
		// this method.
		if(gpsEnabled)
			locationManager.removeGpsStatusListener(gpsStatusListener);

		lastLocation = location;
		latitude = location.getLatitude();
		longitude = location.getLongitude();
		altitude = location.getAltitude();	

		saveLocationButton.setEnabled(true);
		updateGpsStatus();
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item) {

		toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);

		switch (item.getItemId()) {
			case R.id.omi_cancel_feature:
				showConfirmDialog(getString(R.string.alert_cancel),	getString(R.string.yes), getString(R.string.no));
				break;
		}

		// Every item is reported as handled, including unknown ones.
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// The menu is rebuilt from the layout each time it is about to be shown.
		menu.clear();
		getMenuInflater().inflate(R.menu.vgis_fc_menu, menu);
		menu.close();
		return true;
	}

	/**
	 * Provider changes are ignored, so gpsEnabled keeps the value set in startGps.
	 */
	@Override
	public void onProviderDisabled(String provider) {		
	}

	@Override
	public void onProviderEnabled(String provider) {		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
