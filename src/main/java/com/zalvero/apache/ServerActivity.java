/*
 * Main screen for starting and stopping HTTPService, opening its address in a browser and
 * installing a demo site. The public static fields are shared configuration that the service and
 * the request handler read directly. onResume reloads them from Pref and calls setup() to settle
 * the working directory, so they are current before any click can start the service. The demo
 * install runs in an AsyncTask that copies a bundled zip into the working directory, extracts it
 * there and deletes the copy.
 */
package com.zalvero.apache;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import apache.libs.HTTPService;
import apache.libs.util.Constants;
import apache.libs.util.Pref;
import apache.libs.util.Utility;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ServerActivity extends Activity implements View.OnClickListener {
  Button control, demo;
  Intent intent;
  TextView head, content, status;
  /**
   * Static and mutable: ResponseHandler concatenates WORKING_DIRECTORY with request paths, so it
   * must end with "/".
   */
  public static int PORT = 8888;
  public static String SERVER_NAME = "Apache Server";
  public static String WORKING_DIRECTORY = "/sdcard/";
  public static String HOME_INDEX = "index.html";

  Pref pref;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_server);
    pref = new Pref(this);

    ActionBar ab = getActionBar();
    ab.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#157DEC")));
    ab.setHomeButtonEnabled(true);
    ab.setDisplayHomeAsUpEnabled(true);

    head = findViewById(R.id.textView2);
    content = findViewById(R.id.textView3);
    content.setText("service status deactive");
    status = findViewById(R.id.textView1);
    status.setOnClickListener(this);
    control = findViewById(R.id.button1);
    demo = findViewById(R.id.button2);
    control.setOnClickListener(this);
    demo.setOnClickListener(this);
    // The service can outlive this activity, so the buttons and labels are restored from its
    // static running flag.
    if (HTTPService.isRunning()) {
      control.setText("Stop Server");
      status.setText("http://" + Utility.getIPAddress(true) + ":" + PORT);
      content.setText("service status active");
    }
  }

  public void setup() {
    WORKING_DIRECTORY = Environment.getExternalStorageDirectory() + "/Android WebServer/";
    // On first run, "frun" defaults to true, so the default path is saved as the editable "path"
    // setting once and the flag is then cleared.
    if (pref.getBoolean("frun", true)) {
      pref.putEditable("path", WORKING_DIRECTORY);
      pref.put("frun", false);
    }
    // A slash is always appended. For the default value this gives a doubled slash, which
    // java.io.File collapses.
    WORKING_DIRECTORY = pref.getEditableString("path", WORKING_DIRECTORY) + "/";

    File file = new File(WORKING_DIRECTORY);
    if (!file.exists()) {
      // mkdirs also creates any missing parent directories.
      file.mkdirs();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.server, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    case android.R.id.home:
      finish();
      break;
    // action with ID action_settings was selected
    case R.id.action_settings:
      startActivity(new Intent(this, SettingActivity.class));
      break;
    default:
      return super.onOptionsItemSelected(item);
    }

    return true;
  }

  @Override
  protected void onResume() {
    super.onResume();
    SERVER_NAME = pref.getString(Constants.SERVER_NAME, SERVER_NAME);
    // Parses the stored text. SettingActivity only accepts digits in the range 1 to 65535, so
    // parsing a value saved there succeeds.
    PORT = Integer.parseInt(pref.getEditableString("port", Integer.toString(PORT)));
    head.setText(SERVER_NAME);
    // Run on every resume, so a path changed in SettingActivity takes effect on return, before the
    // next server start.
    setup();
    content.setText("Home at " + WORKING_DIRECTORY);
  }

  @Override
  public void onClick(View v) {
    if (v == control) {
      intent = new Intent(this, HTTPService.class);
      if (HTTPService.isRunning()) {
        // Stopping triggers the service's onDestroy, which clears the flag that isRunning() reads.
        stopService(intent);
        control.setText("Start Server");
        status.setText("Not Running");
        head.setText(SERVER_NAME);
      } else {
        startService(intent);
        control.setText("Stop Server");
        status.setText("http://" + Utility.getIPAddress(true) + ":" + PORT);
        head.setText(SERVER_NAME);
      }
    }
    if (v == status) {
      if (HTTPService.isRunning()) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The label holds the server URL only while running, so it is opened only in that case.
        intent.setData(Uri.parse(status.getText().toString()));
        startActivity(intent);
      }
    }
    if (v == demo) {
      installDemo();
    }
  }

  private void installDemo() {
    new AlertDialog.Builder(this).setTitle("Install Demo").setMessage("Are you sure you want to install demo site, all files will be overwrite inside home directory ?")
        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // The install overwrites files in the home directory, so it runs only after
            // confirmation.
            new LongOperation().execute();
          }
        }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
          }
        }).setIcon(R.drawable.ins).show();
  }

  /**
   * Outer activity reference used by the AsyncTask for the dialog and assets.
   */
  Context context = this;

  private class LongOperation extends AsyncTask<String, String, String> {
    ProgressDialog pd;
    String fileName = "demo_one.zip";

    @Override
    protected void onPostExecute(String result) { // This is executed in the
                                                  // context of the main GUI
                                                  // thread
      pd.setMessage(result == null ? "Installed successfully..." : result);
      // Keeps the final message visible for 500 ms before the dialog is dismissed.
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          pd.cancel();
        }
      }, 500);
    }

    @Override
    protected void onPreExecute() { // This is executed in the context of the
                                    // main GUI thread
      pd = ProgressDialog.show(context, "", "Initializing...", false);
    }

    @Override
    protected String doInBackground(String... params) { // Some long-running
                                                        // task
      // copy raw file to sdcard
      InputStream inputStream = null;
      String result = null;
      try {
        inputStream = context.getAssets().open(fileName);
        // The asset is first copied into the working directory, because the extraction below reads
        // it back from disk.
        File file = new File(WORKING_DIRECTORY, "/" + fileName);
        OutputStream outputStream = new FileOutputStream(file);
        try {
          byte[] buffer = new byte[1024];
          int length;
          publishProgress("Copying...");
          while ((length = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, length);
            outputStream.flush();
          }
          // unzip
          try {
            InputStream is;
            ZipInputStream zis;
            {
              String filename;
              is = new FileInputStream(WORKING_DIRECTORY + "/" + fileName);
              zis = new ZipInputStream(new BufferedInputStream(is));
              ZipEntry ze;
              buffer = new byte[1024];
              int count;
              publishProgress("Installing...");
              try {
                while ((ze = zis.getNextEntry()) != null) {
                  filename = ze.getName();
                  // Need to create directories if not exists, or
                  // it will generate an Exception...
                  if (ze.isDirectory()) {
                    File fmd = new File(WORKING_DIRECTORY + "/" + filename);
                    fmd.mkdirs();
                    continue;
                  }
                  // Same extraction as ZipUtil.unpack, but into WORKING_DIRECTORY, with progress
                  // shown in the dialog.
                  FileOutputStream fout = new FileOutputStream(WORKING_DIRECTORY + "/" + filename);
                  try {
                    while ((count = zis.read(buffer)) != -1) {
                      fout.write(buffer, 0, count);
                    }
                  } finally {
                    fout.close();
                  }
                  zis.closeEntry();
                }
              } finally {
                zis.close();
              }
            }
          } catch (IOException ee) {
            ee.printStackTrace();
            // An extraction failure is caught here, so the copied zip is still deleted below.
            result = "Install failed...";
          }
          // Removes the temporary zip whether or not extraction succeeded.
          file.delete();
        } finally {
          try {
            outputStream.close();
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      } catch (IOException e) {
        e.printStackTrace();
        // Reached when the asset or the output file cannot be opened or copied.
        result = "Install failed...";
      } finally {
        try {
          inputStream.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
      return result;
    }

    @Override
    protected void onProgressUpdate(String... values) {
      // Shows the "Copying..." and "Installing..." stages published from the background thread.
      pd.setMessage(values[0]);
    }
  }
}
