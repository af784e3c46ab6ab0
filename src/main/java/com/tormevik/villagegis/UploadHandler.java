/*
 * Turns upload status messages into progress-dialog updates and toasts, keeping its counters and
 * flags on the application. Each message carries a status string in obj. A string starting with
 * "All" closes the upload run, and any other string counts as one finished file. In both branches
 * an arg1 of -1 means the file or the run succeeded.
 */
package com.tormevik.villagegis;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

class UploadHandler extends Handler {

  final VGISApplication application;

  UploadHandler(VGISApplication application)
  {
    this.application = application;
  }

  @Override
  public void handleMessage(Message msg) {

    Object ob = msg.obj;

    if (ob != null) {

      // obj must be a String; any other type fails this cast.
      String message = (String) ob;

      if(message.startsWith("All"))
      {
        // The dialog may already be gone, because the per-file branch removes it once
        // progressCount reaches zipFileCount.
        if (application.progressDialog.isShowing()) application.activity.removeDialog(application.dialogId);

        // arg1 of -1 marks a successful upload
        if(msg.arg1 == -1)
        {
          application.syncing = true;

          application.refreshZipCount();

          Toast toast = Toast.makeText(application.getApplicationContext(), application.successCount + " files are Successfully uploaded to the Server", Toast.LENGTH_SHORT);
          toast.show();

          Log.d("VGISApplication", application.successCount + "zip files are successfully uploaded to the server");
        }
        else
        {
          application.syncing = false;

          application.refreshZipCount();

          Toast toast = Toast.makeText(application.getApplicationContext(), "All files are NOT Successfully uploaded to the Server. " + application.successCount + " files are Successfully uploaded to the Server", Toast.LENGTH_LONG);
          toast.show();

          Log.d("VGISApplication", "All files are NOT Successfully uploaded to the Server. " + application.successCount + " files are Successfully uploaded to the Server");
        }
      }
      else
      {
        // With zipFileCount 4, the fourth per-file message sets the progress to 4 and removes the
        // dialog.
        ++application.progressCount;

        application.progressDialog.setProgress(application.progressCount);

        application.progressDialog.setMessage("Upload Status: " + message);

        if(application.progressCount >= application.zipFileCount) {
          application.activity.removeDialog(application.dialogId);
        }

        if(msg.arg1 == -1)
        {
          // The final toast reports successCount, so every per-file message must arrive before the
          // "All" message for the total to be complete.
          ++application.successCount;
        }
      }

    }
  }
}
