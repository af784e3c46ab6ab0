package com.tormevik.villagegis;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.io.File;

/**
 * Uploads every file in the public VGISOutbox folder on the service worker thread, reporting each
 * file and then the overall result to an optional Messenger.
 */
public class WebServiceUpdateService extends IntentService {
	 WebServiceHandler uploader;

	public WebServiceUpdateService() {
		super("WebServiceUpdateService");
	}

	public WebServiceUpdateService(String name) {
		super(name);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Started only, never bound.
		return null;
	}
	
	@Override
    public void onCreate() {
        super.onCreate();
        uploader =  new WebServiceHandler(getBaseContext());
        Log.d("WebServiceUpdateService", "Created the WebServiceUpdateService");
	}
	
    @Override
    public void onDestroy() {
        Log.d("WebServiceUpdateService", "Destroyed the WebServiceUpdateService");
        uploader = null;
        super.onDestroy();
    }
	
    /* Handle the execution of the Web Service update process.  Note that this
     * will occur on a separate thread of execution.  This way the UI thread does
     * not get impacted by any lag for example related to the Web Service Call.
     */
	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d("WebServiceUpdateService", "Starting the WebServiceUpdateService. Update will happen on a separate thread");
		try{
			boolean bAllSaved = true;
	        File folder = Environment.getExternalStoragePublicDirectory("VGISOutbox");
	        // Null if the folder is missing or unreadable; nothing is uploaded and the final message
	        // reports the failure.
	        File[] fileList = folder.listFiles();
	        if (fileList == null) {
	        	fileList = new File[0];
	        	bAllSaved = false;
	        }
            for (File file : fileList) {
            	if (!file.isDirectory()){
            		String message = "";
            		int bSaved = 0;
        			// A file is deleted only after a successful upload, so failed files stay for
        			// the next run.
        			if (uploader.uploadArchive(file)){
                		// -1 means success and 0 failure in arg1 of every message sent.
                		bSaved = -1;
        				message = file.getName() + " Archive Successfully Saved";
                    	file.delete();
        			}
        			else
        			{
        				bAllSaved = false;
                		bSaved = 0;
        				message = file.getName() + " Archive Not Successfully Saved";
        			}
        			// Report the result if a messenger was passed in the extras.
        			Bundle extras = intent.getExtras();
        			if (extras != null){
        				try {
        					Messenger messenger;
        					// Extras present but without MESSENGER give a null messenger, and no
        					// message is sent.
        					messenger = (Messenger) extras.get("MESSENGER");
        					Message msg = Message.obtain();
        					msg.arg1 = bSaved;
        					msg.obj = message;
            				if (messenger != null) messenger.send(msg);
        				} catch (RemoteException e1) {
        					Log.w(getClass().getName(), "Exception sending message", e1);
        				}
        			}
            	}
            }
            String message = "";
    		int bSaved = 0;
             // An empty folder counts as all saved.
             if (bAllSaved){
 				message = "All Archives Successfully Uploaded";
         		bSaved = -1;
             }
             else{
         		bSaved = 0;
 				message = "All Archives Not Successfully Uploaded";
             }
			// Report the overall result if a messenger was passed in the extras.
			Bundle extras = intent.getExtras();
			if (extras != null){
				try {
					Messenger messenger;
					messenger = (Messenger) extras.get("MESSENGER");
					Message msg = Message.obtain();
					msg.arg1 = bSaved;
					msg.obj = message;
        			if (messenger != null) messenger.send(msg);
				} catch (RemoteException e1) {
					Log.w(getClass().getName(), "Exception sending message", e1);
				}
			}
		     
		} catch (Exception e) {
			Log.d("WebServiceUpdateService", "Exception starting the thread of execution. " + e.toString());
		}
	}

}
