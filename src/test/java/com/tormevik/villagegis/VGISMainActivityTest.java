/*
 * Tests the main screen: its title, the grid of feature types that are built in or read from
 * external storage, archiving feature folders into the outbox, uploading the outbox zips, and the
 * exit question. Tests that write config files call the application's onCreate again, so it
 * rereads storage before a main screen starts. Uploads go to a stub HTTP server on a free port.
 * The service the screen starts is run by hand on the test thread, and idling then delivers its
 * results to the screen.
 */
package com.tormevik.villagegis;

import static com.tormevik.villagegis.VGISFeatureCreationTest.answerDialog;
import static com.tormevik.villagegis.VGISFeatureCreationTest.featureFolder;
import static com.tormevik.villagegis.VGISFeatureCreationTest.idle;
import static com.tormevik.villagegis.VGISFeatureCreationTest.pick;
import static com.tormevik.villagegis.VGISFeatureCreationTest.text;
import static com.tormevik.villagegis.VGISFeatureCreationTest.write;
import static com.tormevik.villagegis.VGISFeatureCreationTest.writePng;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.UploadServer;

@RunWith(RobolectricTestRunner.class)
public class VGISMainActivityTest {
	/**
	 * A feature folder name in the form the creation screen makes: the type, the time groups and
	 * then the fixed tail; tests derive neighbouring folders by changing its time part.
	 */
	private static final String FOLDER = "l1_road_network_2026_01_05_10_00_00_ABC123_FIELDUSER01";

	private VGISApplication app;
	private File storage;
	private File outbox;

	@Before
	public void setUp() {
		app = (VGISApplication) RuntimeEnvironment.getApplication();
		// Storage is the external root that holds VGIS and VGISResources, and the outbox is the
		// public VGISOutbox where zips go.
		storage = Environment.getExternalStorageDirectory();
		outbox = Environment.getExternalStoragePublicDirectory("VGISOutbox");
	}

	private void clickDialog(VGISMainActivity main, int which) {
		// This class answers only exit questions, so the message is fixed to the exit text.
		answerDialog(main.getString(R.string.alert_exit), which);
	}

	@Test
	public void startShowsTitleBuiltInTypesAndNoCreatedFeatures() {
		VGISMainActivity main = Robolectric.setupActivity(VGISMainActivity.class);

		assertEquals("VillageGIS - Version: 1.4", main.getTitle().toString());
		// Storage holds no features file here, so the nine built-in types show.
		assertEquals(9, main.featureGrid.getAdapter().getCount());
		// a cell recycled for another position shows that position's icon
		View cell = main.featureGrid.getAdapter().getView(0, null, main.featureGrid);
		cell = main.featureGrid.getAdapter().getView(1, cell, main.featureGrid);
		assertEquals(R.drawable.l2_settlements, shadowOf(((ImageView) cell.findViewById(R.id.iv_imageicon)).getDrawable()).getCreatedFromResId());
		assertEquals("0", text(main, R.id.tv_createdfeat));
		// no VGISConfig.xml: the defaults hold, and a toast says so
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().endsWith("VGISConfig.xml does not exist"));
	}

	@Test
	public void configurationAndIconsComeFromStorage() throws IOException {
		// The config sets the user id, which ends folder names, and the title.
		write(new File(storage, "VGIS/VGISConfig.xml"),
				"<VGISPrefs><VGISUserID>surveyor7</VGISUserID><VGISTitle>Kolar survey</VGISTitle></VGISPrefs>");
		File icons = new File(storage, "VGISResources/FeatIcons");
		writePng(new File(icons, "road.png"));
		writePng(new File(icons, "canal.png"));
		write(new File(icons, "VGISFeatures.xml"), "<VGISFeatures>"
				+ "<Feature typename=\"r1_road\"><FeatureName>Road</FeatureName><FeatureShape>FEATURE_LINE</FeatureShape><FeatureBitmap>road.png</FeatureBitmap></Feature>"
				+ "<Feature typename=\"c2_canal\"><FeatureName>Canal</FeatureName><FeatureShape>FEATURE_MULTI_POINT</FeatureShape><FeatureBitmap>canal.png</FeatureBitmap></Feature>"
				+ "</VGISFeatures>");
		// An icon named save.png in AppIcons replaces only the Save button's background, and
		// Cancel keeps its own.
		writePng(new File(storage, "VGISResources/AppIcons/save.png"));
		// The device id set here appears in folder names just before the user id.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("A1000049");
		// Runs again so the application reads the files just written.
		app.onCreate();

		VGISMainActivity main = Robolectric.setupActivity(VGISMainActivity.class);
		assertEquals("Kolar survey", main.getTitle().toString());
		assertEquals(2, main.featureGrid.getAdapter().getCount());
		VGISFeatureCreation creation = pick(main, 1);
		assertEquals(FeatureType.FEATURE_MULTI_POINT, app.getFeatureStore().getShape());
		// Position 1 is the canal type, so its folder starts with c2_canal and its shape is multi
		// point.
		assertTrue(featureFolder(app).getName(), featureFolder(app).getName().matches("c2_canal_[0-9_]+_A1000049_surveyor7"));
		assertTrue(creation.findViewById(R.id.btn_save).getBackground() instanceof BitmapDrawable);
		assertFalse(creation.findViewById(R.id.btn_fcancel).getBackground() instanceof BitmapDrawable);
	}

	@Test
	public void renewLoadsIconsAddedAfterStartOnce() throws IOException {
		VGISMainActivity main = Robolectric.setupActivity(VGISMainActivity.class);
		File icons = new File(storage, "VGISResources/FeatIcons");
		// Icons alone, with no features file, each become a type named after the file.
		writePng(new File(icons, "l1_Roads.png"));
		writePng(new File(icons, "l3_Ponds.png"));

		shadowOf(main).clickMenuItem(R.id.omi_renew);
		shadowOf(main).clickMenuItem(R.id.omi_renew);
		// Renewing twice still gives two types, so renew adds no type that is already loaded.
		assertEquals(2, main.featureGrid.getAdapter().getCount());
		pick(main, 1);
		// The second cell is the Ponds icon, and its file name without the extension starts the
		// folder name.
		assertTrue(featureFolder(app).getName(), featureFolder(app).getName().startsWith("l3_Ponds_"));
	}

	@Test
	public void archiveZipsCompleteFoldersAndMovesIncompleteOnesAside() throws IOException {
		// A folder with its CSV counts as complete, while one that holds only a photo does not.
		write(new File(storage, "VGIS/" + FOLDER + "/" + FOLDER + ".csv"), "Feature Name\nRoad\n");
		String incomplete = FOLDER.replace("10_00_00", "11_00_00");
		write(new File(storage, "VGIS/" + incomplete + "/Photo/Photo1.jpg"), "jpeg");
		VGISMainActivity main = Robolectric.setupActivity(VGISMainActivity.class);

		shadowOf(main).clickMenuItem(R.id.omi_archive_data);
		// Archive zips the complete folder into the outbox and deletes it, moves the incomplete
		// one under VGISTemp, and the counter shows the one zip.
		assertTrue(new File(outbox, "VGIS_" + FOLDER + ".zip").exists());
		assertFalse(new File(storage, "VGIS/" + FOLDER).exists());
		assertTrue(new File(storage, "VGISTemp/" + incomplete + "/Photo/Photo1.jpg").exists());
		assertEquals(1, outbox.list().length);
		assertEquals("1", text(main, R.id.tv_createdfeat));

		// a folder with a photo that can't be read is kept for the next archive
		String unreadable = FOLDER.replace("10_00_00", "12_00_00");
		write(new File(storage, "VGIS/" + unreadable + "/" + unreadable + ".csv"), "Feature Name\nWell\n");
		new File(storage, "VGIS/" + unreadable + "/Photo").mkdirs();
		// A link to a file that does not exist makes the photo unreadable, so zipping this folder
		// fails.
		Files.createSymbolicLink(new File(storage, "VGIS/" + unreadable + "/Photo/Photo1.jpg").toPath(), new File("gone.jpg").toPath());
		shadowOf(main).clickMenuItem(R.id.omi_archive_data);
		// The folder whose zip failed stays in place with its CSV.
		assertTrue(new File(storage, "VGIS/" + unreadable + "/" + unreadable + ".csv").exists());
	}

	@Test
	public void uploadPostsEachZipToTheScriptServer() throws Exception {
		File received = Files.createTempDirectory("received").toFile();
		// Port 0 lets the server choose a free port, and whatever it receives is stored in
		// received.
		UploadServer server = new UploadServer(0, received);
		try {
			// The upload address comes from the config, which onCreate rereads.
			write(new File(storage, "VGIS/VGISConfig.xml"), "<VGISPrefs><VGISUploadURL>" + server.getUrl() + "</VGISUploadURL></VGISPrefs>");
			app.onCreate();
			write(new File(outbox, "VGIS_a.zip"), "first archive");
			write(new File(outbox, "VGIS_b.zip"), "second archive");
			VGISMainActivity main = Robolectric.setupActivity(VGISMainActivity.class);

			shadowOf(main).clickMenuItem(R.id.omi_upload_data);
			// Uploading shows a progress dialog, and the started service then does the posting.
			Dialog progress = ShadowDialog.getLatestDialog();
			assertTrue(progress instanceof ProgressDialog && progress.isShowing());
			runStartedService();
			assertEquals("2 files are Successfully uploaded to the Server", ShadowToast.getTextOfLatestToast());
			// the handler removes the dialog (Robolectric's removeDialog forgets it without dismissing it)
			assertNull(shadowOf(main).getDialogById(1));
			// Each zip arrives with its contents, and a fully successful upload empties the
			// outbox.
			assertEquals("first archive", new String(Files.readAllBytes(new File(received, "VGIS_a.zip").toPath()), "UTF-8"));
			assertEquals("second archive", new String(Files.readAllBytes(new File(received, "VGIS_b.zip").toPath()), "UTF-8"));
			assertEquals(0, outbox.list().length);
		} finally {
			server.stop();
		}
	}

	private void runStartedService() {
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(WebServiceUpdateService.class.getName(), started.getComponent().getClassName());
		// Robolectric only records a started service, so the service is built and its
		// onHandleIntent is called directly; idling then runs what it posted to the main thread,
		// such as the toast and the removal of the dialog.
		Robolectric.buildService(WebServiceUpdateService.class, started).create().get().onHandleIntent(started);
		idle();
	}

	@Test
	public void failedUploadKeepsTheZips() throws Exception {
		// a server whose folder is a file stores nothing and answers with an error
		UploadServer server = new UploadServer(0, File.createTempFile("received", ".txt"));
		try {
			write(new File(storage, "VGIS/VGISConfig.xml"), "<VGISPrefs><VGISUploadURL>" + server.getUrl() + "</VGISUploadURL></VGISPrefs>");
			app.onCreate();
			VGISMainActivity main = Robolectric.setupActivity(VGISMainActivity.class);
			shadowOf(main).clickMenuItem(R.id.omi_upload_data);
			// With an empty outbox no upload starts, so no dialog appears.
			assertNull("nothing pending, no dialog", ShadowDialog.getLatestDialog());

			write(new File(outbox, "VGIS_a.zip"), "archive");
			ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo network = connectivity.getActiveNetworkInfo();
			// With no active network, the screen reports it and starts no service.
			shadowOf(connectivity).setActiveNetworkInfo(null);
			shadowOf(main).clickMenuItem(R.id.omi_upload_data);
			assertEquals("The Data/Internet Connection is not available.", ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(app).getNextStartedService());

			// Back online, the server's error leaves the zip in the outbox for a later try.
			shadowOf(connectivity).setActiveNetworkInfo(network);
			shadowOf(main).clickMenuItem(R.id.omi_upload_data);
			runStartedService();
			assertTrue(ShadowToast.getTextOfLatestToast().startsWith("All files are NOT Successfully uploaded to the Server."));
			assertTrue(new File(outbox, "VGIS_a.zip").exists());

			// an address without its scheme fails the same way
			write(new File(storage, "VGIS/VGISConfig.xml"), "<VGISPrefs><VGISUploadURL>localhost/vgis.php</VGISUploadURL></VGISPrefs>");
			app.onCreate();
			// Clearing toasts makes the check after the finally block prove that this second run
			// produced its own failure message.
			ShadowToast.reset();
			shadowOf(main).clickMenuItem(R.id.omi_upload_data);
			runStartedService();
		} finally {
			server.stop();
		}
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("All files are NOT Successfully uploaded to the Server."));
		assertTrue(new File(outbox, "VGIS_a.zip").exists());
	}

	@Test
	public void exitAsksAndYesArchivesAndFinishes() throws IOException {
		write(new File(storage, "VGIS/" + FOLDER + "/" + FOLDER + ".csv"), "Feature Name\nRoad\n");
		VGISMainActivity main = Robolectric.setupActivity(VGISMainActivity.class);

		shadowOf(main).clickMenuItem(R.id.omi_exit);
		// No keeps the screen open and leaves the folder unarchived.
		clickDialog(main, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(main.isFinishing());
		assertTrue(new File(storage, "VGIS/" + FOLDER).exists());

		main.onBackPressed();
		// Yes archives the folder into the outbox and then finishes.
		clickDialog(main, DialogInterface.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
		assertTrue(new File(outbox, "VGIS_" + FOLDER + ".zip").exists());
	}
}
