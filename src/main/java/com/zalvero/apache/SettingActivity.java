/*
 * Settings screen for the server port and home path, loaded from R.xml.settings. Each edit is
 * checked in onPreferenceChange before the framework stores it: returning false rejects the value,
 * and returning true saves it and updates the summary. ServerActivity reads these keys again in
 * onResume.
 */
package com.zalvero.apache;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import apache.libs.util.Pref;

import java.io.File;

public class SettingActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {
  AlertDialog alertDialog;
  AlertDialog.Builder builder;
  EditTextPreference port, path;
  Pref pref;
  Context context = this;
  Toast toast;
  TextView messageText;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ActionBar ab = getActionBar();
    ab.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#157DEC")));
    ab.setHomeButtonEnabled(true);
    ab.setDisplayHomeAsUpEnabled(true);
    pref = new Pref(context);
    
    addPreferencesFromResource(R.xml.settings);

    port = (EditTextPreference) findPreference("port");
    port.setOnPreferenceChangeListener(this);

    path = (EditTextPreference) findPreference("path");
    path.setOnPreferenceChangeListener(this);

    // Summaries show the stored values when the screen opens and are refreshed only when an
    // accepted change arrives.
    port.setSummary("Server port " + port.getText());
    path.setSummary(path.getText());
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public boolean onPreferenceClick(Preference preference) {
    return true;
  }

  @Override
  public boolean onPreferenceChange(Preference preference, Object newValue) {
    String key = preference.getKey();
    String nv = (String) newValue;
    // Empty input is rejected for both keys.
    if (nv.length() > 0) {
      if (key.equals("port")) {
        // The regex allows 1 to 5 digits with no leading zero, and the range check caps the value.
        // "8080" passes, "0080" fails the regex, and "70000" passes the regex but exceeds 65535.
        // Because the regex runs first, parseInt never sees non-digits.
        if (!nv.matches("[1-9][0-9]{0,4}") || Integer.parseInt(nv) > 65535) {
          return false;
        } else {
          port.setSummary("Server port " + nv);
        }
      }
      if (key.equals("path")) {
        File file = new File(nv);
        // The path must already exist as a directory; no directory is created here, so a new path
        // is refused.
        if (file.exists() && file.isDirectory()) {
          path.setSummary(nv);
        } else {
          return false;
        }
      }
    } else {
      return false;
    }
    // Returning true lets the preference store the new value.
    return true;
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.server, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    switch (item.getItemId()) {
    case android.R.id.home:
      // The action bar's up button simply closes this screen.
      finish();
      return true;
    default:
      return super.onOptionsItemSelected(item);
    }
  }
}
