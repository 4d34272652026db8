/*
 * Drives the Dropbox integration through Robolectric activities. In the first test, tapping the
 * settings switch starts a login screen, which starts the Dropbox AuthActivity; the token granted
 * there comes back through the login screen and checks the switch, and a second tap signs out. In
 * the second test, a token is stored directly and a DropboxServer is started on a cache folder.
 * The test then checks that saving a pile, its project.ini and its photo leaves byte-identical
 * copies under the project's folder name there. Each test first resets the app's static fields and
 * the SDK's static auth result, so no sign-in carries over between tests.
 */
package quarorex.PET;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.preference.SwitchPreference;

import com.dropbox.core.android.AuthActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
@SuppressWarnings("deprecation")
public class DropboxTest {
    @Before
    public void setUp() throws Exception {
        AppProcess.fresh();
        // AuthActivity.result is a static field of the Dropbox SDK, so a result left by an earlier
        // test would otherwise be seen by this test's sign-in.
        AuthActivity.result = null;
    }

    /**
     * Pops the oldest activity start the app has queued and builds a controller for the class
     * named in that intent, passing the intent along so its extras reach the activity. If nothing
     * was started, the intent is null and this throws.
     */
    private static ActivityController<? extends Activity> next() throws Exception {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    @Test
    public void dropboxSwitchSignsInAndOut() throws Exception {
        // The switch starts unchecked because fresh shared preferences hold no token.
        ActivityController<PreferencesUI> settings = Robolectric.buildActivity(PreferencesUI.class).setup();
        SwitchPreference dropbox = (SwitchPreference) settings.get().findPreference("integrateWithDropbox");
        assertFalse(dropbox.isChecked());
        // Tapping the unchecked switch begins sign-in by starting the login screen.
        User.tapPreference(settings.get(), "integrateWithDropbox");

        ActivityController<? extends Activity> login = next().setup();
        // The login screen must stay open while Dropbox is asked, or there would be nothing to
        // resume with the token.
        assertFalse(login.get().isFinishing());
        ActivityController<? extends Activity> auth = next().setup();
        assertTrue(auth.get() instanceof AuthActivity);
        // Both screens under AuthActivity are paused and stopped before the grant. The restart and
        // resume calls below then replay the return to each screen, the innermost first.
        settings.pause().stop();
        login.pause().stop();
        DropboxSignIn.allow(auth, "token-1");
        // After granting, AuthActivity finishes itself.
        assertTrue(auth.get().isFinishing());
        // Resuming the login screen is what makes it finish and publish the token through
        // getToken.
        login.restart().resume();
        assertTrue(login.get().isFinishing());
        assertEquals("token-1", DropBoxLoginActivity.getToken());
        // The switch shows the stored token only after the settings screen resumes.
        settings.restart().resume();
        assertTrue(dropbox.isChecked());

        // A second tap on the now-checked switch signs out: the token is cleared and isConnected
        // turns false.
        User.tapPreference(settings.get(), "integrateWithDropbox");
        assertNull(DropBoxLoginActivity.getToken());
        assertFalse(DropBoxLoginActivity.isConnected());
    }

    @Test
    public void savedPilePhotoAndProjectIniAreUploaded() throws Exception {
        File cloud = new File(RuntimeEnvironment.getApplication().getCacheDir(), "cloud");
        DropboxServer server = DropboxServer.start(cloud);
        // AsyncTask work then runs inline on the calling thread, so each upload is done before the
        // assertions that read the cloud folder.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The token is written straight under ACCESS_TOKEN, skipping the sign-in flow. commit
        // writes synchronously, so the value is there before ProjectUI starts.
        PETApplication.getSharedPrefs().edit().putString(DropBoxLoginActivity.ACCESS_TOKEN, "token-2").commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The camera permission and the fake camera app are needed for the photo step further
        // down.
        CameraApp.install();

        // The folder name must be set before ProjectUI starts, since the local and cloud paths
        // below are both built from "Site".
        ProjectUI.setProjectFolderName("Site");
        ProjectUI project = Robolectric.setupActivity(ProjectUI.class);
        File site = project.getExternalFilesDir(null).toPath().resolve("Site").toFile();
        User.addPile(project, "U1");
        File saved = PileUI.getPile().getFile();
        // The uploaded pile keeps the local file name under the project's folder in the cloud; for
        // example, Site/A_U1_5.pp would mirror the local A_U1_5.pp.
        assertArrayEquals(Files.readAllBytes(saved.toPath()), Files.readAllBytes(new File(cloud, "Site/" + saved.getName()).toPath()));
        assertArrayEquals(Files.readAllBytes(new File(site, "project.ini").toPath()),
                Files.readAllBytes(new File(cloud, "Site/project.ini").toPath()));

        // The saved pile is reopened from row 0, a 640x480 photo is captured and accepted, and the
        // pile screen's result is handed back to the project screen, which triggers the next
        // upload.
        User.tapRow(project.findViewById(R.id.pilesList), 0);
        Activity pile = StartApp.startNext();
        User.click(pile, R.id.camera_btn);
        Activity photo = StartApp.startNext();
        CameraApp.answer(photo, 640, 480, true);
        photo.finish();
        User.click(pile, R.id.save_btn);
        StartApp.returnResult(project, pile);
        File image = PileUI.getPile().getImageFile();
        assertArrayEquals(Files.readAllBytes(image.toPath()), Files.readAllBytes(new File(cloud, "Site/" + image.getName()).toPath()));
        // allMatch is also true when no request was recorded at all; the byte comparisons above
        // are what prove the uploads happened.
        assertTrue(server.authorizations.stream().allMatch("Bearer token-2"::equals));
        server.stop();
    }
}
