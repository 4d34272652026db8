package quarorex.PET;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startGoesFromSplashThroughPermissionsToOpeningScreen() throws Exception {
        Activity opening = StartApp.launch();
        assertTrue(opening instanceof OpeningScreen);
        assertTrue(PermissionManager.granted(android.Manifest.permission.CAMERA));
    }

    /** The opening screen's grid, width by height, holding cells of the given size. */
    private static AutoGridLayout grid(int width, int height, int cellWidth, int cellHeight) {
        AutoGridLayout grid = new AutoGridLayout(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 2; i++)
            grid.addView(new View(RuntimeEnvironment.getApplication()), new ViewGroup.LayoutParams(cellWidth, cellHeight));
        grid.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, width, height);
        return grid;
    }

    @Test
    public void openingScreenGridKeepsEveryCellInside() {
        AutoGridLayout wide = grid(300, 400, 300, 100);
        assertEquals(0, wide.getChildAt(0).getLeft());
        assertTrue(wide.getChildAt(1).getBottom() <= 400);
        AutoGridLayout tall = grid(300, 399, 200, 200);
        assertTrue(tall.getChildAt(1).getBottom() <= 399);
    }

    @Test
    public void deniedPermissionsShowErrorAndCloseSplash() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Activity permissions = StartApp.startNext();
        permissions.findViewById(R.id.okBtn).performClick();
        StartApp.answerPermissions(permissions, false);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(permissions.getString(R.string.error), shadowOf(dialog).getTitle().toString());
        assertFalse(permissions.isFinishing());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(permissions.isFinishing());
        assertEquals(PermissionManager.PERMISSIONS_DENIED, shadowOf(permissions).getResultCode());

        StartApp.returnResult(splash, permissions);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void openingScreenButtonsOpenTheirScreensAndLinks() {
        Activity opening = Robolectric.setupActivity(OpeningScreen.class);
        assertEquals(View.GONE, opening.findViewById(R.id.recentProjectBtn).getVisibility());

        assertOpens(opening, R.id.existingProjectsBtn, ProjectsListUI.class);
        assertOpens(opening, R.id.newProjectBtn, NewProjectUI.class);
        assertOpens(opening, R.id.settingsBtn, PreferencesUI.class);
        assertLink(opening, R.id.userManualBtn, "http://www.vendor.example/PET_USER_MANUAL");
        assertLink(opening, R.id.tutorialBtn, "https://www.youtube.com/playlist?list=PLAYLIST_ID_PLACEHOLDER");
        assertLink(opening, R.id.rateBtn, "https://play.google.com/store/apps/details?id=APP_ID_PLACEHOLDER");
        assertLink(opening, R.id.supportBtn, "mailto:?to=support@vendor.example&subject=Request for Support");
    }

    private static Intent click(Activity activity, int button) {
        activity.findViewById(button).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    static void assertOpens(Activity activity, int button, Class<?> screen) {
        assertEquals(screen.getName(), click(activity, button).getComponent().getClassName());
    }

    private static void assertLink(Activity activity, int button, String url) {
        Intent intent = click(activity, button);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    @Test
    public void applicationMovesOldProjectsIntoHomeFolder() throws Exception {
        PETApplication app = (PETApplication) RuntimeEnvironment.getApplication();
        File old = new File(app.getFilesDir(), "Pile Testing");
        assertTrue(new File(old, "Bridge").mkdirs());
        assertTrue(new File(old, "Bridge/project.ini").createNewFile());
        assertTrue(new File(old, "Tower").mkdirs());
        String home = PreferencesUI.getHomeFolder();
        assertTrue(new File(home, "Bridge").mkdirs());

        app.onCreate();

        assertTrue(new File(home, "Bridge(1)/project.ini").exists());
        assertTrue(new File(home, "Tower").isDirectory());
        assertFalse(old.exists());
    }
}
