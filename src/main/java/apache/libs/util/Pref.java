/*
 * Wraps the app's default SharedPreferences, reading booleans and strings and writing them with
 * commit, which stores the value before returning so that a read right after sees it.
 */
package apache.libs.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/** The app's settings, kept where SettingActivity's preferences keep theirs. */
public class Pref
{
    private SharedPreferences preferences;

    public Pref( Context context )
    {
        preferences = PreferenceManager.getDefaultSharedPreferences( context );
    }

    public boolean getBoolean( String key, boolean defValue )
    {
        return preferences.getBoolean( key, defValue );
    }

    public void put( String key, boolean value )
    {
        // Each call opens and commits its own editor, one key per write.
        preferences.edit().putBoolean( key, value ).commit();
    }

    public String getString( String key, String defValue )
    {
        return preferences.getString( key, defValue );
    }

    /** Stores the text of an EditTextPreference. */
    public void putEditable( String key, String value )
    {
        preferences.edit().putString( key, value ).commit();
    }

    /** The text of an EditTextPreference, or defValue where it is missing. */
    public String getEditableString( String key, String defValue )
    {
        // Reads the same stored string as getString; the two differ only in name.
        return preferences.getString( key, defValue );
    }
}
