package com.tormevik.villagegis;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/*
 * Class which handles the Audio recording and playback mechanism
 */

public class VGISAudioActivity extends AppActivity implements View.OnClickListener {

	private File audioDir;

	private EditText fileNameField;
	private Button recordButton;
	private Button playButton;
	private Button saveButton;
	private Button cancelButton;
	private Button nameButton;

	private ToneGenerator toneGenerator;

	private MediaPlayer mediaPlayer = null;
	private MediaRecorder mediaRecorder = null;

	/**
	 * recordIdle and playIdle choose what the next toggle does. True starts recording or playback,
	 * and false stops it. Each flag follows whether its toggle left the recorder or player running.
	 */
	private boolean recordIdle = true; // Idle when first started
	private boolean playIdle = true;   // same as above
	private boolean isRecording = false;
	private boolean isPlaying = false;

	private String fileLocation = null;
	/**
	 * This is set once the recorder is prepared, which means a file may now exist at fileLocation.
	 * closeActivity uses it to decide whether to keep that file or delete it.
	 */
	private boolean recordInitialized = false;
	
	private VGISFeature store;

	@Override
	public void onBackPressed() {
		// Leaving with Back counts as a cancel, so any recorded file is deleted.
		setResult(RESULT_CANCELED);
		closeActivity(false);
	}

	@Override
	public void onClick(View v) {
		
		// Every button press gives an audible beep.
		toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
		
		switch(v.getId()) {
			case R.id.btn_rec: // Record
				toggleRecordButton();			
				break;
			case R.id.btn_play: // Playback
				togglePlayButton();			
				break;			
			case R.id.btn_saveaudio: // Save
				setResult(RESULT_OK);
				closeActivity(true);
				break;
			case R.id.btn_cancelaudio: // Cancel
				setResult(RESULT_CANCELED);
				closeActivity(false);
				break;
		}
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.vgis_create_audio);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setTitle(getVgisApplication().getAppTitle());
		
		// The recording belongs to the feature currently being created. Its audio directory and
		// audio numbering come from this object.
		store				= getVgisApplication().getFeatureStore();
		
		toneGenerator	= new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 
				ToneGenerator.MAX_VOLUME);
		
		nameButton = (Button) findViewById(R.id.btn_audioname);
		nameButton.setClickable(false);

		Bitmap bm = getVgisApplication().getIcon(AppIcon.APP_ICON_NAME);

		if (bm != null) {
			Drawable drawable = new BitmapDrawable(getResources(), bm);
			nameButton.setBackgroundDrawable(drawable);
		}
		
		recordButton	= (Button) findViewById(R.id.btn_rec);
		playButton		= (Button) findViewById(R.id.btn_play);

		saveButton		= (Button) findViewById(R.id.btn_saveaudio);
		cancelButton	= (Button) findViewById(R.id.btn_cancelaudio);

		recordButton.setOnClickListener(this);
		playButton.setOnClickListener(this);

		saveButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		// Initially disabled. Enabled only when the recorder is done recording
		playButton.setEnabled(false);

		// Create a unique name for the Audio file
		fileNameField = (EditText) findViewById(R.id.et_filename);

		// The name is built from the feature's next audio number, so number 3 gives "Audio3". The
		// field is disabled, so the user cannot change the name.
		fileNameField.setText("Audio" + Integer.toString(store.getNextAudioNumber()));
		fileNameField.setEnabled(false);

		// The location of the audio directory
		audioDir =
			new File(Environment.getExternalStorageDirectory(), store.getAudioDir());

		// A missing directory only produces a warning. The activity stays open, and a later
		// recording would target a path inside a directory that does not exist.
		if (!audioDir.exists()) {

			/*
			 * Warn the user if the Audio directory is missing
			 */

			Log.d("VGISAudioActivity","No Audio directory. Exiting");
			Toast.makeText(this, "No Audio directory. Exiting the Audio Recording mode",
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// This stops any recording or playback still running and frees the recorder and player
		// when the screen loses focus.
		releaseMedia();
	}

	private void closeActivity(boolean saveFile) {

		// Media is released first so the recorder has closed the file before it is stored or
		// deleted.
		releaseMedia();

		// Keep the recorded file when saving, otherwise delete it
		if (recordInitialized) {
			// Save passes the path to the feature. Cancel removes the file from storage. If no
			// recording was ever prepared, neither happens.
			if (saveFile)
				store.addAudio(fileLocation);
			else {
				File file = new File(fileLocation);
				if(file.exists()) {
					file.delete();
				}
			}
		}

		finish();
	}

	@Override
	protected void onDestroy() {
		// Released when the screen goes, whether it finished or was destroyed to be recreated.
		toneGenerator.release();
		super.onDestroy();
	}

	private void toggleRecording(boolean start) {
		if(start)
			startRecording();
		else
			stopRecording();
	}

	private void releaseMedia() {

		if(mediaRecorder != null) {

			// If the Audio recorder is not yet stopped
			if(isRecording) {
				// Going through the button toggle keeps recordIdle and the icon in step with the
				// stop. stopRecording also releases the recorder and sets it to null.
				toggleRecordButton();
			}
			else {
				mediaRecorder.release();
				mediaRecorder = null;
			}
		}

		if(mediaPlayer != null) {

			// If the Audio Player is still playing
			if(isPlaying) {
				// As with recording, the toggle keeps playIdle and the icon consistent while
				// stopPlayback releases the player.
				togglePlayButton();
			}
			else {
				mediaPlayer.release();
				mediaPlayer = null;
			}
		}
	}

	private void togglePlayback(boolean start) {
		if(start)
			startPlayback();
		else
			stopPlayback();
	}

	/**
	 * A new player is created for each playback. If prepare fails, isPlaying stays false, the
	 * player is released and the caller leaves playIdle and the icon as they were.
	 */
	private void startPlayback() {

		mediaPlayer = new MediaPlayer();
		try {
			// This plays the file at fileLocation, which is set by buildFilePath before recording
			// starts.
			mediaPlayer.setDataSource(fileLocation);
			mediaPlayer.prepare();
			mediaPlayer.start();
			isPlaying = true;
		} catch (IOException e) {
			Log.e("VGISAudioActivity", "prepare() failed");
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	private void stopPlayback() {
		isPlaying = false;
		mediaPlayer.release();
		mediaPlayer = null;
	}	

	private void startRecording() {

		mediaRecorder = new MediaRecorder();
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		// The output path must be set before prepare. buildFilePath also fixes the name at this
		// point.
		mediaRecorder.setOutputFile(buildFilePath());
		mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

	    try {
	    	mediaRecorder.prepare();
	    	// This is set before start(), so a prepared file is treated as present even if
	    	// recording never actually began.
	    	recordInitialized = true;
	    	mediaRecorder.start();
	    	isRecording = true;
	    } catch (IOException e) {
	    	Log.e("VGISAudioActivity", "prepare() failed");
	    	Toast.makeText(this, "Audio recording could not be started", Toast.LENGTH_SHORT).show();
	    	mediaRecorder.release();
	    	mediaRecorder = null;
	    }
	}

	private void stopRecording() {

        // Stopping finalises the file, and only then is playback enabled.
        try {
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            // Stopped before any data was written: the file holds no recording, so it is dropped.
            Log.e("VGISAudioActivity", "stop() failed");
            new File(fileLocation).delete();
            recordInitialized = false;
        }
        mediaRecorder.release();
        mediaRecorder = null;
        isRecording = false;
        playButton.setEnabled(true);
	}

	// Toggle the Play button
	private void togglePlayButton() {

		// When playIdle is true, playback starts and the icon becomes stop.
		togglePlayback(playIdle);

		// Change the button icon
		if(isPlaying) {
			playButton.setBackgroundResource(R.drawable.stop_audio);
		} else {
			playButton.setBackgroundResource(R.drawable.play_audio);
		}
		
		playIdle = !isPlaying;
	}

	// Toggle the Record button
	private void toggleRecordButton() {

		// When recordIdle is true, recording starts and the icon becomes stop.
		toggleRecording(recordIdle);

		// Change the button icon
		if(isRecording) {
			recordButton.setBackgroundResource(R.drawable.stop_audio);
		} else {
			recordButton.setBackgroundResource(R.drawable.record_audio);
		}

		recordIdle = !isRecording;
	}

	/*
	 * Builds the path of the recording from the name field. The absolute path
	 * of the file location on the SD card is also saved for future use
	 */
	String buildFilePath() {

		// The name is locked once recording begins.
		fileNameField.setEnabled(false);
		String fileName = fileNameField.getText().toString();

		/*
		 * If the fileName has changed, create a new file, otherwise use that
		 * existing one
		 */

		if (fileLocation == null || !fileLocation.contains(fileName)) {

			// An unchanged name reuses the same path, so recording again overwrites the file. For
			// example, "Audio3" becomes <audioDir>/Audio3.mp4.
			fileName += ".mp4";
			fileLocation = audioDir.getAbsolutePath()+ File.separator + fileName;

		}

		return fileLocation;
	}
}
