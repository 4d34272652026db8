/*
 * Application object that stores itself in a static so the static helpers can reach the context,
 * the default preferences and string resources. At start-up it creates Feedback, then moves each
 * project folder from the old private "Pile Testing" folder into the home folder. Its theme
 * follows the light-colours preference. On low memory it disconnects the current data source.
 */
package quarorex.PET;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.Objects;

@SuppressWarnings("WeakerAccess")
public class PETApplication extends Application {

    private static final String TAG = "Quarorex";
    private static PETApplication mInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before Feedback.create and the migration, so code they run can already use
        // getContext().
        PETApplication.mInstance = this;

        Feedback.create(this);
        moveDepercatedPrivateStorateToExternal();
    }

    private void moveDepercatedPrivateStorateToExternal() {
        String olfFolderName = String.format("%1$s/Pile Testing/", getFilesDir());

        File oldFolder = new File(olfFolderName);
        // Migration only runs while the old folder exists; once it is deleted, later launches skip
        // it.
        if(!oldFolder.exists()) return;

        boolean useExternalStorageFolder = true;
        String newFolderName =PreferencesUI.getHomeFolder();

        File[] list = oldFolder.listFiles();
        for (File oldfile : list) {
            File newFolder;
            String projectName = newFolderName + File.separator + oldfile.getName();
            newFolder = new File(projectName);
            // On a name clash, numbered suffixes are tried until one is free. If "A" and "A(1)"
            // exist, the folder becomes "A(2)".
            if(newFolder.exists()){
                int projectAdded = 1;
                do {
                    String candidateName = projectName +"("+ Integer.toString(projectAdded) +")";
                    newFolder = new File(candidateName);
                    projectAdded++;
                } while (newFolder.exists());
            }

            // Once any move fails the flag stays false, but the remaining folders are still moved.
            useExternalStorageFolder &= FileUtils.moveFolder(oldfile, newFolder);
        }
        if(useExternalStorageFolder) {
            // The old folder is deleted only if every move succeeded.
            oldFolder.delete();
        }
    }

    @Override
    public Resources.Theme getTheme()
    {
        // A new theme is built on each call from the current preference, so a change of colours
        // takes effect at the next call.
        Resources.Theme activeTheme = getResources().newTheme();
        int appTheme;
        if(PreferencesUI.getUseLightColors()) {
            appTheme = R.style.AppThemeContrast;
        } else {
            appTheme = R.style.AppThemeColorful;
        }
        activeTheme.applyStyle(appTheme, true);
        return activeTheme;
    }

    public static Context getContext() {
        return mInstance;
    }

    public static SharedPreferences getSharedPrefs() {
        // Returns null until onCreate has stored the instance; getResourceString does the same.
        if(mInstance == null) return null;
        return PreferenceManager.getDefaultSharedPreferences(mInstance);
    }

    public static String getResourceString(int id) { 
        if(mInstance == null) return null;
        return mInstance.getResources().getString(id);
    }

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if(DataSourceFactory.Current() == null) return;
		Objects.requireNonNull(DataSourceFactory.Current()).disconnect();
	}
}
