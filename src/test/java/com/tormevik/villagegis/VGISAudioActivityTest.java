/*
 * Drives the audio screen opened from a new feature's creation screen, using the creation test's
 * helpers. A first clip is recorded, played and saved, and its result is fed back to the creation
 * screen to check the counts; a second clip is then recorded and cancelled. Clip names follow the
 * store's audio count, so the first is Audio1 and the next Audio2, in the feature folder's Audio
 * directory.
 */
package com.tormevik.villagegis;

import static com.tormevik.villagegis.VGISFeatureCreationTest.click;
import static com.tormevik.villagegis.VGISFeatureCreationTest.featureFolder;
import static com.tormevik.villagegis.VGISFeatureCreationTest.pick;
import static com.tormevik.villagegis.VGISFeatureCreationTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VGISAudioActivityTest {

	/**
	 * Clicks the audio button and builds the screen it started; the started intent goes out
	 * through the one-element array so the caller can hand it back with the result.
	 */
	private static VGISAudioActivity openAudio(VGISFeatureCreation creation, Intent[] started) {
		click(creation, R.id.btn_createaudio);
		started[0] = shadowOf(creation).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(VGISAudioActivity.class, started[0]).setup().get();
	}

	@Test
	public void recordPlayAndSaveAddsTheAudioWhileCancelDeletesIt() throws IOException {
		VGISApplication app = (VGISApplication) RuntimeEnvironment.getApplication();
		VGISFeatureCreation creation = pick(Robolectric.setupActivity(VGISMainActivity.class), 0);
		Intent[] started = new Intent[1];
		VGISAudioActivity audio = openAudio(creation, started);
		assertEquals("Audio1", text(audio, R.id.et_filename));
		File recording = new File(featureFolder(app), "Audio/Audio1.mp4");

		click(audio, R.id.btn_rec);
		assertFalse(audio.findViewById(R.id.btn_play).isEnabled());
		click(audio, R.id.btn_rec);
		assertTrue(audio.findViewById(R.id.btn_play).isEnabled());
		// Robolectric's media player needs known media for a path before it plays; this gives the
		// recording a duration of 1000 ms.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recording.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		click(audio, R.id.btn_play);
		click(audio, R.id.btn_play);
		click(audio, R.id.btn_saveaudio);
		assertTrue(audio.isFinishing());
		assertEquals(1, app.getFeatureStore().getAudioCount());
		// Handing the result back is what refreshes the audio count on the creation screen and
		// turns on its Save button.
		shadowOf(creation).receiveResult(started[0], shadowOf(audio).getResultCode(), null);
		assertEquals("1", text(creation, R.id.tv_audiocount));
		assertTrue(creation.findViewById(R.id.btn_save).isEnabled());

		audio = openAudio(creation, started);
		assertEquals("Audio2", text(audio, R.id.et_filename));
		click(audio, R.id.btn_rec);
		File second = new File(featureFolder(app), "Audio/Audio2.mp4");
		assertTrue(second.createNewFile()); // what the device's recorder writes
		// Cancel must delete the unsaved clip's file but leave the saved clip counted.
		click(audio, R.id.btn_cancelaudio);
		assertFalse(second.exists());
		assertEquals(1, app.getFeatureStore().getAudioCount());
	}
}
