/*
 * Stand-in for the upload script's server, which cannot be had here; not part of the app. JDK only.
 * It takes the app's multipart POST, writes the bytes of the part named "fupload" under its filename
 * into the folder it was given, and answers 200 with a body of SUCCESS only when it stored a non-empty
 * file; anything else gets an error answer. The app finds it through the VGISUploadURL pref.
 *
 * On its own: java stubs/UploadServer.java PORT DIR
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UploadServer {
  private static final Pattern FUPLOAD = Pattern.compile("name=\"fupload\"\\s*;\\s*filename=\"([^\"]+)\"");

  private final HttpServer server;
  private final File folder;

  /** Serves on the loopback address; port 0 takes a free one. */
  public UploadServer(int port, File folder) throws IOException {
    this.folder = folder;
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public String getUrl() {
    return "http://localhost:" + server.getAddress().getPort() + "/vgis.php";
  }

  public void stop() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    int status = 400;
    String answer = "ERROR: no fupload file in the request";
    try {
      byte[] body = exchange.getRequestBody().readAllBytes();
      if ("POST".equals(exchange.getRequestMethod())
          && store(exchange.getRequestHeaders().getFirst("Content-Type"), body)) {
        status = 200;
        answer = "SUCCESS";
      }
    } catch (IOException e) {
      status = 500;
      answer = "ERROR: " + e;
    }
    byte[] out = answer.getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(status, out.length);
    OutputStream response = exchange.getResponseBody();
    response.write(out);
    response.close();
  }

  /** Writes the "fupload" part of a multipart body; true when a non-empty file was stored. */
  private boolean store(String contentType, byte[] body) throws IOException {
    int at = contentType == null ? -1 : contentType.indexOf("boundary=");
    if (at < 0) {
      return false;
    }
    byte[] delimiter = ("--" + contentType.substring(at + 9).trim()).getBytes(StandardCharsets.ISO_8859_1);
    byte[] headersEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
    int part = indexOf(body, delimiter, 0);
    while (part >= 0) {
      int headers = part + delimiter.length + 2;
      int next = indexOf(body, delimiter, headers);
      int data = indexOf(body, headersEnd, headers);
      if (next < 0 || data < 0 || data > next) {
        return false;
      }
      Matcher name = FUPLOAD.matcher(new String(body, headers, data - headers, StandardCharsets.ISO_8859_1));
      if (name.find()) {
        // the part's bytes end with the line break before the next delimiter
        byte[] file = Arrays.copyOfRange(body, data + headersEnd.length, Math.max(data + headersEnd.length, next - 2));
        if (file.length == 0) {
          return false;
        }
        Files.write(new File(folder, new File(name.group(1)).getName()).toPath(), file);
        return true;
      }
      part = next;
    }
    return false;
  }

  private static int indexOf(byte[] data, byte[] pattern, int from) {
    for (int i = from; i <= data.length - pattern.length; i++) {
      int j = 0;
      while (j < pattern.length && data[i + j] == pattern[j]) {
        j++;
      }
      if (j == pattern.length) {
        return i;
      }
    }
    return -1;
  }

  public static void main(String[] args) throws IOException {
    File folder = new File(args[1]);
    folder.mkdirs();
    UploadServer server = new UploadServer(Integer.parseInt(args[0]), folder);
    System.out.println("Upload script stand-in at " + server.getUrl() + ", storing into " + folder.getAbsolutePath());
  }
}
