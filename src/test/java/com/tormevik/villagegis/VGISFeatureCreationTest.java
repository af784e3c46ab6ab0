/*
 * Tests the feature creation screen under Robolectric: picking a type in the main grid, GPS status
 * and fixes, the camera, saving and cancelling. The static helpers here click views and then idle
 * the main looper, so work that a click posts has run before the test asserts; the other screen
 * tests import them. Saving puts a zip named VGIS_<folder>.zip in the public VGISOutbox directory,
 * which outboxZip and saveAndReadCsv open to check the CSV and GPX inside. Each test starts from a
 * fresh main screen.
 */
package com.tormevik.villagegis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.database.Cursor;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VGISFeatureCreationTest {
	private VGISApplication app;
	private VGISMainActivity main;

	@Before
	public void startMain() {
		app = (VGISApplication) RuntimeEnvironment.getApplication();
		main = Robolectric.setupActivity(VGISMainActivity.class);
	}

	/** Clicks a feature type in the main grid and opens the screen that the click started. */
	static VGISFeatureCreation pick(VGISMainActivity main, int position) {
		// Clicks the cell at this position without a real view; the creation screen it starts for
		// a result is then built from that same intent.
		main.featureGrid.performItemClick(null, position, 0);
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(VGISFeatureCreation.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(VGISFeatureCreation.class, intent).setup().get();
	}

	static File featureFolder(VGISApplication app) {
		// The store's photo directory sits directly inside the feature folder, so its parent under
		// external storage is the folder itself.
		return new File(Environment.getExternalStorageDirectory(), app.getFeatureStore().getPhotoDir()).getParentFile();
	}

	static void idle() {
		// Runs every task queued on the main looper, such as handler messages and callbacks that
		// the last action posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static ShadowLocationManager gps(Context context) {
		return shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
	}

	/**
	 * Altitude 10 and accuracy 5 are fixed, so location text and GPX checks can expect 10m and
	 * 5.0.
	 */
	static void fix(Context context, double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAltitude(10);
		location.setAccuracy(5);
		location.setTime(System.currentTimeMillis());
		// The shadow LocationManager passes the fix to the registered listeners; idling lets any
		// posted update reach the screen.
		gps(context).simulateLocation(location);
		idle();
	}

	/** The zip that archiving made of a feature folder. */
	static ZipFile outboxZip(String folder) throws IOException {
		return new ZipFile(new File(Environment.getExternalStoragePublicDirectory("VGISOutbox"), "VGIS_" + folder + ".zip"));
	}

	static String readEntry(ZipFile zip, String name) throws IOException {
		ZipEntry entry = zip.getEntry(name);
		assertNotNull(name, entry);
		InputStream in = zip.getInputStream(entry);
		String text = new String(in.readAllBytes(), "UTF-8");
		in.close();
		return text;
	}

	/** Saves the feature with its Save button and reads the CSV from the zip in the outbox. */
	static String saveAndReadCsv(VGISApplication app, VGISFeatureCreation creation) throws IOException {
		// The folder name is read before Save, because saving zips the folder and deletes it.
		String folder = featureFolder(app).getName();
		click(creation, R.id.btn_save);
		ZipFile zip = outboxZip(folder);
		// Entries sit under VGIS/<folder>/, and the CSV carries the folder's own name.
		String csv = readEntry(zip, "VGIS/" + folder + "/" + folder + ".csv");
		zip.close();
		return csv;
	}

	/** Checks the message of the yes/no dialog that is showing and clicks one of its buttons. */
	static void answerDialog(String message, int which) {
		// Takes the latest dialog Robolectric recorded, so a dialog left from an earlier step
		// would fail the message check.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(message, shadowOf(dialog).getMessage().toString());
		dialog.getButton(which).performClick();
		idle();
	}

	private void clickDialog(int which) {
		// Every dialog this class answers asks the cancel question, so the expected message is
		// fixed to that string.
		answerDialog(main.getString(R.string.alert_cancel), which);
	}

	static void write(File file, String text) throws IOException {
		// Creates missing parent folders first, so tests can write files deep inside an empty
		// external storage.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}

	static void writePng(File file) throws IOException {
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		// A blank 8 by 8 PNG serves as any icon file the tests place.
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	@Test
	public void pickingATypeOpensItsNewFeatureWithItsFolders() {
		// Position 1 is the settlements type, whose folder name starts with the l2_settlements
		// prefix.
		pick(main, 1);

		File folder = featureFolder(app);
		// After the type come a four-digit group and five two-digit groups joined by underscores,
		// then the fixed ABC123 and FIELDUSER01 parts.
		assertTrue(folder.getName(), folder.getName().matches("l2_settlements_\\d{4}(_\\d\\d){5}_ABC123_FIELDUSER01"));
		assertEquals(new File(Environment.getExternalStorageDirectory(), "VGIS"), folder.getParentFile());
		// Each new feature folder lies directly under VGIS and gets its Photo, Audio and Location
		// subfolders as soon as it is opened.
		for (String sub : new String[] { "Photo", "Audio", "Location" })
			assertTrue(sub, new File(folder, sub).isDirectory());
	}

	@Test
	public void typedNameIsTheCsvFeatureName() throws IOException {
		VGISFeatureCreation creation = pick(main, 0);
		String folder = featureFolder(app).getName();
		((EditText) creation.findViewById(R.id.et_fname)).setText("Main road");
		// Setting the text fires the name watcher, which has already copied it to the store's
		// title before any save.
		assertEquals("Main road", app.getFeatureStore().getFeatureTitle());

		String csv = saveAndReadCsv(app, creation);
		// The first CSV line is the header; the data row starts with the name, the folder, the
		// type and its shape.
		assertTrue(csv, csv.split("\n")[1].startsWith("Main road," + folder + ",l1_road_network,FEATURE_POLYGON,"));
	}

	@Test
	public void gpsShowsSatellitesThenFixAndSavesLocationsAsGpx() throws IOException {
		VGISFeatureCreation creation = pick(main, 0);
		String folder = featureFolder(app).getName();
		// Save Location stays off until a fix arrives.
		assertFalse(creation.findViewById(R.id.btn_saveloc).isEnabled());

		// Three GPS satellites marked as used in the fix; before any fix, the status line shows
		// only their count.
		GnssStatus.Builder satellites = new GnssStatus.Builder();
		for (int svid = 1; svid <= 3; svid++)
			satellites.addSatellite(GnssStatus.CONSTELLATION_GPS, svid, 30f, 45f, 90f, true, true, true, false, 0f, false, 0f);
		gps(creation).simulateGnssStatus(satellites.build());
		assertEquals("GPS Satellite Count = 3", text(creation, R.id.tv_gpsloc));

		// -12.5, -77.25 becomes 12°30'0'' S, 77°15'0'' W: the sign picks the hemisphere and half a
		// degree is 30 minutes; (5.0,3) matches the accuracy of 5 and the 3 satellites, and 10m
		// the altitude.
		fix(creation, -12.5, -77.25);
		assertEquals("12\u00B030'0'' S,77\u00B015'0'' W,(5.0,3),10m", text(creation, R.id.tv_gpsloc));
		fix(creation, 12.5, 77.25);
		assertEquals("12\u00B030'0'' N,77\u00B015'0'' E,(5.0,3),10m", text(creation, R.id.tv_gpsloc));
		// Only saved fixes count: the southern fix was shown but never saved, so the GPX gets the
		// two later ones.
		click(creation, R.id.btn_saveloc);
		fix(creation, 12.75, 77.5);
		click(creation, R.id.btn_saveloc);
		assertEquals("2", text(creation, R.id.tv_loccount));
		assertTrue(creation.findViewById(R.id.btn_saveloc).isEnabled());
		click(creation, R.id.btn_save);

		ZipFile zip = outboxZip(folder);
		String gpx = readEntry(zip, "VGIS/" + folder + "/Location/" + folder + ".gpx");
		zip.close();
		// Splitting on the waypoint tag gives one piece more than there are tags, so 3 pieces mean
		// exactly two waypoints, named 1 and 2 in save order.
		assertEquals(3, gpx.split("<wpt ").length);
		assertTrue(gpx, gpx.contains("<wpt lat=\"12.5\" lon=\"77.25\" alt=\"10.0\"><name>1</name>"));
		assertTrue(gpx, gpx.contains("<wpt lat=\"12.75\" lon=\"77.5\" alt=\"10.0\"><name>2</name>"));
		// The bounds take the minimum and maximum of the saved points: 12.5 to 12.75 and 77.25 to
		// 77.5.
		assertTrue(gpx, gpx.contains("<bounds minlat=\"12.5\" minlon=\"77.25\" maxlat=\"12.75\" maxlon=\"77.5\" />"));
	}

	@Test
	public void recreatedScreenKeepsOneGpsRegistration() {
		main.featureGrid.performItemClick(null, 0, 0);
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		// Recreating destroys the screen and builds a new one; a single GPS request afterwards
		// shows the first screen's request did not stay beside the new one.
		Robolectric.buildActivity(VGISFeatureCreation.class, intent).setup().recreate();
		assertEquals(1, gps(app).getLocationRequests(LocationManager.GPS_PROVIDER).size());
	}

	@Test
	public void pointFeatureTakesOneLocation() throws IOException {
		File icons = new File(Environment.getExternalStorageDirectory(), "VGISResources/FeatIcons");
		writePng(new File(icons, "well.png"));
		// A features file with one point type replaces the built-in types once the application's
		// onCreate runs again and rereads storage.
		write(new File(icons, "VGISFeatures.xml"), "<VGISFeatures><Feature typename=\"w1_well\"><FeatureName>Well</FeatureName>"
				+ "<FeatureShape>FEATURE_POINT</FeatureShape><FeatureBitmap>well.png</FeatureBitmap></Feature></VGISFeatures>");
		app.onCreate();

		VGISFeatureCreation creation = pick(Robolectric.setupActivity(VGISMainActivity.class), 0);
		fix(creation, 12.5, 77.25);
		click(creation, R.id.btn_saveloc);
		assertEquals(FeatureType.FEATURE_POINT, app.getFeatureStore().getShape());
		// A point has one location, so Save Location turns off after the first save.
		assertFalse(creation.findViewById(R.id.btn_saveloc).isEnabled());
	}

	@Test
	public void disabledGpsShowsTheMessageAndNoLocationCanBeSaved() {
		// Turning the provider off before the screen opens makes it show the GPS error text
		// instead of a status.
		gps(app).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		VGISFeatureCreation creation = pick(main, 0);

		assertEquals(creation.getString(R.string.gpserrmsg), text(creation, R.id.tv_gpsloc));
		assertFalse(creation.findViewById(R.id.btn_saveloc).isEnabled());
	}

	/** The host's media store: scan_file, which the camera intent's file URI goes through, answers a content URI. */
	public static class MediaHost extends ContentProvider {
		String scanned;

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// Keeps the path argument of the last call, which the camera test reads as the
			// temporary file.
			scanned = arg;
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, MediaStore.Images.Media.getContentUri("external", 1));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void cameraResultBecomesAWatermarkedPhoto() throws IOException {
		// Registering this provider under the media store's authority sends the app's scan call to
		// MediaHost.
		MediaHost media = Robolectric.setupContentProvider(MediaHost.class, MediaStore.AUTHORITY);
		VGISFeatureCreation creation = pick(main, 0);
		click(creation, R.id.btn_photo);
		Intent camera = shadowOf(creation).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The scanned path is the temporary file given to the camera, and it must lie directly in
		// VGISTemp.
		File temp = new File(media.scanned);
		assertEquals(new File(Environment.getExternalStorageDirectory(), "VGISTemp"), temp.getParentFile());

		// Writing a JPEG to that path does the camera's part before the OK result is delivered.
		FileOutputStream out = new FileOutputStream(temp);
		Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		shadowOf(creation).receiveResult(camera, Activity.RESULT_OK, null);
		idle();

		File photo = new File(featureFolder(app), "Photo/Photo1.jpg");
		assertTrue(photo.exists());
		// The result becomes Photo1.jpg in the feature's Photo folder, and the temporary file is
		// removed.
		assertFalse(temp.exists());
		assertEquals("1", text(creation, R.id.tv_photocount));
		assertTrue(creation.findViewById(R.id.btn_save).isEnabled());
		// Robolectric's MediaStore hands the app a blank bitmap for any image, 100 by 100
		Bitmap stored = BitmapFactory.decodeFile(photo.getPath());
		// The top-right pixel at (95, 5) must stay unmarked, while some pixel with x from 0 to 49
		// and y from 60 to 99 must be red.
		assertFalse(isRed(stored.getPixel(95, 5)));
		boolean red = false;
		for (int x = 0; x < 50; x++)
			for (int y = 60; y < 100; y++)
				red |= isRed(stored.getPixel(x, y));
		assertTrue("red watermark at the bottom left", red);
	}

	private static boolean isRed(int pixel) {
		// Strong red with weak green and blue: 200,40,40 passes, while a white pixel fails on
		// green.
		return Color.red(pixel) > 150 && Color.green(pixel) < 100 && Color.blue(pixel) < 100;
	}

	@Test
	public void saveWritesCsvAndGpxZipsTheFolderAndCountsIt() throws IOException {
		VGISFeatureCreation creation = pick(main, 0);
		File folder = featureFolder(app);
		String name = folder.getName();
		// Save is off until the feature has content, and one saved location is enough to turn it
		// on.
		assertFalse(creation.findViewById(R.id.btn_save).isEnabled());
		fix(creation, 12.5, 77.25);
		click(creation, R.id.btn_saveloc);
		assertTrue(creation.findViewById(R.id.btn_save).isEnabled());
		click(creation, R.id.btn_save);

		// Saving finishes the screen and deletes the folder once its zip is in the outbox.
		assertTrue(creation.isFinishing());
		assertFalse(folder.exists());
		ZipFile zip = outboxZip(name);
		List<String> entries = new ArrayList<>();
		zip.stream().forEach(e -> entries.add(e.getName()));
		zip.close();
		assertTrue(entries.toString(), entries.contains("VGIS/" + name + "/" + name + ".csv"));
		assertTrue(entries.toString(), entries.contains("VGIS/" + name + "/Location/" + name + ".gpx"));
		// Feeding the creation result to the main screen raises its created-features counter from
		// 0 to 1.
		shadowOf(main).receiveResult(new Intent(main, VGISFeatureCreation.class), shadowOf(creation).getResultCode(), null);
		assertEquals("1", text(main, R.id.tv_createdfeat));
	}

	@Test
	public void cancelAsksFirstAndYesDeletesTheFeature() {
		VGISFeatureCreation creation = pick(main, 0);
		File folder = featureFolder(app);

		// Each way out asks first; No, on both the cancel button and the menu item, keeps the
		// folder and the screen.
		click(creation, R.id.btn_fcancel);
		clickDialog(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(folder.exists());
		assertFalse(creation.isFinishing());

		shadowOf(creation).clickMenuItem(R.id.omi_cancel_feature);
		clickDialog(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(folder.exists());

		// Back followed by Yes deletes the folder, finishes the screen and clears the
		// application's feature store.
		creation.onBackPressed();
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertFalse(folder.exists());
		assertTrue(creation.isFinishing());
		assertNull(app.getFeatureStore());
		shadowOf(main).receiveResult(new Intent(main, VGISFeatureCreation.class), shadowOf(creation).getResultCode(), null);
		// A cancelled feature leaves the main counter at 0.
		assertEquals("0", text(main, R.id.tv_createdfeat));
	}
}
