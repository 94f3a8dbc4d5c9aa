/*
 * Opens SettingActivity through the intent that the main screen's Settings menu item starts. It
 * edits the port and home-folder preferences through their dialogs, then checks both what the
 * settings screen keeps and what ServerActivity shows and serves after it resumes. Invalid and
 * empty entries must leave the earlier values in place.
 */
package com.zalvero.apache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.view.MenuItem;

import apache.libs.HTTPService;

import java.io.File;
import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
  ActivityController<ServerActivity> main;
  SettingActivity settings;

  @Before
  public void openSettingsFromTheMenu() {
    main = Robolectric.buildActivity(ServerActivity.class).setup();
    RoboMenu menu = new RoboMenu(main.get());
    main.get().onCreateOptionsMenu(menu);
    MenuItem item = menu.findItem(R.id.action_settings);
    assertEquals("Settings", item.getTitle().toString());
    main.get().onOptionsItemSelected(item);
    Intent intent = shadowOf(main.get()).getNextStartedActivity();
    settings = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
  }

  @After
  public void restorePort() {
    // PORT is a static field shared by every test in the JVM; 9090 from one test would otherwise
    // move the port for the others.
    ServerActivity.PORT = 8888;
  }

  /** Taps the preference at the position in the list, types the text into its dialog and presses OK. */
  void enter(int position, EditTextPreference preference, String text) {
    // Position 0 is the port preference and 1 the home folder; the click opens its dialog, whose
    // EditText takes the text before OK is pressed.
    settings.getListView().performItemClick(null, position, 0);
    preference.getEditText().setText(text);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Closes Settings with the up button and returns to the main screen. */
  void backToMain() {
    shadowOf(settings).clickMenuItem(android.R.id.home);
    assertTrue(settings.isFinishing());
    // The main activity goes through pause and resume, as on return from Settings, before its
    // screen is checked.
    main.pause().resume();
  }

  @Test
  public void newPortAndFolderTakeEffectOnTheMainScreen() throws IOException {
    assertEquals("Server port 8888", settings.port.getSummary());
    // The summary lacks the trailing slash that WORKING_DIRECTORY carries.
    assertEquals(ServerActivity.WORKING_DIRECTORY, settings.path.getSummary() + "/");
    File folder = new File(Environment.getExternalStorageDirectory(), "site");
    folder.mkdirs();
    enter(0, settings.port, "9090");
    enter(1, settings.path, folder.getPath());
    assertEquals("Server port 9090", settings.port.getSummary());
    assertEquals(folder.getPath(), settings.path.getSummary());

    backToMain();
    assertEquals("Home at " + folder + "/", ServerActivityTest.text(main.get(), R.id.textView3));
    // The file goes into the new folder, since WORKING_DIRECTORY now names it.
    ServerActivityTest.write("index.html", "<h1>site</h1>");
    main.get().findViewById(R.id.button1).performClick();
    // The host's part for the started service, as in ServerActivityTest.start.
    ServiceController<HTTPService> service = Robolectric.buildService(HTTPService.class, shadowOf(main.get()).getNextStartedService()).create().startCommand(0, 1);
    try {
      assertEquals(9090, ServerActivity.PORT);
      assertTrue(ServerActivityTest.get("/").endsWith("<h1>site</h1>"));
    } finally {
      service.destroy();
    }
  }

  @Test
  public void portNeedsAPortNumberPathAnExistingFolderAndNeitherMayBeEmpty() throws IOException {
    String home = settings.path.getText();
    enter(0, settings.port, "abcd");
    // Neither letters nor a number above 65535, the highest TCP port, are accepted.
    enter(0, settings.port, "70000");
    assertEquals("8888", settings.port.getText());
    assertEquals("Server port 8888", settings.port.getSummary());
    File file = new File(home, "index.html");
    file.createNewFile();
    // A missing folder and then a plain file are both refused as home.
    enter(1, settings.path, home + "missing");
    enter(1, settings.path, file.getPath());
    assertEquals(home, settings.path.getText());
    assertEquals(home, settings.path.getSummary());

    // Empty text is refused for both, keeping 8888 and the old folder.
    enter(0, settings.port, "");
    enter(1, settings.path, "");
    assertEquals("8888", settings.port.getText());
    assertEquals(home, settings.path.getText());
    backToMain();
    assertEquals(8888, ServerActivity.PORT);
    assertEquals("Home at " + Environment.getExternalStorageDirectory() + "/Android WebServer//", ServerActivityTest.text(main.get(), R.id.textView3));
    // The up button on the main screen finishes it.
    shadowOf(main.get()).clickMenuItem(android.R.id.home);
    assertTrue(main.get().isFinishing());
  }
}
