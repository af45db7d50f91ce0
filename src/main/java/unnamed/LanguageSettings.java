/*
 * Applies the stored language preference to the app's resources and offers a single-choice dialog
 * for changing it. applyLanguage sets the configuration locale from the preference, falling back
 * to the device's default language for an empty or "system" value. The dialog lists every code in
 * LANGUAGE_CODES, saves the chosen code and then calls App.restartApp.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;

import com.welretix.digitalrecorder.App;
import com.welretix.digitalrecorder.R;

import java.util.Locale;

public final class LanguageSettings {
  /**
   * Index 0 must stay "system", because the dialog labels position 0 with the system-default
   * string and maps a click position straight back into this array.
   */
  public static final String[] LANGUAGE_CODES = {"system", "ar", "bn", "de", "en", "es", "fr", "hi", "it", "iw", "ja", "jv", "ko",
      "nl", "pl", "pt", "ru", "sv", "tr", "vi", "zh_CN", "zh_TW"};
  public static void applyLanguage() {
    Resources resources = App.getContext().getResources();
    DisplayMetrics dm = resources.getDisplayMetrics();
    Configuration conf = resources.getConfiguration();
    String lang = Preferences.getLanguage();
    if (lang.equals("") || lang.equals("system")) {
      // Only the language of the default locale is kept and its country is dropped, so en_US
      // becomes plain en.
      conf.locale = new Locale(Locale.getDefault().getLanguage());
    } else {
      conf.locale = toLocale(lang);
    }
    resources.updateConfiguration(conf, dm);
  }
  public static void showLanguageDialog(final Context context) {
    final String[] languageNames = new String[LANGUAGE_CODES.length];
    int currentLocaleId = 0;
    languageNames[0] = context.getString(R.string.system_default);
    // No item is preselected unless the stored language matches one of the codes
    if (!Preferences.getLanguage().equals(LANGUAGE_CODES[0])) { currentLocaleId = -1; }
    for (int i = 1; i < LANGUAGE_CODES.length; i++) {
      if (Preferences.getLanguage().equals(LANGUAGE_CODES[i])) { currentLocaleId = i; }
      // Each name is rendered in its own language, so "de" is shown as Deutsch.
      languageNames[i] = toLocale(LANGUAGE_CODES[i]).getDisplayName(toLocale(LANGUAGE_CODES[i]));
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle(R.string.language);
    builder.setIcon(R.drawable.ic_language_black_24dp);
    builder.setSingleChoiceItems(languageNames, currentLocaleId, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // The click position indexes LANGUAGE_CODES directly, which works because languageNames
        // has the same order.
        Preferences.setLanguage(LANGUAGE_CODES[which]);
        App.restartApp(context);
      }
    });
    builder.create().show();
  }
  // a code such as "zh_CN" names a language and a country
  private static Locale toLocale(String code) {
    String[] parts = code.split("_");
    // A code without an underscore gets an empty country, so "fr" becomes Locale("fr", "").
    return new Locale(parts[0], parts.length > 1 ? parts[1] : "");
  }
}
