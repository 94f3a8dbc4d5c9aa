/*
 * Runs the server for real inside Robolectric. main hands this class to JUnitCore so that its
 * runner sets up the Android environment. The single test starts the server as a user would, keeps
 * it serving for a set time and then stops it, and the exit status reports whether that run
 * failed.
 */
package com.zalvero.apache;

import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import apache.libs.HTTPService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * The start: runs the app in its host, Robolectric, as the launcher would. Not a test: its name is outside
 * Surefire's patterns. Run by `mvn -q test-compile exec:exec -Dseconds=N`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartServer {
  public static void main(String[] args) {
    Result result = new JUnitCore().run(StartServer.class);
    for (Failure failure : result.getFailures()) {
      System.err.println(failure.getTrace());
    }
    // 0 only when the test passed, so scripts can check the exit code.
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void run() throws InterruptedException {
    ServerActivity activity = Robolectric.buildActivity(ServerActivity.class).setup().get();
    activity.findViewById(R.id.button1).performClick();
    // the host's part: Robolectric records the started service and creates none
    ServiceController<HTTPService> service = Robolectric.buildService(HTTPService.class, shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
    // Defaults to 60; -Dseconds=5 sleeps 5 × 1000L = 5000 ms, and the long factor keeps large
    // values from overflowing int.
    int seconds = Integer.parseInt(System.getProperty("seconds", "60"));
    System.out.println("Status: " + ((TextView) activity.findViewById(R.id.textView1)).getText());
    System.out.println("Home folder: " + ServerActivity.WORKING_DIRECTORY);
    System.out.println("Serving http://localhost:" + ServerActivity.PORT + "/ for " + seconds + " seconds");
    Thread.sleep(seconds * 1000L);
    // Stopping mirrors starting: the button click, then destroying the service by hand.
    activity.findViewById(R.id.button1).performClick();
    service.destroy();
    System.out.println("Status: " + ((TextView) activity.findViewById(R.id.textView1)).getText());
  }
}
