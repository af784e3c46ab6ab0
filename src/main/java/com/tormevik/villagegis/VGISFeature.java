/*
 * Holds one feature being recorded and writes it to external storage under a folder named by
 * rootDir and fileStem, with Photo, Audio and Location subfolders. The constructor sets paths and
 * metadata. resetState then allocates the lists, and loadIcons either parses an XML fields
 * configuration into FieldConfig entries or loads icon bitmaps, adding 20 empty photo names when
 * no icon was loaded. Callers add photos, audio names and track points. save writes a CSV summary
 * and a GPX file and empties the lists, while clear deletes the feature folder. The GPX text goes
 * through a serializer and buffer that startGpxDocument opens and writeGpxFile closes.
 */
package com.tormevik.villagegis;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;
import android.util.Xml;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xmlpull.v1.XmlSerializer;

public class VGISFeature {
	// final variables
	private final int IMAGE_JPG = 1;
	private final int IMAGE_PNG = 2;

	/**
	 * Paths are relative to the external storage directory. rootDir plus fileStem form baseFolder,
	 * and the three media folders hang under that; for example, root "VGIS" and stem "F7" give
	 * "VGIS/F7/Photo". ensureDirectories sets them.
	 */
	private String rootDir;
	private String fileStem;
	private String baseFolder;
	private String photoDir;
	private String audioDir;
	private String locationDir;
	/**
	 * Chooses both the photo file extension and the compression format in savePhoto; any value
	 * other than IMAGE_PNG gives a JPEG.
	 */
	private int imageFormat = IMAGE_JPG;
	/**
	 * Set by computeBounds, which starts them inverted so the first track point sets them.
	 */
	private double minLon;
	private double maxLon;
	private double minLat;
	private double maxLat;
	// CSV variables
	private String featureTitle;
	private String featureId;
	private String featureType;
	private String featureName;
	private String deviceId;
	private FeatureType shape;
	private String createdAt;
	/**
	 * Counts only the photos that savePhoto wrote successfully; it also numbers the next photo
	 * file.
	 */
	private int photoCount;
	/**
	 * Their sizes go into the CSV. locations holds TrackPoint objects, which writeLocations and
	 * computeBounds read back with a cast.
	 */
	private ArrayList audioNames;
	private ArrayList locations;
	// icon image variables
	private ArrayList photoNames;
	private ArrayList photoBitmaps;
	/**
	 * Set only by loadIcons when an icon file matched; resetState does not clear it.
	 */
	private boolean iconsLoaded = false;
	// field list variables
	private ArrayList fields;
	/**
	 * True once at least one Field element was parsed; it makes writeCsv use field columns instead
	 * of photo columns.
	 */
	private boolean fieldsLoaded;
	// writing GPX file
	private StringWriter xmlBuffer;
	private XmlSerializer xmlSerializer;
	
	// constructor
	public VGISFeature(String rootPath, String title, String stem, String type, FeatureType shape, String devId) {
		super();
		
		deviceId = devId;
		
		rootDir = rootPath;
		featureTitle = title;	// user chosen name
		fileStem = stem;		// file stem
		featureId = stem;		// featureId
		featureType = type;
		this.shape = shape;
		// createdAt uses a 12-hour clock with an AM/PM marker, formatted in the default locale.
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy hh:mm aa");
		createdAt = sdf.format(cal.getTime());
		imageFormat = IMAGE_JPG;
		
		// Must run after featureType is set, because loadIcons derives the configuration file
		// prefix from it; ensureDirectories then sets the folder paths that the save methods need.
		resetState();
		
		// directories exist, are created by the constructor, if not already there
		ensureDirectories();
	}
	
	/**
	 * Parses the fields configuration. The first Feature element overwrites featureType with its
	 * typename and gives an optional FeatureName; each Field becomes one FieldConfig, with FType
	 * defaulting to FIELD_TEXT and FName and FDefVal defaulting to empty. Any exception, such as
	 * an FType that FieldType.valueOf does not know or an element with no text, is logged and ends
	 * parsing, keeping the fields already added.
	 */
	private void loadFieldConfig(File xmlFile) {
		try {
			if (xmlFile.exists()) {
				FileInputStream in = new FileInputStream(xmlFile);
				DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();
				// do not resolve external entities from the configuration file
				try {
					fact.setFeature("http://xml.org/sax/features/external-general-entities", false);
					fact.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (ParserConfigurationException pce) {
					// the parser does not support these features
				}
				DocumentBuilder bldr = fact.newDocumentBuilder();
				Document doc = bldr.parse(new InputSource(in));
				in.close();
				doc.getDocumentElement().normalize();
				
				// get the Feature element
				NodeList feat_nodeList = doc.getElementsByTagName("Feature");
				// Only the first Feature element is read; if there is none, item(0) is null and
				// the next line throws into the outer catch.
				Element featureElement = (Element)feat_nodeList.item(0);
				// get the Feature Type attribute
				featureType = featureElement.getAttribute("typename");
				// get the Feature Name element
				NodeList fname_nodeList = featureElement.getElementsByTagName("FeatureName");
				if (fname_nodeList.getLength() > 0) {
					Element fnameElement = (Element)fname_nodeList.item(0);
					// get the element content
					featureName = fnameElement.getChildNodes().item(0).getNodeValue();
				}
				// get the Field element list
				NodeList flds_nodeList = featureElement.getElementsByTagName("Field");
				for (int i = 0; i < flds_nodeList.getLength(); i++) {
					// get the Field element
					Element fldElement = (Element)flds_nodeList.item(i);
					// get the Field Name element
					String fName = "";
					NodeList fldname_nodeList = fldElement.getElementsByTagName("FName");
					if (fldname_nodeList.getLength() > 0) {
						Element fldnameElement = (Element)fldname_nodeList.item(0);
						// get the element content
						fName = fldnameElement.getChildNodes().item(0).getNodeValue();
					}
					// get the Field Type element
					FieldType fType = FieldType.FIELD_TEXT;
					NodeList fldtype_nodeList = fldElement.getElementsByTagName("FType");
					if (fldtype_nodeList.getLength() > 0) {
						Element fldtypeElement = (Element)fldtype_nodeList.item(0);
						// get the element content
						fType = FieldType.valueOf(fldtypeElement.getChildNodes().item(0).getNodeValue());
					}
					// get the Field Default Value element
					String fDefVal = "";
					NodeList fldval_nodeList = fldElement.getElementsByTagName("FDefVal");
					if (fldval_nodeList.getLength() > 0) {
						Element fldvalElement = (Element)fldval_nodeList.item(0);
						// get the element content
						fDefVal = fldvalElement.getChildNodes().item(0).getNodeValue();
					}
					// get the Field Bitmap element
					Bitmap fldBmp = null;
					NodeList fldbmp_nodeList = fldElement.getElementsByTagName("FBitmap");
					if (fldbmp_nodeList.getLength() > 0) {
						Element fldbmpElement = (Element)fldbmp_nodeList.item(0);
						// get the element content
						String bmpPath = fldbmpElement.getChildNodes().item(0).getNodeValue();
						// The bitmap path is resolved against the folder holding the XML file, so
						// "a.png" means a file beside the configuration; decodeFile yields null if
						// the image cannot be decoded.
						File bmpFile = new File(xmlFile.getParentFile(), bmpPath);
						String bmpFilePath = bmpFile.getAbsolutePath();
						fldBmp = BitmapFactory.decodeFile(bmpFilePath);
					}
					// get Field List Values element list if present
					ArrayList fListValues = null;
					// Only FIELD_LIST fields read choices; a list field without an FListValues
					// element throws and stops loading, while other types keep a null list.
					if (fType == FieldType.FIELD_LIST) {
						NodeList flval_nodeList = fldElement.getElementsByTagName("FListValues");
						Element fListValuesElement = (Element)flval_nodeList.item(0);
						// get the item elements list
						fListValues = new ArrayList();
						NodeList item_nodeList = fListValuesElement.getElementsByTagName("Item");
						for (int j = 0; j < item_nodeList.getLength(); j++) {
							// get the Item element
							Element itemElement = (Element)item_nodeList.item(j);
							// get the element content
							String value = itemElement.getChildNodes().item(0).getNodeValue();
							// add to the ListArray
							fListValues.add(value);
						}
					}
					// construct Field Configuration object and add as element in the Feature Field List
					FieldConfig fld = new FieldConfig(fName, fType, fDefVal, fListValues, fldBmp);
					// Fields are kept in file order, which is also their CSV column order.
					fields.add(fld);
					// indicate that fields were loaded
					fieldsLoaded = true;
				}
			}
		} catch (Exception e) {
			Log.d("VGISFeature", "Failure - VGIS Feature Fields Configuration Reading. Exception: " + e);
		}
	}
	
	/**
	 * Finishes the document opened by startGpxDocument: the bounds element goes after all
	 * waypoints, then gpx and the document are closed, and the buffered text is appended to the
	 * file. writeLocations deletes and recreates the file first, so the append lands in an empty
	 * file.
	 */
	private void writeGpxFile(File file) {
		computeBounds();
		
		try {
			xmlSerializer.startTag(null, "bounds");
			xmlSerializer.attribute(null, "minlat", Double.toString(minLat));
			xmlSerializer.attribute(null, "minlon", Double.toString(minLon));
			xmlSerializer.attribute(null, "maxlat", Double.toString(maxLat));
			xmlSerializer.attribute(null, "maxlon", Double.toString(maxLon));
			xmlSerializer.endTag(null, "bounds");
			
			xmlSerializer.endTag(null, "gpx");
			xmlSerializer.endDocument();
		} catch (IOException ioe) {
			Log.d("VGISFeature", "Exception while trying to write XML data to Serializer. Exception: " + ioe.toString());
		}
		
		try {
			// Append mode plus newLine leaves one line break after the closing tag; the finally
			// block closes the writer even when the append fails.
			BufferedWriter buf = new BufferedWriter(new FileWriter(file, true));
			try {
				buf.append(xmlBuffer.toString());
				buf.newLine();
				buf.flush();
			} finally {
				buf.close();
			}
			
            Log.d("VGISFeature", "Saving the GPX file " + file.getName());
		} catch (IOException e) {
			Log.d("VGISFeature", "Exception while trying to write the data to File: " + file.getPath() + ". Exception: " + e.toString());
		}
	}
	
	
	/**
	 * Writes the bitmap as PhotoN in the photo folder, where N is photoCount plus one; for
	 * example, with two saved photos it writes Photo3.jpg, replacing any file of that name. It
	 * returns true only after the stream is flushed and closed; every failure is logged and gives
	 * false, so addPhoto leaves photoCount unchanged.
	 */
	private boolean savePhoto(Bitmap bm) {
		File photoDirectory;
		boolean saveOk = false;
		
		try {
        	// for files on the external storage
        	photoDirectory = new File(Environment.getExternalStorageDirectory(), photoDir);
        	if (!photoDirectory.exists()) {
        		// Log the condition
        		Log.d("VGISFeature", "The Photo Directory does not exist. Creating a new one.");
        		// try and create the directory
        		try {
        			photoDirectory.mkdirs();
                } catch (Exception e) {
                	Log.d("VGISFeature", "Error in creating the external directory, " + photoDir + ". Exception: " + e.toString());
                	return saveOk;
                }
        	}
        	
    		String pictureName = "Photo" + Integer.toString(photoCount + 1);
    		switch (imageFormat) {
	    	case IMAGE_PNG:
	    		pictureName += ".png";
	    		break;
	    	case IMAGE_JPG:
	    		pictureName += ".jpg";
	    		break;
	    	default:
	    		pictureName += ".jpg";
	    		break;
	    	}
    		
    		File pictureFile = new File(photoDirectory, pictureName);
    		if (pictureFile.exists()) {
    			Log.d("VGISFeature", "The image file: " + pictureFile.getAbsolutePath() + " already exists. Deleting old file.");
    			pictureFile.delete();
    		}

			// need a stream to write the file
			FileOutputStream outSt = new FileOutputStream(pictureFile.getAbsoluteFile());
		    switch (imageFormat) {
	    	case IMAGE_PNG:
	    		// Quality 25 only affects JPEG output; PNG is lossless and the hint is ignored for
	    		// it.
	    		bm.compress(Bitmap.CompressFormat.PNG, 25, outSt);
	    		break;
	    	case IMAGE_JPG:
	    		bm.compress(Bitmap.CompressFormat.JPEG, 25, outSt);
	    		break;
	    	default:
	    		bm.compress(Bitmap.CompressFormat.JPEG, 25, outSt);
	    		break;
	    	}
		    outSt.flush();
		    outSt.close();
		    
		    saveOk = true;	// flag success
		} catch (Exception e) {
    		Log.d("VGISFeature", "Exception while saving images. Exception: " + e.toString());
    		e.printStackTrace();
    	}
		
		return saveOk;
	}
	
	/**
	 * Deletes the children before the directory itself, because File.delete removes only empty
	 * directories; the results of single deletes are not checked.
	 */
	private void deleteRecursively(File dir) {
		File[] childFiles = dir.listFiles();
		
		for (File child : childFiles) {
			// first delete the children
			if (child.isDirectory()) {
				// recurse
				deleteRecursively(child);
			} else {
				// delete regular file
				child.delete();
			}
		}
		// delete the directory
		dir.delete();
	}
	
	
	/**
	 * Starts an empty feature state and reloads icons or the field configuration, which refills
	 * photoNames or fields.
	 */
	private void resetState() {
		photoCount = 0;
		// allocate the array lists for photo names, etc.
		audioNames = new ArrayList();
		locations = new ArrayList();
		photoNames = new ArrayList();
		photoBitmaps = new ArrayList();
		// field lists
		fields = new ArrayList();
		fieldsLoaded = false;
		// Icon loading
		loadIcons();
	}
	
	/**
	 * Looks in the icons folder for a fields configuration named after featureType up to and
	 * including its first underscore. For example, type "well_a" gives prefix "well_" and matches
	 * "well_FieldsConfig.xml", while a type without an underscore gives an empty prefix. Exactly
	 * one match loads that configuration. Otherwise each file whose name starts with the prefix
	 * plus "p1", such as "well_p1.png" or "well_p12.png", is decoded as an icon bitmap with an
	 * empty name.
	 */
	private void loadIcons() {
		Bitmap bm;
		
		try {
			// Get images from external storage icons directory
			File iconDir = new File(Environment.getExternalStorageDirectory(), VGISApplication.propIconsDir);
        	if (iconDir.exists() && iconDir.isDirectory() == true) {
        		// Find the feature fields file
        		int firstUnderscore = featureType.indexOf('_');
        		String prefix = featureType.substring(0, firstUnderscore + 1);
        		File[] files = iconDir.listFiles(new FeatureFileFilter(this, prefix));
        		// Zero matches and several matches both fall through to icon loading.
        		if (files.length == 1) {
        			// load the field configuration file
        			loadFieldConfig(files[0]);
        		} else {
        			String iconPrefix = prefix + "p";
        			File[] iconFiles = iconDir.listFiles();
        			int length = iconFiles.length;
        			for (int i = 0; i < length; i++) {
        				if (iconFiles[i].isDirectory() == true) {
            				continue;
            			}
        				if (iconFiles[i].getName().startsWith(iconPrefix + Integer.toString(1))) {
        					bm = BitmapFactory.decodeFile(iconFiles[i].getAbsolutePath());
        					photoBitmaps.add(bm);
        					photoNames.add("");
        					// set the iconsLoaded flag
        					iconsLoaded = true;
        				}
        			}
        		}
        	}
        	// Also taken after a configuration was loaded, since that path never sets iconsLoaded,
        	// and when the icons folder is missing; the 20 empty names become columns P1 to P20 in
        	// the CSV when no fields were loaded.
        	if (iconsLoaded == false) {	// if no external icon files were found
        		// clear the arrays
        		photoNames.clear();
        		photoBitmaps.clear();
        		// create 20 image names holders
        		for (int i = 0; i < 20; i++) {
        			photoNames.add("");
        		}
        	}
		} catch (Exception e) {
			Log.d("VGISFeature", "Application Icon Image Parsing Exception. Exception: " + e);
		}
	}
	
	/**
	 * Builds the folder paths and creates them under external storage. The Photo, Audio and
	 * Location subfolders are checked only when the base folder itself was missing, so an existing
	 * base folder is left as it is.
	 */
	private void ensureDirectories() {
		baseFolder = rootDir + File.separator + fileStem;
		photoDir = baseFolder + File.separator + "Photo";
		audioDir = baseFolder + File.separator + "Audio";
		locationDir = baseFolder + File.separator + "Location";
		
		// make sure that the feature directory structure exists
        File baseDirectory = new File(Environment.getExternalStorageDirectory(), baseFolder);
        if (!baseDirectory.exists()) {
            // try and create the directory for the feature
        	try {
        		baseDirectory.mkdirs();
			} catch (Exception e) {
				Log.d("VGISFeature", "Error in creating the external directory, " + baseFolder + ". Exception: " + e.toString());
			}
        	
        	File photoDirectory = new File(Environment.getExternalStorageDirectory(), photoDir);
        	if (!photoDirectory.exists()) {
        		// try and create the photo directory
        		try {
        			photoDirectory.mkdirs();
                } catch (Exception e) {
                	Log.d("VGISFeature", "Error in creating the external directory, " + photoDir + ". Exception: " + e.toString());
                }
        	}
        	
        	File audioDirectory = new File(Environment.getExternalStorageDirectory(), audioDir);
        	if (!audioDirectory.exists()) {
        		// try and create the audio directory
        		try {
        			audioDirectory.mkdirs();
                } catch (Exception e) {
                	Log.d("VGISFeature", "Error in creating the external directory, " + audioDir + ". Exception: " + e.toString());
                }
        	}
        	
        	File locationDirectory = new File(Environment.getExternalStorageDirectory(), locationDir);
        	if (!locationDirectory.exists()) {
        		// try and create the directory
        		try {
        			locationDirectory.mkdirs();
                } catch (Exception e) {
                	Log.d("VGISFeature", "Error in creating the external directory, " + locationDir + ". Exception: " + e.toString());
                }
        	}
        }
	}
	
	/**
	 * Writes a two-line CSV, header then values, to fileStem.csv in the base folder, replacing any
	 * old file. The eight fixed columns are followed either by one column per configured field,
	 * holding its default value, or by P1..Pn, holding the photo names. For example, with photo
	 * names "a", "" and "c" the header ends ", P1, P2, P3" and the row ends ", a, , c".
	 */
	private void writeCsv() {
		String csvLabels;
		String csvValues;
		int columnCount;
		
		csvLabels = "Feature Name, Feature Id, Feature Type, Feature Shape, Device ID, No Photos, No Audio Files, No Locations";
		if (fieldsLoaded == true) {
			// columnCount is reused by the value loops below, so both lines get the same number of
			// extra columns.
			columnCount = fields.size();
			for (int pNumber = 0; pNumber < columnCount; pNumber++) {
				FieldConfig fld = (FieldConfig) fields.get(pNumber);
				csvLabels = csvLabels + ", " + fld.getFieldName();
			}
			csvLabels += "\n";
		} else {
			columnCount = photoNames.size();
			for (int pNumber = 1; pNumber <= columnCount; pNumber++) {
				String photoNum = "P" + Integer.toString(pNumber);
				csvLabels = csvLabels + ", " + photoNum;
			}
			csvLabels += "\n";
		}

		csvValues = featureTitle + ",";
		csvValues += featureId + ",";
		csvValues += featureType + ",";
		csvValues += shape.name() + ",";
		csvValues += deviceId + ",";
		csvValues += Integer.toString(getPhotoCount()) + ",";
		csvValues += Integer.toString(getAudioCount()) + ",";
		
		csvValues += Integer.toString(getLocationCount());
		
		if (fieldsLoaded == true) {
			for (int pCount = 0; pCount < columnCount; pCount++) {
				FieldConfig fld = (FieldConfig) fields.get(pCount);
				csvValues = csvValues + ", " + fld.getDefaultValue();
			}
			csvValues += "\n";
		} else {
			for (int pCount = 0; pCount < columnCount; pCount++) {
				csvValues = csvValues + ", " + photoNames.get(pCount);
			}
			csvValues += "\n";
		}
		
		File baseDirectory = new File(Environment.getExternalStorageDirectory(), baseFolder);
		// clear may have deleted the folder, so it is rebuilt before writing.
		if (!baseDirectory.exists()) {
			ensureDirectories();
		}
		
		File file = new File(baseDirectory, fileStem + ".csv");
		try {
			if (file.exists()) {
				file.delete();
			}
			
			file.createNewFile();
			
			FileOutputStream fos = new FileOutputStream(file);
            OutputStreamWriter osw = new OutputStreamWriter(fos);
            try {
                osw.append(csvLabels + csvValues);
            } finally {
                osw.close();
            }
		} catch (Exception e) {
			Log.d("VGISFeature", "Exception while writing the CSV file: " + file.getPath() + ". Exception: " + e.toString());
		}
	}
	
	/**
	 * Writes every track point as a GPX waypoint to fileStem.gpx in the Location folder, replacing
	 * any old file. Each waypoint carries lat, lon and alt, plus a name and comment equal to its
	 * 1-based position and a description such as Location3 for the third point. A point whose
	 * serialization throws is logged, and the loop goes on.
	 */
	private void writeLocations() {
		File locationDirectory, locationFile;
		int index;
		
		try {
			// for files on the external storage
			locationDirectory = new File(Environment.getExternalStorageDirectory(), locationDir);
			if (!locationDirectory.exists()) {
				// Log the condition
				Log.d("VGISFeature", "The Location Directory does not exist. Creating a new one.");
				// try and create the directory
				try {
					locationDirectory.mkdirs();
				} catch (Exception e) {
					Log.d("VGISFeature", "Error in creating the external directory, " + locationDir + ". Exception: " + e.toString());
					return;
				}
			}

			String locationName = fileStem + ".gpx";
			
			locationFile = new File(locationDirectory, locationName);
			if (locationFile.exists()) {
				Log.d("VGISFeature", "The Location file: " + locationFile.getAbsolutePath() + " already exists. Deleting old file.");
				locationFile.delete();
			}

			try {
				// A failed create is only logged; the FileWriter in writeGpxFile creates the file
				// if it is still missing.
				locationFile.createNewFile();
			} catch (Exception e) {
				Log.d("VGISFeature", "Error in creating the Location file: " + locationFile.getAbsolutePath() + ". Exception: " + e.toString());
			}
			
			// Must run before the loop, since it creates the serializer and buffer that the
			// waypoints are written into.
			startGpxDocument();
			
			index = 0;
			String description;
			for (TrackPoint trackPoint : (ArrayList<TrackPoint>) this.locations) {
				index++;
				description = "Location" + Integer.toString(index);
				try {
					xmlSerializer.startTag(null, "wpt");
					xmlSerializer.attribute(null, "lat", Double.toString(trackPoint.getLatitude()));
					xmlSerializer.attribute(null, "lon", Double.toString(trackPoint.getLongitude()));
					xmlSerializer.attribute(null, "alt", Double.toString(trackPoint.getAltitude()));
					
					xmlSerializer.startTag(null, "name");
					xmlSerializer.text(Integer.toString(index));
					xmlSerializer.endTag(null, "name");
					
					xmlSerializer.startTag(null, "cmt");
					xmlSerializer.text(Integer.toString(index));
					xmlSerializer.endTag(null, "cmt");
					
					xmlSerializer.startTag(null, "desc");
					xmlSerializer.text(description);
					xmlSerializer.endTag(null, "desc");
					
					xmlSerializer.endTag(null, "wpt");
				} catch (IOException ioe) {
					Log.d("VGISFeature", "Exception occurred while creating xml file using XmlSerializer");
				}
			}
			
			writeGpxFile(locationFile);
			
		} catch (Exception e) {
			Log.d("VGISFeature", "Exception while saving images. Exception: " + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Opens a new UTF-8 standalone document in a fresh in-memory buffer, with a gpx root and a
	 * time element that holds the current time as year-month-day hours:minutes:seconds and a
	 * numeric zone offset. The gpx tag stays open for the waypoints.
	 */
	private void startGpxDocument() {
		xmlSerializer = Xml.newSerializer();
		xmlBuffer = new StringWriter();
		
		try {
			xmlSerializer.setOutput(xmlBuffer);
			xmlSerializer.startDocument("UTF-8", true);
			xmlSerializer.startTag(null, "gpx");
			
			// add the current time.
			Calendar cal = Calendar.getInstance();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
			xmlSerializer.startTag(null, "time");
			xmlSerializer.text(sdf.format(cal.getTime()));
			xmlSerializer.endTag(null, "time");
		} catch (Exception e) {
			Log.d("VGISFeature", "Exception occurred while creating xml file using XmlSerializer");
		}
	}
	
	/**
	 * The bounds are reset first, so each save covers only the locations it writes.
	 */
	private void computeBounds() {
		minLon = 180.0;
		maxLon = -180.0;
		minLat = 90.0;
		maxLat = -90.0;
		// With points (lat 10, lon 20) and (lat 12, lon 18), the bounds end as minLat 10, maxLat
		// 12, minLon 18 and maxLon 20; with no points they stay at 90, -90, 180 and -180.
		for(TrackPoint trackPoint : (ArrayList<TrackPoint>) this.locations){
			// compare the lat and lon of the
			// specified trackpoint.
			if(trackPoint.getLatitude() < this.minLat){
				this.minLat = trackPoint.getLatitude();
			}
			if(trackPoint.getLatitude() > this.maxLat){
				this.maxLat = trackPoint.getLatitude();
			}
			if(trackPoint.getLongitude() < this.minLon){
				this.minLon = trackPoint.getLongitude();
			}
			if(trackPoint.getLongitude() > this.maxLon){
				this.maxLon = trackPoint.getLongitude();
			}
		}
	}
	

	/*
	 * public instance methods
	 */
	
	/*
	 * abstraction of photo list
	 */
	public String getPhotoName(int index) {
		// Indexes at or past the end return the text "Out of Bounds" instead of throwing; a
		// negative index still throws from ArrayList.get.
		if (index >= photoNames.size())
			return "Out of Bounds";
		return (String) photoNames.get(index);
	}
	
	public void setPhotoName(int index, String ref) {
		// Only replaces an existing slot; indexes at or past the end are ignored.
		if (index < photoNames.size()) {
			photoNames.set(index, ref);
		}
	}
	
	public void addPhoto(Bitmap bm) {
		// photoCount grows only on a successful write, so a failed photo's number is reused by the
		// next attempt.
		if (savePhoto(bm)) {
			photoCount++;
		}
	}
	
	public void addLocation(TrackPoint tp) {
		locations.add(tp);
	}
	
	public void addAudio(String name) {
		audioNames.add(name);
	}
	
	/**
	 * Writes the CSV before the GPX file because the CSV reports the current photo, audio and
	 * location counts, which the reset below sets to zero. photoNames is emptied, and fields too
	 * when loaded, while fieldsLoaded keeps its value, so a later save on this object writes no
	 * extra columns. Always returns true, since write failures are only logged.
	 */
	public boolean save() {
		// save a CSV file with the correct name in the feature directory
		writeCsv();
		// save a GPX file for the locations
		writeLocations();
		// reset the state
		photoCount = 0;
		locations.clear();
		audioNames.clear();
		photoNames.clear();
		photoBitmaps.clear();
		if (fieldsLoaded == true) {
			fields.clear();
		}
		
		return true;
	}
	
	/**
	 * Deletes the feature folder with everything in it, then empties the same lists as save. The
	 * paths stay set, so savePhoto and writeCsv recreate the folders on later use.
	 */
	public void clear() {
		// if the feature directory exists then delete the hierarchy
        File baseDirectory = new File(Environment.getExternalStorageDirectory(), baseFolder);
        if (baseDirectory.exists()) {
        	deleteRecursively(baseDirectory);
        }
        // reset the state
		photoCount = 0;
		locations.clear();
		audioNames.clear();
		photoNames.clear();
		photoBitmaps.clear();
		if (fieldsLoaded == true) {
			fields.clear();
		}
	}
	
	public void setFeatureTitle(String ref) {
		featureTitle = ref;
	}
	
	
	/*
	 * all the getters and setters
	 */
	public int getPhotoCount() {
		return photoCount;
	}
	
	/**
	 * The number the next photo file would carry, e.g. 4 after three successful saves.
	 */
	public int getNextPhotoNumber() {
		return photoCount + 1;
	}
	
	public int getAudioCount() {
		return audioNames.size();
	}
	
	public int getNextAudioNumber() {
		// One past the number of audio names, e.g. 3 after two were added; getNextLocationNumber
		// works the same way for track points.
		return audioNames.size() + 1;
	}
	
	public int getLocationCount() {
		return locations.size();
	}
	
	public int getNextLocationNumber() {
		return locations.size() + 1;
	}
	
	public String getFeatureTitle() {
		return featureTitle;
	}
	
	public String getPhotoDir() {
		return photoDir;
	}
	
	public String getAudioDir() {
		return audioDir;
	}
	
	public String getCreatedAt() {
		return createdAt;
	}
	
	/**
	 * Returns the live list, not a copy, so changes made by callers show up in the CSV.
	 */
	public ArrayList getPhotoNames() {
		return photoNames;
	}
	
	public ArrayList getPhotoBitmaps() {
		return photoBitmaps;
	}
	
	public boolean getIconsLoaded() {
		return iconsLoaded;
	}
	
	/**
	 * The live list; setDefaultValue on its entries changes what writeCsv writes.
	 */
	public ArrayList<FieldConfig> getFields() {
		return fields;
	}
	
	public boolean getFieldsLoaded() {
		return fieldsLoaded;
	}

	public FeatureType getShape() {
		return shape;
	}
}
