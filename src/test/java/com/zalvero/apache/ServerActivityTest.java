/*
 * Robolectric tests that drive ServerActivity through its buttons, start HTTPService by hand and
 * then talk to the real socket on ServerActivity.PORT with raw HTTP/1.0 requests over localhost.
 * Each test gets a new activity, and the @After step destroys a still-running service so the port
 * is free for the next test. The tests cover serving files and their types, the error page, paths
 * outside the home folder, the broadcast for dotless paths, the notification, the status link and
 * the demo install.
 */
package com.zalvero.apache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import apache.libs.HTTPService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ServerActivityTest {
  ServerActivity activity;
  ServiceController<HTTPService> service;

  @Before
  public void open() {
    activity = Robolectric.buildActivity(ServerActivity.class).setup().get();
  }

  @After
  public void stop() {
    // Some tests destroy the service themselves; this check keeps it from being destroyed twice.
    if (HTTPService.isRunning()) {
      service.destroy();
    }
  }

  /** Presses Start Server and does the host's part for the started service. */
  void start() {
    activity.findViewById(R.id.button1).performClick();
    // startCommand(0, 1) passes flags 0 and start id 1 to the service built from the intent that
    // the click requested.
    service = Robolectric.buildService(HTTPService.class, shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
  }

  static void write(String name, String text) throws IOException {
    try (OutputStream out = new FileOutputStream(new File(ServerActivity.WORKING_DIRECTORY, name))) {
      out.write(text.getBytes(StandardCharsets.UTF_8));
    }
  }

  /** The whole HTTP response to a GET of the path, sent as it stands, on localhost. */
  static String get(String path) throws IOException {
    try (Socket socket = new Socket("localhost", ServerActivity.PORT)) {
      socket.setSoTimeout(10000);
      // HTTP/1.0 without keep-alive makes the server close after one response, so transferTo below
      // reads to the end of the stream; the 10 s timeout turns a hang into an exception.
      socket.getOutputStream().write(("GET " + path + " HTTP/1.0\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
      ByteArrayOutputStream response = new ByteArrayOutputStream();
      socket.getInputStream().transferTo(response);
      // ISO-8859-1 maps each byte to one char, so binary bodies such as the PNG checked below
      // survive the conversion.
      return response.toString(StandardCharsets.ISO_8859_1);
    }
  }

  static String text(ServerActivity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  @Test
  public void startServesTheHomeFolderAndStopFreesThePort() throws IOException {
    assertEquals("Apache Server", text(activity, R.id.textView2));
    assertEquals("Not Running", text(activity, R.id.textView1));
    assertTrue(new File(ServerActivity.WORKING_DIRECTORY).isDirectory());
    write("index.html", "<h1>home</h1>");

    start();
    assertEquals("Stop Server", text(activity, R.id.button1));
    assertTrue(get("/").endsWith("\r\n\r\n<h1>home</h1>"));

    activity.findViewById(R.id.button1).performClick();
    service.destroy();
    assertEquals("Not Running", text(activity, R.id.textView1));
    // Binding the port again throws unless stopping the server released it.
    new ServerSocket(ServerActivity.PORT).close();
  }

  @Test
  public void servesHomeFolderFilesWithTheirType() throws IOException {
    write("style.css", "body {}");
    start();
    // Opened and never written to; it stays open across the gets below.
    try (Socket idle = new Socket("localhost", ServerActivity.PORT)) {
      // an idle connection holds up no other
      String css = get("/style.css");
      assertTrue(css.contains("Content-Type: text/css\r\n"));
      assertTrue(css.endsWith("\r\n\r\nbody {}"));
      // The query string is ignored when the path is mapped to a file.
      assertTrue(get("/style.css?v=2").endsWith("\r\n\r\nbody {}"));
    }
  }

  @Test
  public void missingFilesGetTheErrorPageAndItsAssets() throws IOException {
    start();
    String page = get("/nothere.html");
    assertTrue(page.contains("Content-Type: text/html\r\n"));
    assertTrue(page.contains("<img src=\"/404.png\""));
    // Nothing was written to the home folder, yet the error page's image and the icon are still
    // served.
    String png = get("/404.png");
    assertTrue(png.contains("Content-Type: image/png\r\n") && png.contains("\r\n\r\n\u0089PNG"));
    assertTrue(get("/favicon.ico").contains("Content-Type: image/ico\r\n"));
  }

  @Test
  public void pathsOutOfTheHomeFolderGetTheErrorPage() throws IOException {
    // The file lands in the parent of the home folder.
    write("../secret.txt", "secret");
    start();
    // Both the literal and the percent-encoded form of the parent step must be refused.
    for (String path : new String[] {"/../secret.txt", "/%2e%2e/secret.txt"}) {
      String response = get(path);
      assertTrue(path, response.contains("<img src=\"/404.png\""));
      assertFalse(path, response.contains("secret\n") || response.endsWith("secret"));
    }
  }

  @Test
  public void pathWithoutDotGivesTheHomePageAndBroadcastsIt() throws IOException {
    write("index.html", "<h1>home</h1>");
    start();
    // "/hello" has no dot, so the home page comes back and the path is broadcast as the data
    // extra.
    assertTrue(get("/hello").endsWith("<h1>home</h1>"));
    Intent broadcast = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
    assertEquals("android.intent.action.script.listener", broadcast.getAction());
    assertEquals("/hello", broadcast.getStringExtra("data"));
  }

  @Test
  public void notificationShowsTheAddressWhileRunning() {
    NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    start();
    Notification notification = shadowOf(manager).getAllNotifications().get(0);
    assertEquals("Apache Server", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals(text(activity, R.id.textView1), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    // 8888 is the default port while no setting changes it.
    assertTrue(text(activity, R.id.textView1).matches("http://.*:8888"));
    assertEquals(ServerActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    service.destroy();
    // Destroying the service removes its notification.
    assertEquals(0, shadowOf(manager).size());
  }

  @Test
  public void statusTapOpensTheAddressOnlyWhileRunning() {
    activity.findViewById(R.id.textView1).performClick();
    // Before the server starts, tapping the status starts no activity.
    assertNull(shadowOf(activity).getNextStartedActivity());
    start();
    activity.findViewById(R.id.textView1).performClick();
    Intent view = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals(text(activity, R.id.textView1), view.getDataString());
  }

  @Test
  public void installDemoUnpacksTheDemoSiteOnYesOnly() throws Exception {
    File home = new File(ServerActivity.WORKING_DIRECTORY);
    activity.findViewById(R.id.button2).performClick();
    AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Install Demo", shadowOf(ask).getTitle().toString());
    ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    // Idling the main looper runs the work that the dialog button posted.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(0, home.list().length);

    activity.findViewById(R.id.button2).performClick();
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
    // Polls for up to 500 × 10 ms = 5 s, idling the looper each time so that progress updates
    // posted from the unpacking run.
    for (int i = 0; i < 500 && !"Installed successfully...".equals(String.valueOf(shadowOf(progress).getMessage())); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertEquals("Installed successfully...", shadowOf(progress).getMessage().toString());
    // The archive is deleted once its content is unpacked.
    assertFalse(new File(home, "demo_one.zip").exists());

    start();
    assertTrue(get("/").contains("href=\"pages/about.html\""));
    assertTrue(get("/pages/about.html").contains("<h1>About</h1>"));
  }
}
