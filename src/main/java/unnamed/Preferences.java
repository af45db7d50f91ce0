/*
 * Static accessors over one SharedPreferences store, which must be set with setPreferences before
 * any getter or setter runs. Keys come from string resources through App.getContext(); defaults
 * come from literals, resources or App helpers. Writes use commit, so each setter writes
 * synchronously. Several numeric settings are stored as strings and parsed when read. getSavePath
 * works out the recording folder from the storage type and makes it end with a slash.
 */
package unnamed;

import android.content.SharedPreferences;
import android.os.Environment;

import com.welretix.digitalrecorder.App;
import com.welretix.digitalrecorder.R;

public final class Preferences {
  public static SharedPreferences prefs;
  private static String prefsName = "DsPrefs";

  public static void setPreferences(SharedPreferences p) { prefs = p; }

  private static void putString(String key, String value) {
    // commit writes synchronously and returns only after the write has finished.
    SharedPreferences.Editor e = prefs.edit();
    e.putString(key, value);
    e.commit();
  }
  public static String getSavePath() {
    String path;
    // Storage type 2 reads a stored path that defaults to the external folder; 1 always uses the
    // external folder; 0 and -1 use the app's internal files directory.
    switch(getStorageType()) {
      case 2:
        path = prefs.getString(App.getContext().getString(R.string.PREF_PATH), getExternalPath());
        break;
      case 1:
        path = getExternalPath(); break;
      case 0:
      case -1:
        path = App.getContext().getFilesDir().getAbsolutePath(); break;
      default:
        path = null; break;
    }
    App.isDebuggable();
    // Adds a trailing slash and saves the result under the path key whatever branch produced it,
    // so "/data/files" is stored as "/data/files/".
    if (!path.endsWith("/")) {
      path += "/";
      putString(App.getContext().getString(R.string.PREF_PATH), path);
      App.isDebuggable();
    }
    return path;
  }
  public static void setSavePath(String br) { putString(App.getContext().getString(R.string.PREF_PATH), br); }
  public static int getRecordLimit() {
    int lim = 25;
    try {
      // Falls back to 25 if getInt throws, for example when the stored value is not an int.
      lim = prefs.getInt(App.getContext().getString(R.string.PREF_LIMIT), 25);
    } catch (Exception e) { e.printStackTrace(); }
    return lim;
  }
  public static void setRecordLimit(int n) {
    String key = App.getContext().getString(R.string.PREF_LIMIT);
    SharedPreferences.Editor e = prefs.edit();
    e.putInt(key, n);
    e.commit();
  }
  /**
   * Returns "0" when no drive path has been saved.
   */
  public static String getDrivePath() { return prefs.getString(App.getContext().getString(R.string.PREF_DRIVE_PATH), "0"); }
  public static void setDrivePath(String br) { putString(App.getContext().getString(R.string.PREF_DRIVE_PATH), br); }
  public static String getDriveName() { return prefs.getString(App.getContext().getString(R.string.PREF_DRIVE_NAME), ""); }
  public static void setDriveName(String br) { putString(App.getContext().getString(R.string.PREF_DRIVE_NAME), br); }
  public static String getStereo() { return prefs.getString(App.getContext().getString(R.string.PREF_STEREO), App.getContext().getString(R.string.PREF_STEREO_INI)); }
  public static int getSampleRate() {
    // The default comes from App.findSupportedSampleRate(); a stored value that is not numeric
    // makes parseInt throw NumberFormatException.
    return Integer.parseInt(prefs.getString(App.getContext().getString(R.string.PREF_SAMPLE_RATE), String.valueOf(App.findSupportedSampleRate())));
  }
  public static int getBitrate() {
    return Integer.parseInt(prefs.getString(App.getContext().getString(R.string.PREF_BITRATE), App.getContext().getString(R.string.PREF_BITRATE_INI)));
  }
  public static boolean isExternalStorage() { return prefs.getBoolean(App.getContext().getString(R.string.PREF_EXTERNAL), false); }
  public static boolean isTimeEnabled() { return prefs.getBoolean(App.getContext().getString(R.string.PREF_TIME), false); }
  public static boolean isGoogleDriveEnabled() { return prefs.getBoolean(App.getContext().getString(R.string.PREF_GOOGLE_DRIVE), false); }
  public static boolean isDropboxLinked() { return prefs.getBoolean(App.getContext().getString(R.string.PREF_DROPBOX_LINK), false); }
  public static String getPattern() { return prefs.getString(App.getContext().getString(R.string.PREF_PATTERN), App.getContext().getString(R.string.PREF_PATTERN_INI)); }
  public static void setPattern(String n) { putString(App.getContext().getString(R.string.PREF_PATTERN), n); }
  public static boolean isFirstRun() { return prefs.getBoolean(App.getContext().getString(R.string.PREF_FIRST), true); }
  public static void clearFirstRun() {
    String key = App.getContext().getString(R.string.PREF_FIRST);
    SharedPreferences.Editor e = prefs.edit();
    boolean val = false;
    e.putBoolean(key, val);
    e.commit();
  }
  public static String getLanguage() { return prefs.getString(App.getContext().getString(R.string.PREF_LANGUAGE), ""); }
  public static void setLanguage(String l) { putString(App.getContext().getString(R.string.PREF_LANGUAGE), l); }
  public static boolean isAmplitudeEnabled() { return prefs.getBoolean(App.getContext().getString(R.string.PREF_AMPLITUDE), true); }
  public static boolean isKeepScreenOn() { return prefs.getBoolean(App.getContext().getString(R.string.PREF_KEEP_SCREEN_ON), true); }

  /**
   * Returns null when no token has been saved.
   */
  public static String getDropboxToken() { return prefs.getString(App.getContext().getString(R.string.PREF_DROPBOX_TOKEN), null); }
  public static void setDropboxToken(String token) { putString(App.getContext().getString(R.string.PREF_DROPBOX_TOKEN), token); }

  public static int getFormat() {
    return Integer.valueOf(prefs.getString(App.getContext().getString(R.string.PREF_FORMAT), "1"));
  }
  public static int getEncoder() {
    return Integer.valueOf(prefs.getString(App.getContext().getString(R.string.PREF_ENCODER), "1"));
  }
  public static int getStorageType() {
    // Defaults to 1, the external folder, when unset; resetStorageType writes 0, which getSavePath
    // maps to internal storage.
    return Integer.valueOf(prefs.getString(App.getContext().getString(R.string.PREF_STORAGE), "1"));
  }
  public static void resetStorageType() { putString(App.getContext().getString(R.string.PREF_STORAGE), "0"); }

  public static String getExternalPath() {
    // Already ends with a slash, so getSavePath appends nothing for this path.
    return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Digital Recorder/";
  }
}
