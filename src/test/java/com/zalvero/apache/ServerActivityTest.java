package com.zalvero.apache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import apache.libs.HTTPService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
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
import org.robolectric.android.controller.ServiceController;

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
    if (HTTPService.isRunning()) {
      service.destroy();
    }
  }

  /** Presses Start Server and does the host's part for the started service. */
  void start() {
    activity.findViewById(R.id.button1).performClick();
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
      socket.getOutputStream().write(("GET " + path + " HTTP/1.0\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
      InputStream in = socket.getInputStream();
      ByteArrayOutputStream response = new ByteArrayOutputStream();
      in.transferTo(response);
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
    new ServerSocket(ServerActivity.PORT).close();
  }
}
