/*
 * Preference screen for the app, plus static readers that the rest of the code calls to get
 * settings from PETApplication's shared preferences. Each reader falls back to its default when
 * those preferences are unavailable, and list preferences are stored as strings and parsed to
 * ints. The colors for the dark and light themes are built once and cached in static fields. The
 * Dropbox switch never stores its own value: a click starts login or disconnects, and onResume
 * sets the switch from the actual connection state.
 */
package quarorex.PET;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.SwitchPreference;

import androidx.annotation.ColorInt;

import java.io.File;

public class PreferencesUI extends PreferenceActivity {

   /**
    * Color set passed to drawing code; getColors hands out one of two shared instances, so
    * changing a field changes it for every later caller.
    */
   public static final class UIColors {
      @ColorInt
      int background;
      @ColorInt
      int currentImpactLine;
      @ColorInt
      int HighlightFont;
      @ColorInt
      int avgImpactLine;
      @ColorInt
      int gridLine;
      @ColorInt
      int stackedImpacts;
   }

   private static UIColors defaultColors, LightColors;
   private SwitchPreference m_dropBoxIntegrationSwitch;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      // The theme is applied before super.onCreate and before the preferences are inflated from
      // XML.
      Utils.setTheme(this);
      super.onCreate(savedInstanceState);
      addPreferencesFromResource(R.xml.preferences);
      Preference p = findPreference("version");
      if (p != null) {
         try {
            // The summary is the app's versionName put into the version format string; any failure
            // leaves the summary empty.
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            version = String.format(getResources().getString(R.string.version), version);
            p.setSummary(version);
         } catch (Exception e) {
            p.setSummary("");
         }
      }
      m_dropBoxIntegrationSwitch = (SwitchPreference) findPreference("integrateWithDropbox");
      m_dropBoxIntegrationSwitch.setOnPreferenceChangeListener((preference, newValue) -> {
         SwitchPreference sp = (SwitchPreference) preference;
         // isChecked still holds the state from before the click, so an unchecked switch means not
         // connected and the login screen starts.
         if (!sp.isChecked()) {
            //if disconnected start DropBox login
            startActivity(new Intent(PreferencesUI.this, DropBoxLoginActivity.class));
         } else {
            //if connected change to disconnected
            DropBoxLoginActivity.disconnect();
         }
         // Returning false rejects the change, so the switch state is not saved here; onResume
         // sets it from isConnected once login or disconnect has finished.
         return false;
      });
   }

   @Override
   public void onResume() {
      super.onResume();
      m_dropBoxIntegrationSwitch.setChecked(DropBoxLoginActivity.isConnected());
   }

   private static boolean getCheckBox(String key, boolean Default) {
      SharedPreferences prefs = PETApplication.getSharedPrefs();
      // Without shared preferences every boolean setting reads as its default.
      if (prefs == null) return Default;
      return prefs.getBoolean(key, Default);
   }


   public static boolean getUseSounds() {
      return getCheckBox("UseSoundEffects", true);
   }

   public static boolean getUseSmartTrigger() {
      return getCheckBox("UseSmartTrigger", true);
   }


   private static int getListValue(String key, int Default) {
      SharedPreferences prefs = PETApplication.getSharedPrefs();
      if (prefs == null) return Default;
      // List preferences keep their values as strings, so the default is passed as text and the
      // result is parsed; a stored non-numeric value gives Default, e.g. "abc" under AutoSort
      // gives 10.
      final String def = Integer.toString(Default);
      String result = prefs.getString(key, def);
      try {
         return Integer.parseInt(result);
      } catch (NumberFormatException e) {
         return Default;
      }
   }

   //0 means auto sort is off
   public static int getAutoSort() {
      return getListValue("AutoSort", 10);
   }

   //true means auto sort is on
   public static boolean getUseAutoSort() {
      return getAutoSort() != 0;
   }

   public static UnitsHelper.UnitsSystem getUnits() {
      // A stored 0 means metric; any other number means English.
      return getListValue("Units", 0) == 0 ? UnitsHelper.UnitsSystem.Metric : UnitsHelper.UnitsSystem.English;
   }

   public static boolean isMetric() {
      return getUnits() == UnitsHelper.UnitsSystem.Metric;
   }


   public static boolean isDown() {
      // Only a stored 0 returns true; any other number returns false.
      return getListValue("UpDown", 0) == 0;
   }

   private static final String RECENT_PROJECT_FOLDER = "recentProjectFolder";

   /**
    * Hands out a counter and stores the next value: with 5 stored it returns 5 and stores 6, and
    * with nothing stored it returns 1 and stores 2. If the key holds another type, counting
    * restarts at 1. commit writes to storage before returning.
    */
   public static int getNextPileIndex() {
      SharedPreferences prefs = PETApplication.getSharedPrefs();
      if (prefs == null) return 1;
      int result = 1;
      try {
         result = prefs.getInt("NextPileIndex_int", 1);
      } catch (java.lang.ClassCastException ignore) {
      }
      SharedPreferences.Editor er = prefs.edit();
      er.putInt("NextPileIndex_int", result + 1);
      er.commit();
      return result;
   }

   //folder of the most recently used project
   public static String getRecentProjectFolder() {
      SharedPreferences prefs = PETApplication.getSharedPrefs();
      if (prefs == null) return null;
      return prefs.getString(RECENT_PROJECT_FOLDER, null);
   }

   public static void setRecentProjectFolder(String folder) {
      SharedPreferences prefs = PETApplication.getSharedPrefs();
      if (prefs == null) return;
      SharedPreferences.Editor er = prefs.edit();
      er.putString(RECENT_PROJECT_FOLDER, folder);
      er.commit();
   }

   public static String getHomeFolder() {
      // App-specific folder on external storage; it is created when missing before its path is
      // returned.
      File file = PETApplication.getContext().getExternalFilesDir(null);
      if (!file.exists()) {
         file.mkdirs();
      }
      return file.getPath();
   }

   private static UIColors getDefaultColors() {
      // Built on the first call, then the same object is returned on every later call.
      if (defaultColors == null) {
         defaultColors = new UIColors();
         defaultColors.background = 0xFF000000;
         defaultColors.gridLine = 0xFF888888;
         defaultColors.HighlightFont = 0xFF00FFFF;
         defaultColors.avgImpactLine = 0xFFFFFFFF;
         defaultColors.currentImpactLine = 0xFF0000FF;
         defaultColors.stackedImpacts = 0xFFCCCCCC;
      }
      return defaultColors;
   }

   private static UIColors getLightColors() {
      if (LightColors == null) {
         LightColors = new UIColors();
         LightColors.background = 0xFFFFFFFF;
         LightColors.gridLine = 0xFF888888;
         LightColors.HighlightFont = 0xFF0000FF;
         LightColors.avgImpactLine = 0xFF000000;
         LightColors.currentImpactLine = 0xFF0000FF;
         LightColors.stackedImpacts = 0xFF444444;
      }
      return LightColors;
   }

   public static UIColors getColors() {
      // The LightTheme checkbox picks the light set; otherwise, or without preferences, the
      // default set is used.
      if (getCheckBox("LightTheme", false)) return getLightColors();
      return getDefaultColors();
   }

   public static boolean getUseLightColors() {
      return getCheckBox("LightTheme", false);
   }

}
