/*
 * Keeps the web server running as a background service and shows an ongoing notification with its
 * address. onCreate records the running instance, builds a RegisterThread with this service as
 * both context and listener, and posts the notification. Every start command starts that thread,
 * and onDestroy cancels the notification, clears the instance and stops the thread. Other screens
 * read the static instance through isRunning() to tell whether the server is up.
 */
package apache.libs;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import apache.libs.util.Utility;

import com.zalvero.apache.R;
import com.zalvero.apache.ServerActivity;

import java.util.List;
import java.util.Random;

import org.apache.http.NameValuePair;

public class HTTPService extends Service implements ServerListener {
  private static final int NOTIFICATION_STARTED_ID = 101;
  private NotificationManager notificationManager = null;
  /**
   * Set in onCreate and cleared in onDestroy, so isRunning() is true exactly between those two
   * callbacks.
   */
  private static HTTPService instance = null;
  private RegisterThread server = null;

  public static boolean isRunning() {
    return instance != null;
  }

  public HTTPService() {
    super();
  }

  @Override
  public void onCreate() {
    super.onCreate();
    instance = this;
    server = new RegisterThread(this, this);
    showNotification();
  }

  @Override
  public void onDestroy() {
    // notificationManager is assigned in showNotification(), which onCreate always calls, so it is
    // non-null here.
    notificationManager.cancel(NOTIFICATION_STARTED_ID);
    instance = null;
    server.stopThread();
    super.onDestroy();
  }

  public int onStartCommand(Intent intent, int flags, int startId) {
    // Every startService call reaches this line, including repeated ones while the service is
    // already running.
    server.startThread();
    // START_STICKY asks the system to recreate the service after killing it, in which case the
    // intent may be null; it is not read here.
    return START_STICKY;
  }

  public boolean onUnbind(Intent intent) {

    return super.onUnbind(intent);
  }

  @Override
  public void onResponse(String response) {

  }

  @Override
  public void onPost(List<NameValuePair> params) {

  }

  @Override
  public IBinder onBind(Intent intent) {
    // Returning null means clients cannot bind; the service is only started and stopped.
    return null;
  }

  @SuppressWarnings("deprecation")
  private void showNotification() {

    Intent intent = new Intent(this, ServerActivity.class);
    Random generator = new Random();
    // A random request code gives each notification its own PendingIntent instead of updating one
    // that matches an earlier one.
    PendingIntent pendingIntent = PendingIntent.getActivity(this, generator.nextInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_launcher)
    .setContentTitle(ServerActivity.SERVER_NAME).setContentText("http://" + Utility.getIPAddress(true) + ":" + ServerActivity.PORT).setContentIntent(pendingIntent).setOngoing(true);

    notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // The same ID is cancelled in onDestroy, which removes this ongoing notification.
    notificationManager.notify(NOTIFICATION_STARTED_ID/* ID of notification */, mBuilder.build());
  }
}
