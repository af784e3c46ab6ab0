/*
 * Manages a field-data workflow on external storage. At startup it creates the VGIS, VGISOutbox
 * and VGISTemp directories, reads preferences from VGIS/VGISConfig.xml, and builds four parallel
 * lists of selectable features, either from a VGISFeatures.xml file or from numbered icon file
 * names. A feature index chosen from those lists starts a VGISFeature session whose archive name
 * joins the feature type, a timestamp, part of the device ID and the user ID. Directories under
 * VGIS are zipped one per directory into the outbox, and startUpload hands the upload to
 * WebServiceUpdateService with a Messenger so that UploadHandler receives its replies.
 */
package com.tormevik.villagegis;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Messenger;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class VGISApplication extends Application {
	private final String appTag = "VGIS";
	
	/**
	 * Set from the outbox zip count at startup and by getCreatedCount, and incremented by one
	 * after each saved session in advanceUpload.
	 */
	private int pendingCount;
	/**
	 * Public and static; loadPrefs replaces it when the configuration has a VGISPropIconsDir
	 * element.
	 */
	public static String propIconsDir = "VGISResources/PropIcons";
	private final String resourcesDir = "VGISResources";
	
	private ArrayList zipFiles;
	/**
	 * The four feature lists are parallel: index i in each one describes the same feature, so
	 * every add, set, remove and clear is applied to all four together.
	 */
	private ArrayList featureBitmaps;
	private ArrayList featureNames;
	private ArrayList featureTypeNames;
	private ArrayList featureShapes;
	
	private int mode = 1;
	
	/**
	 * The active feature set by createSession; advanceUpload and endSession dereference it, so a
	 * session must exist before either is called.
	 */
	private VGISFeature session;
	boolean syncing;
	
	ProgressDialog progressDialog;
	Activity activity;
	
	int progressCount;
	int successCount;
	private boolean configLoaded = false;
	
	int dialogId = 1;
	/**
	 * These defaults hold until loadPrefs overrides them from the configuration file; the two
	 * device IDs are replaced in onCreate when the telephony service reports a device ID.
	 */
	private String userId = "FIELDUSER01";
	private String deviceId = "ABC123";
	private String deviceShortId = "ABC123";
	private String appTitle = "VillageGIS - Version: ";
	private String featIconsDir = "VGISResources/FeatIcons";
	private String appIconsDir = "VGISResources/AppIcons";
	/**
	 * vgisDir holds submission directories, outboxDir holds the zip archives to upload, and
	 * tempDir receives directories moved aside by relocateSubmissionDirs.
	 */
	private File vgisDir, outboxDir, tempDir;
	/**
	 * The last count from countZipFiles or refreshZipCount; it keeps its previous value when
	 * listing the outbox throws.
	 */
	int zipFileCount;
	private boolean featureIconsLoaded = false;
	private boolean appIconsLoaded = false;
	
	/**
	 * Wrapped in a Messenger by startUpload so the upload service can post messages back to this
	 * application.
	 */
	private Handler messengerHandler = new UploadHandler(this);
	
	/**
	 * Joins the prefix, a timestamp in year_month_day_hour_minute_second form, the short device ID
	 * and the user ID with underscores; for prefix "l3_Well" and the defaults that gives
	 * "l3_Well_<timestamp>_ABC123_FIELDUSER01". The user ID is what relocateSubmissionDirs and
	 * countSubmissionDirs look for in directory names.
	 */
	private String buildArchiveName(String prefix)
	{
		String name, timestamp;
		Calendar current = Calendar.getInstance();
		
		SimpleDateFormat date_format = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
		timestamp = date_format.format(current.getTime());
		  
		name = prefix + "_" + timestamp + "_" + deviceShortId + "_" + userId;
		return name;
	}
	
	/**
	 * Deletes the contents of dir recursively, emptying each subdirectory before deleting it, but
	 * leaves every file named VGISConfig.xml (any case) at any depth; dir itself stays, so callers
	 * delete it afterwards.
	 */
	private void clearDirectory(File dir)
	{
		File[] files = dir.listFiles();
		
		for (File f : files)
		{
			if (f.isDirectory())
			{
				clearDirectory(f);
				f.delete();
			}
			
			else
			{
				if (!f.getName().equalsIgnoreCase("VGISConfig.xml"))
				{
					f.delete();
				}
			}
		}
	}
	
	/**
	 * Entry names are taken relative to the parent of putPath. The first exception ends the loop
	 * for this directory, so its remaining files are skipped, and the method logs, shows a toast
	 * and returns false.
	 */
	private boolean addDirectoryToZip(File directory, File putPath, ZipOutputStream outStream) 
	{
		boolean success = true;
		FileInputStream input = null;
		File[] files = directory.listFiles();
		byte[] buffer = new byte[8192];
	    int read = 0;
		try {
	         for(File f : files) 
	         {
	        	 if (!f.isDirectory())
	        	 {
	        		Log.d("VGISApplication", "Archving the file " + f.getName() + " with path: " + f.getPath());
	        		input = new FileInputStream(f);
	        		// With putPath "/sdcard/VGIS" (12 characters) the cut starts at index 8, so
	        		// "/sdcard/VGIS/x_1/a.csv" becomes the entry "VGIS/x_1/a.csv"; subtracting
	        		// four keeps the four-letter VGIS directory name in each entry.
	        		String path = f.getPath().substring(putPath.getPath().length() - 4);
	        		outStream.putNextEntry(new ZipEntry(path));//Creates a new zip entry
	        		
					while (-1 != (read = input.read(buffer))) 
					{
					   outStream.write(buffer, 0, read);
					}
						
					input.close();
	        	 }
	        	 
	        	 else
	        	 {//Recursively call for files everywhere under the passed directory; a failure there fails the whole.
	        		 success &= addDirectoryToZip(f, putPath, outStream);
	        	 }
			}
	      } 
		catch (Exception e) {
			String exString = e.toString();
			Log.d("VGISApplication", "Exception trying to create a ZIP file. Exception: " + exString);
			Toast.makeText(this.getApplicationContext(), "Exception trying to create a ZIP file. Exception: " + exString, Toast.LENGTH_LONG).show();
			success = false;
			// Closes a stream left open when the failure hit in the middle of a copy.
			try { if (input != null) input.close(); } catch (IOException ioe) { }
		}
		
		return success;
	}
	
	/**
	 * Reads from the loaded feature names, or from the featurelistitems resource array when no
	 * icons were loaded; the index must be valid for whichever source is used.
	 */
	private String getFeatureName(int index)
	{
		if (featureIconsLoaded)
		{
			return (String) featureNames.get(index);
		}
		
		else
		{
			return getResources().getStringArray(R.array.featurelistitems)[index];
		}
	}
	
	/**
	 * Maps each AppIcon to the file-name prefix that getIcon searches for; any other value gives
	 * "none".
	 */
	private String getAppIconName(AppIcon icon)
	{
		String name = "none";
		
		switch (icon)
		{
			case APP_ICON_COUNT: name = "number"; break;
			case APP_ICON_NAME: name = "name"; break;
			case APP_ICON_LOC: name = "location"; break;
			case APP_ICON_PHOTO: name = "photo"; break;
			case APP_ICON_AUDIO: name = "audio"; break;
			case APP_ICON_SAVE: name = "save"; break;
			case APP_ICON_FIELDS: name = "fields"; break;
			case APP_ICON_CANCEL: name = "cancel";
		}
		
		return name;
	}
	
	private void loadFeatureConfig(File fileConfig)
	{
		try 
		{
			if (fileConfig.exists())
			{
				FileInputStream fstream = new FileInputStream(fileConfig);
				
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				Document doc = factory.newDocumentBuilder().parse(new InputSource(fstream));
				fstream.close();
				
				doc.getDocumentElement().normalize();
				// Only the first VGISFeatures element is read; if there is none, the cast yields
				// null, the call on it throws, and the catch logs it with the lists left
				// unchanged.
				Node feats = doc.getElementsByTagName("VGISFeatures").item(0);
				Element e_feats = (Element) feats;
				
				NodeList mNodeList = e_feats.getElementsByTagName("Feature");
				
				for (int i = 0; i < mNodeList.getLength(); i++)
				{
					Element feature = (Element) mNodeList.item(i);
					String featureName, featureTypeName = "";
					FeatureType featureShape = FeatureType.FEATURE_POLYGON;
					Bitmap featureBitmap = null;
					
					// The typename attribute becomes the feature's type name; DOM returns an empty
					// string when the attribute is missing.
					featureName = feature.getAttribute("typename");
					
					NodeList a_node = feature.getElementsByTagName("FeatureType");
		        	if (a_node.getLength() > 0) 
		        	{
		        		featureTypeName = a_node.item(0).getChildNodes().item(0).getNodeValue();
		        	}
					
		        	//Properties to Parse - <FeatureName>, <FeatureShape> and <FeatureBitmap>
					if (featureTypeName.isEmpty() || featureName.equalsIgnoreCase(featureTypeName))
					{
						// Reached only when the Feature has no FeatureType child or its text
						// equals typename ignoring case; other Feature elements are skipped.
						String uiFeatureName = "";
						a_node = feature.getElementsByTagName("FeatureName");
						if (a_node.getLength() > 0)
						{
							uiFeatureName = a_node.item(0).getChildNodes().item(0).getNodeValue();
						}
					
						a_node = feature.getElementsByTagName("FeatureShape");
						if (a_node.getLength() > 0)
						{
							// valueOf needs the exact name of a FeatureType constant; any other
							// text throws, and the outer catch then stops processing all remaining
							// Feature elements.
							featureShape = FeatureType.valueOf(a_node.item(0).getChildNodes().item(0).getNodeValue());
						}

						a_node = feature.getElementsByTagName("FeatureBitmap");
						if (a_node.getLength() > 0)
						{
							String bitmapFile = a_node.item(0).getChildNodes().item(0).getNodeValue();
							// Bitmap file names are resolved relative to the directory that holds
							// VGISFeatures.xml.
							File iconFile = new File(fileConfig.getParentFile(), bitmapFile);
							featureBitmap = BitmapFactory.decodeFile(iconFile.getAbsolutePath());
						}
	
						// A feature is listed only when its bitmap decoded and it has a non-empty
						// FeatureName; all four lists then gain one entry together.
						if (featureBitmap != null && !uiFeatureName.isEmpty())
						{
							featureBitmaps.add(featureBitmap);
							featureNames.add(uiFeatureName);
							featureTypeNames.add(featureName);
							featureShapes.add(featureShape);
							featureIconsLoaded = true;
						}
					}
				}
			}
		} 
		
		catch (Exception ex) 
		{
			Log.d("VGISApplication", "Failure - VGIS Feature Fields Configuration Reading. Exception: " + ex);
		}
	}
	
	/**
	 * Uses the same resource fallback as getFeatureName, so without loaded icons the type name
	 * equals the display name.
	 */
	private String getFeatureTypeName(int index)
	{
		if (featureIconsLoaded)
			return (String) featureTypeNames.get(index);
		
		else
			return getResources().getStringArray(R.array.featurelistitems)[index];
	}
	
	/**
	 * Without loaded icons every feature is treated as a polygon.
	 */
	private FeatureType getFeatureShape(int index)
	{
		if (featureIconsLoaded)
			return (FeatureType) featureShapes.get(index);
		
		else
			return FeatureType.FEATURE_POLYGON;
	}
	
	/**
	 * For each directory in VGIS whose name contains the user ID, counts the files with ".csv"
	 * anywhere in their name; any count other than exactly one moves the directory into VGISTemp,
	 * and if the rename fails it is emptied and deleted instead.
	 */
	private void relocateSubmissionDirs()
	{
		File[] files = vgisDir.listFiles();
		
		for (File f : files)
		{
			if (f.isDirectory() && f.getName().contains(userId))
			{
				int csvCount = f.listFiles(new FilenameFilter() {
					public boolean accept(File dir, String filename)
					{
						return filename.contains(".csv");
					}
				}).length;
				
				if (csvCount != 1)
				{
					File target = new File(getTempDir(), f.getName());
					if (!f.renameTo(target))
					{
						clearDirectory(f);
						f.delete();
					}
				}
			}
		}
	}
	
	private int countSubmissionDirs()
	{
		int count = 0;
		// Relocation runs first, so the count includes only user directories left with exactly one
		// CSV file.
		relocateSubmissionDirs();
		
		File[] files = vgisDir.listFiles();
		
		for (File f : files)
		{
			if (f.isDirectory() && f.getName().contains(userId))
			{
				count++;
			}
		}
		
		return count;
	}
	
	/**
	 * Each element present under the first VGISPrefs element overrides a default, and absent ones
	 * keep it. A missing VGIS directory or configuration file shows a toast and returns early;
	 * parse errors are only logged.
	 */
	private void loadPrefs()
	{
		try
		{
			File dirVGIS = new File(Environment.getExternalStorageDirectory(), "VGIS");
			if (!dirVGIS.exists())
			{
				Toast.makeText(this, "The Directory file: " + dirVGIS.getAbsolutePath() + " does not exist", Toast.LENGTH_SHORT).show();
				return;
			}
			
			File fileConfig = new File(dirVGIS, "VGISConfig.xml");
			
			if (!fileConfig.exists())
			{
				Toast.makeText(this, "The configuration file: " + fileConfig.getAbsolutePath() + " does not exist", Toast.LENGTH_SHORT).show();
				return;
			}	
			
			FileInputStream fstream = new FileInputStream(fileConfig);
			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			Document doc = factory.newDocumentBuilder().parse(new InputSource(fstream));
			fstream.close();
			
			doc.getDocumentElement().normalize();
			Node prefs = doc.getElementsByTagName("VGISPrefs").item(0);
			Element e_prefs = (Element) prefs;
			NodeList a_node = e_prefs.getElementsByTagName("VGISUserID");
			if (a_node.getLength() > 0) 
			{
				userId = a_node.item(0).getChildNodes().item(0).getNodeValue();
			}
			
			a_node = e_prefs.getElementsByTagName("VGISTitle");
			if (a_node.getLength() > 0) 
			{
				appTitle = a_node.item(0).getChildNodes().item(0).getNodeValue();
			}
			
			a_node = e_prefs.getElementsByTagName("VGISFeatIconsDir");
			if (a_node.getLength() > 0) 
			{
				featIconsDir = a_node.item(0).getChildNodes().item(0).getNodeValue();
			}
			
			a_node = e_prefs.getElementsByTagName("VGISPropIconsDir");
			if (a_node.getLength() > 0) 
			{
				propIconsDir = a_node.item(0).getChildNodes().item(0).getNodeValue();
			}
			
			a_node = e_prefs.getElementsByTagName("VGISAppIconsDir");
			if (a_node.getLength() > 0) 
			{
				appIconsDir = a_node.item(0).getChildNodes().item(0).getNodeValue();
			}
			
			a_node = e_prefs.getElementsByTagName("VGISUploadURL");
			if (a_node.getLength() > 0) 
			{
				// Stores the upload address in WebServiceHandler's static SCRIPT_URL field.
				WebServiceHandler.SCRIPT_URL = a_node.item(0).getChildNodes().item(0).getNodeValue();
			}
		}
		catch (Exception e)
		{
			Log.d("VGISApplication", "XML Parsing Excpetion = " + e);
		}
	}
	
	/**
	 * If featIconsDir holds exactly one VGISFeatures.xml (any case), that file defines the
	 * features; otherwise they come from icon files named "l<number>_<name>.<ext>". The lists are
	 * cleared only after the directory is found, so a missing directory keeps their earlier
	 * contents.
	 */
	void loadFeatureIcons()
	{
		try 
		{
			File dirFeatIcons = new File(Environment.getExternalStorageDirectory(), featIconsDir);
			if (!dirFeatIcons.exists() || !dirFeatIcons.isDirectory())
			{
				Log.d("VGISApplication", "The Feature Icons Directory file: " + dirFeatIcons.getAbsolutePath() + " does not exist");
				return;
			}
			
			featureBitmaps.clear();
			featureNames.clear();
			featureTypeNames.clear();
			featureShapes.clear();
			//Avoid duplicate entries of the Bitmaps due to previous calls to this method.
			
			File[] fileConfig = dirFeatIcons.listFiles (new FilenameFilter() {
				public boolean accept(File dir, String filename)
				{
					return filename.equalsIgnoreCase("VGISFeatures.xml");
				}
			});
						
			if (fileConfig.length == 1)
			{
				loadFeatureConfig(fileConfig[0]);
			}
			
			else
			{
				File[] files = dirFeatIcons.listFiles();
				
				for (File f : files)
				{
					if (!f.isDirectory())
					{
						String filename = f.getName();
						
						// This first pass only sizes the lists: "l3_Well.png" yields "3", so at
						// least three slots exist afterwards. Names not starting with "l" or
						// lacking "_" are skipped, and non-numeric numbers are ignored.
						if (!filename.startsWith("l") || filename.indexOf('_') < 0)
							continue;
						
						int start = 1;
						int end = filename.indexOf('_');
						
						String featNo = filename.substring(start, end);
						try
						{
							int iFeatNo = Integer.parseInt(featNo);
							while (iFeatNo > featureBitmaps.size())
							{//One slot for every number up to the highest, gaps included.
								featureBitmaps.add(null);
								featureNames.add(null);
								featureTypeNames.add(null);
								featureShapes.add(null);
							}
						}
						
						catch (NumberFormatException ex)
						{
							//ignore
						}
					}
				}
				
				for (File f : files)
				{
					if (!f.isDirectory())
					{
						String filename = f.getName();
						filename = filename.substring(0, filename.length() - 4);//Drop off the suffix
						
						if (!filename.startsWith("l") || filename.indexOf('_') < 0)
						{
							Log.d("VGISApplication", "File - " + f.getName() + " is not of expected naming convention.");
							continue;
						}
						
						int start = 1;
						int end = filename.indexOf('_');
						
						String featNo = filename.substring(start, end);
						try
						{
							int iFeatNo = Integer.parseInt(featNo);
							if (iFeatNo > 0)
							{
								Bitmap inBitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
								// For example "l3_Well.png" becomes "l3_Well" and fills slot 2
								// with its bitmap, display name "Well", type name "l3_Well" and a
								// polygon shape. Numbers of zero or below got no slot in the first
								// pass and are skipped here.
								featureBitmaps.set(iFeatNo - 1, inBitmap);
								featureNames.set(iFeatNo - 1, filename.substring(filename.indexOf('_') + 1));
								featureTypeNames.set(iFeatNo - 1, filename);
								featureShapes.set(iFeatNo - 1, FeatureType.FEATURE_POLYGON);
								featureIconsLoaded = true;
							}
						}
						
						catch (NumberFormatException ex)
						{
							Log.d("VGISApplication", "File - " + f.getName() + " is not of expected naming convention.");
						}
					}
				}
				
				// Walking backwards keeps the indexes not yet visited unchanged while slots are
				// removed.
				for (int i = featureNames.size() - 1; i >= 0; i--)
				{//Drop the slots of numbers that have no icon.
					if (featureNames.get(i) == null)
					{
						featureBitmaps.remove(i);
						featureNames.remove(i);
						featureTypeNames.remove(i);
						featureShapes.remove(i);
					}
				}
			}//end if else.
		} 
		
		catch (Exception ex) 
		{
			Log.d("VGISApplication", "Icon Image Parsing Exception. Exception: " + ex);
		}
	}
	
	public int getCreatedCount()
	{
		// Recounting the outbox makes pendingCount match the archives actually present, replacing
		// the earlier increments.
		pendingCount = countZipFiles();
		return pendingCount;
	}
	
	/**
	 * Searches appIconsDir for files whose names start with the icon's prefix from getAppIconName;
	 * when several match, the last one in listing order wins. Returns null when the directory is
	 * missing, nothing matches or decoding fails.
	 */
	public Bitmap getIcon(final AppIcon icon)
	{
		Bitmap inBitmap = null;
		
		try 
		{
			File dirAppIcons = new File(Environment.getExternalStorageDirectory(), appIconsDir);
			if (!dirAppIcons.exists() || !dirAppIcons.isDirectory())
			{
				Log.d("VGISApplication", "The Application Icons Directory file: " + dirAppIcons.getAbsolutePath() + " does not exist");
				return null;
			}
			
			File[] files = dirAppIcons.listFiles();
						
			for (File f : files)
			{	
				if (!f.isDirectory())
				{
					if (f.getName().startsWith(getAppIconName(icon)))
					{
						inBitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
						appIconsLoaded = true;
					}
				}
			}
		} 
		
		catch (Exception ex) 
		{
			Log.d("VGISApplication", "Application Icon Image Parsing Exception. Exception: " + ex);
		}
		
		return inBitmap;
	}
	
	/**
	 * The index selects a feature from the lists or the resource fallback, and its type name
	 * becomes the archive-name prefix; any earlier session is replaced.
	 */
	public VGISFeature createSession(int featureIndex)
	{
		String featureType = getFeatureTypeName(featureIndex);
		String path = buildArchiveName(featureType);
		
		session = new VGISFeature(appTag, getFeatureName(featureIndex), path, featureType, getFeatureShape(featureIndex), deviceId);
		return session;
	}
	
	public boolean startUpload(ProgressDialog progressDialog, Activity activity)
	{
		this.progressDialog = progressDialog;
		this.activity = activity;
		
		// Archiving first turns pending submission directories into zips, so the count below
		// includes them.
		archiveSubmissions(true);

		if (countZipFiles() > 0 )
		{
			// The dialog maximum is the number of zips, and both counters restart at zero before
			// the service starts; with no zips the method returns false and no service is started.
			this.progressDialog.setMax(countZipFiles());

			progressCount = 0;

			successCount = 0;
			
			//Invoke the upload on the service.
			Intent updateServiceIntent = new Intent(getApplicationContext(), WebServiceUpdateService.class);
            Messenger msgr = new Messenger(messengerHandler);
            updateServiceIntent.putExtra("MESSENGER", msgr);
            
            startService(updateServiceIntent);
            
            return true;
		}
		
		else
		{
			return false;
		}
	}
	
	/**
	 * The stream is closed whatever addDirectoryToZip returns; an exception while opening outFile
	 * propagates to the caller.
	 */
	public boolean zipDirectory(File inDir, File prefixPath, File outFile) throws IOException 
	{
		ZipOutputStream zipOutStream = new ZipOutputStream(new FileOutputStream(outFile));//Could throw a FileNotFoundException
		boolean success = addDirectoryToZip(inDir, prefixPath, zipOutStream);
		zipOutStream.close();         
		return success;
	}
	
	/**
	 * Returns false at once when no user submission directory remains after relocation. After
	 * that, every directory in VGIS is processed, not only those containing the user ID: non-empty
	 * ones become VGIS_<name>.zip in the outbox, empty ones are deleted, and the result reflects
	 * the last directory zipped.
	 */
	public boolean archiveSubmissions(boolean deleteAfterCompress)
	{
		boolean success = false;
		
		try
		{
			if (countSubmissionDirs() == 0)
				return success;

			File[] files = vgisDir.listFiles();
			
			for (File f : files) 
			{//Each folder zipped individually
			    if (f.isDirectory())
			    {
			    	if (f.listFiles().length > 0)
			    	{
			    		String name = "VGIS_" + f.getName() + ".zip";
				    	File out = new File(outboxDir, name);
				    	
				    	success = zipDirectory(f, vgisDir, out);
							    	
				    	// Only directories that zipped successfully are removed, so a failed one
				    	// stays for the next attempt.
				    	if (success && deleteAfterCompress)
				    	{
				    		clearDirectory(f);
				    		f.delete();
				    	}
			    	}
			    	
			    	else
			    	{
			    		f.delete();
			    	}
			    }
			}
			
			if (success && deleteAfterCompress)
			{
				zipFiles.clear();
			}
		}
		
		catch (Exception ex)
		{		
			Log.d("VGISApplication", "Exception occured while creating the Zip file. Exception is: " + ex.toString());
			Toast.makeText(this.getApplicationContext(), "Exception occured while creating teh Zip file. Exception is: " + ex.toString(), Toast.LENGTH_LONG).show();
		}
		
		return success;
	}
	
	public VGISFeature getFeatureStore()
	{
		return session;
	}
	
	public void advanceUpload()
	{
		// Only when the session saves successfully are submissions archived and pendingCount
		// raised by one.
		if (session.save())
		{
			archiveSubmissions(true);
			pendingCount++;
		}
	}
	
	/**
	 * After this, getFeatureStore returns null, and advanceUpload needs a new createSession first.
	 */
	public void endSession()
	{
		session.clear();
		session = null;
	}
	
	public boolean hasZipFiles()
	{
		return (countZipFiles() > 0);
	}
	
	/**
	 * Counts outbox files whose names end in ".zip", ignoring case.
	 */
	public int countZipFiles()
	{
		try
		{
			zipFileCount = outboxDir.listFiles(new FilenameFilter() {
				@Override
			    public boolean accept(File dir, String name) {
			        return name.toLowerCase().endsWith(".zip");
			    }
			}).length;
		}
		
		catch (Exception ex)
		{
			Log.d("VGISApplication", "Exception occured while Checking for ZIP files on the device. Exception is: " + ex.toString());
		}
		
		return zipFileCount;
	}
	
	/**
	 * Unlike countZipFiles, this counts names containing ".zip" anywhere and returns nothing; it
	 * only updates zipFileCount.
	 */
	public void refreshZipCount()
	{
		try
		{
			zipFileCount = outboxDir.listFiles(new FilenameFilter() {
				@Override
			    public boolean accept(File dir, String name) {
			        return name.toLowerCase().contains(".zip");
			    }
			}).length;
		}
		
		catch (Exception e)
		{
			Log.d("VGISApplication", "Exception occured while Checking for ZIP files on the device. Exception is: " + e.toString());
		}
	}
	
	public String getAppTitle()
	{
		return appTitle;
	}
	
	public ArrayList getFeatureBitmaps()
	{
		return featureBitmaps;
	}
	
	public boolean hasFeatureIcons()
	{
		return featureIconsLoaded;
	}
	
	public File getTempDir()
	{
		return tempDir;
	}
	
	@Override
	public void onCreate()
	{
		// The lists are created before loadFeatureIcons, and the directories before countZipFiles,
		// which both rely on them.
		zipFiles = new ArrayList();
		featureBitmaps = new ArrayList();
		featureNames = new ArrayList();
		featureTypeNames = new ArrayList();
		featureShapes = new ArrayList();
		
		vgisDir = new File(Environment.getExternalStorageDirectory(), "VGIS");
		if (!vgisDir.exists()) 
		{
			try
			{
				vgisDir.mkdirs();
			}
			
			catch (Exception e)
			{
				Log.d("VGISApplication", "Error in creating the external directory, VGIS. Exception: " + e);
			}
		}
		
		// The outbox is a public external-storage directory, while VGIS and VGISTemp sit at the
		// root of external storage.
		outboxDir = Environment.getExternalStoragePublicDirectory("VGISOutbox");
		if (!outboxDir.exists()) 
		{
			try
			{
				outboxDir.mkdirs();
			}
			
			catch (Exception e)
			{
				Log.d("VGISApplication", "Error in creating the external directory, VGISOutbox. Exception: " + e);
			}
		}
		
		tempDir = new File(Environment.getExternalStorageDirectory(), "VGISTemp");
		if (!tempDir.exists()) 
		{
			try
			{
				tempDir.mkdirs();
			}
			
			catch (Exception e)
			{
				Log.d("VGISApplication", "Error in creating the Temporary directory, VGISTemp. Exception: " + e);
			}
		}
		
		pendingCount = countZipFiles();
		
		// "1.4" is used only when the package lookup fails.
		String version = "1.4";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.d("VGISApplication", e.getMessage());
		}
		
		// The version is appended before loadPrefs, so a VGISTitle in the configuration replaces
		// the whole title, version included.
		appTitle = appTitle + version;
		
		// loadPrefs must run before loadFeatureIcons, which reads featIconsDir that the
		// configuration may override.
		loadPrefs();
		loadFeatureIcons();
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		String sDeviceId = manager.getDeviceId();
		if (sDeviceId != null && !sDeviceId.isEmpty())
		{
			deviceId = sDeviceId;
			// A 15-character device ID gives a short ID made of indexes 8 through 13, six
			// characters; IDs shorter than 14 characters are used whole.
			deviceShortId = sDeviceId.length() >= 14 ? sDeviceId.substring(8, 14) : sDeviceId;
		}
		super.onCreate();
	}
}
