/*
 * Uploads one zip archive to a script as an HTTP multipart form post and reports whether the
 * server accepted it. uploadArchive first checks that the file exists. It then reads the whole
 * file into memory through readFileBytes, writes a single form part named "fupload" holding those
 * bytes, and reads the full response body. The result is true only for HTTP 200 with a body
 * containing "SUCCESS" or "Success"; every other outcome, exceptions included, gives false.
 */
package com.tormevik.villagegis;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class WebServiceHandler extends Handler {

  private static String SOAP_NAMESPACE = "http://tempuri.org/";
  private static String SERVICE_URL =
    "http://203.0.113.10/VGISWebService/VGISUploadServices.asmx";

  /**
   * uploadArchive posts every archive to this URL.
   */
  static String SCRIPT_URL =
    " http://www.uploads.example/VGIS/portal/web-services/vgis.php";

  private static String SOAP_ACTION_UPLOAD = "http://tempuri.org/UploadFile";
  private static String UPLOAD_METHOD = "UploadFile";

  private Context context;

  public WebServiceHandler(Context context) {
      this.context = context;
  }

  /**
   * Reads the whole file into memory. On a missing file or read error null is returned, so no
   * partial archive is sent.
   */
  private byte[] readFileBytes(File zipFile) {

    // Create the byte array to hold the data
    int bufferSize = 1024;
    // This array first serves as the read chunk and is then replaced by the full file contents. An
    // empty file therefore yields a zero-length array, not null.
    byte[] buffer = new byte[bufferSize];

    try (FileInputStream fis = new FileInputStream(zipFile)) {

        Log.d("WebServiceHandler", "Converting the zip file to byte array: " + zipFile.getAbsolutePath());
        InputStream in = new BufferedInputStream(fis);

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        int l;
        // Each pass reads up to 1024 bytes; for example, a 2500-byte file takes three passes of
        // 1024, 1024 and 452 bytes.
        while ((l = in.read(buffer, 0, bufferSize)) != -1) {
            out.write(buffer, 0, l);
        }
        in.close();
        out.flush();
        
        // The returned array holds exactly the bytes read, without the unused tail of the last
        // 1024-byte chunk.
        buffer = out.toByteArray();
        out.close();

    } catch (FileNotFoundException e) {
        Log.d("WebServiceHandler", "FileNotFoundException: Converting the zip file to byte array: " + e.toString());
        e.printStackTrace();
        return null;
    } catch (IOException e) {
        Log.d("WebServiceHandler", "IOException: Converting the zip file to byte array: " + e.toString());
        e.printStackTrace();
        return null;
    }

    Log.d("WebServiceHandler", "The buffer length is: " + buffer.length);
    return buffer;
  }

  public boolean uploadArchive(File zipFile) {

    // Stays false for a missing or unreadable file, for any exception and for a non-200 response.
    boolean serverResult = false;

    if (!zipFile.isFile()) {
      Log.d("WebServiceHandler", "Source File not exist :" + zipFile.getAbsolutePath());
    } else {
      Log.d("WebServiceHandler", "The zip directory path is: " + zipFile.getAbsolutePath());
      
      byte[] buffer = readFileBytes(zipFile);
      // Nothing is sent when the file could not be read.
      if (buffer == null) return serverResult;
      Log.d("WebServiceHandler", "The length of buffer to send to web service is: " + buffer.length);

      HttpURLConnection connection = null;
      DataOutputStream outputStream = null;

      String urlString = SCRIPT_URL;
      String lineEnd = "\r\n";
      String twoHyphens = "--";
      // The same boundary must appear in the Content-Type header and around the single form part
      // written below.
      String boundary =  "*****";

      try {

        URL url = new URL(urlString);
        connection = (HttpURLConnection) url.openConnection();
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setUseCaches(false);

        connection.setRequestMethod("POST");
        connection.setRequestProperty("Connection", "Keep-Alive");
        connection.setRequestProperty("Cache-Control", "no-cache");
        connection.setRequestProperty("ENCTYPE", "multipart/form-data");
        connection.setRequestProperty("Content-Type","multipart/form-data;boundary=" + boundary);
        // The file name is sent both in this header and as the form part's filename.
        connection.setRequestProperty("fupload", zipFile.getName());

        // Opening the output stream starts the request, so every header must be set before this
        // line.
        outputStream = new DataOutputStream(connection.getOutputStream());
        outputStream.writeBytes(twoHyphens + boundary + lineEnd);
        outputStream.writeBytes("Content-Disposition: form-data; name=\"fupload\";filename=\"" + zipFile.getName() + "\"" + lineEnd);
        outputStream.writeBytes(lineEnd);
        // The raw archive bytes go in unencoded, between the part headers and the closing
        // boundary.
        outputStream.write(buffer);
        outputStream.writeBytes(lineEnd);
        // The closing delimiter has two hyphens on both sides of the boundary, which ends the
        // multipart body.
        outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
        outputStream.flush();
        outputStream.close();

        // getInputStream throws for an error status, so a failed request drops into the generic
        // catch and the result stays false.
        InputStream in = new BufferedInputStream(connection.getInputStream());
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));

        StringBuilder builder = new StringBuilder();

        String line = null;
        while((line = reader.readLine()) != null)
        {
            builder.append(line).append("\n");
        }

        reader.close();

        String response = builder.toString();

        Log.d("WebServiceHandler" , "HTTP Response is : " + response);

        in.close();

        // The code is read after the body has been consumed, so the response has already arrived
        // by this point.
        int responseCode = connection.getResponseCode();
        String message = connection.getResponseMessage();

        Log.d("WebServiceHandler", "HTTP Response is : Code - " + Integer.toString(responseCode) + ", Message - " + message);

        if(responseCode == HttpURLConnection.HTTP_OK) {
          // Either spelling matches anywhere in the body, so "Upload Success" passes but an
          // all-lowercase "success" does not.
          if (response.contains("SUCCESS") || response.contains("Success")) {
              Log.d("WebServiceHandler", "The transaction with archive " + zipFile.getName() + " is uploaded successfully");
              serverResult = true;
          } else {
              Log.d("WebServiceHandler", "Error Uploading archive " + zipFile.getName() + ". The response from server is: " + response);
              serverResult = false;
          }
        }

      } catch (MalformedURLException ex) {
        Log.d("WebServiceHandler","Exception sending Data Over URL. MalformedURLException Exception : check script url.");
        Log.d("WebServiceHandler", "Exception: " + ex.getMessage());
      } catch (Exception ex) {
        Log.d("WebServiceHandler","Exception sending Data Over URL.");
        Log.d("WebServiceHandler", "Exception: " + ex.getMessage());
      } finally {
        // Null when the script URL is malformed and no connection was opened.
        if (connection != null) connection.disconnect();
      }
    }

    return serverResult;
  }

}
