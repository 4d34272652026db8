/*
 * Checks the camera path from a saved pile. Setup saves pile P1 in the Site folder, opens it from
 * the project list, presses the camera button and lands in TakePhotoActivity. From there,
 * CameraApp answers capture requests with a picture of a chosen size, or with a cancellation. The
 * tests check that the stored JPEG is named after the pile file, is downsized, is replaced in
 * place, follows a rename of the pile, is deleted by clear, and is not written when capture is
 * cancelled.
 */
package quarorex.PET;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class PhotoTest {
    /**
     * This is the same folder ProjectUI opens in setup, because the project folder name is set to
     * "Site" and both sit under the home folder.
     */
    private final File site = new File(PreferencesUI.getHomeFolder(), "Site");
    private PileUI screen;
    private TakePhotoActivity photo;

    @Before
    public void openSavedPileAndCamera() throws Exception {
        AppProcess.fresh();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        CameraApp.install();
        User.savedPile(site, "P1", Globals.DefaultSubSite);
        new File(site, "project.ini").createNewFile();
        ProjectUI.setProjectFolderName("Site");
        ProjectUI project = Robolectric.setupActivity(ProjectUI.class);
        User.tapRow(project.findViewById(R.id.pilesList), 0);
        screen = (PileUI) StartApp.startNext();
        // A saved pile shows the camera button, so the click below reaches the camera screen.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.camera_btn).getVisibility());
        User.click(screen, R.id.camera_btn);
        photo = (TakePhotoActivity) StartApp.startNext();
    }

    /**
     * Derives the photo's path from the pile's current file name: A_P1_123.pp gives A_P1_123.jpg.
     * It is recomputed on every call, so after a rename it follows the new name.
     */
    private File jpeg() {
        return new File(site, PileUI.getPile().getFileName().replace(".pp", ".jpg"));
    }

    /**
     * With inJustDecodeBounds set, decodeFile reads only the image header into outWidth and
     * outHeight, and returns no bitmap.
     */
    private static BitmapFactory.Options size(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        return options;
    }

    /**
     * Advances the main looper clock by one second so the work posted after a capture runs before
     * the checks.
     */
    private void shown() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void photoIsTakenDownsizedStoredRenamedAndReplaced() throws Exception {
        // A 2000x1500 capture is stored at 1024x768. The width comes down to 1024 and the height
        // follows the 4:3 ratio: 1500 × 1024 / 2000 = 768.
        CameraApp.answer(photo, 2000, 1500, true);
        shown();
        File stored = jpeg();
        // The file name is passed as the failure message so a mismatch shows what was actually
        // stored.
        assertTrue(stored.getName(), stored.getName().matches("A_P1_\\d+\\.jpg") && stored.exists());
        assertEquals(1024, size(stored).outWidth);
        assertEquals(768, size(stored).outHeight);
        assertTrue(PileUI.getPile().hasImage());
        assertTrue(((ImageView) photo.findViewById(R.id.photo_image_view)).getDrawable() != null);

        // Replacing keeps the same file name, since the pile name has not changed; the 800x600
        // picture is stored at its own width, not enlarged to 1024.
        User.click(photo, R.id.replace_image_btn);
        CameraApp.answer(photo, 800, 600, true);
        shown();
        assertEquals(800, size(jpeg()).outWidth);

        // The camera screen is closed before the pile is renamed to P2. Renaming moves the photo:
        // the A_P1_ file disappears and an A_P2_ file becomes the pile's image.
        photo.finish();
        User.click(screen, R.id.name_btn);
        User.answerInput("P2");
        assertFalse(stored.exists());
        assertTrue(jpeg().getName().startsWith("A_P2_") && jpeg().exists());
        assertEquals(jpeg(), PileUI.getPile().getImageFile());
    }

    @Test
    public void clearDeletesThePhoto() throws Exception {
        CameraApp.answer(photo, 1200, 900, true);
        shown();
        File stored = jpeg();
        assertTrue(stored.exists());
        // Clear deletes the stored file and leaves the view holding a BitmapDrawable whose bitmap
        // is null; the cast fails if the view holds any other drawable type.
        User.click(photo, R.id.clear_btn);
        assertFalse(stored.exists());
        assertFalse(PileUI.getPile().hasImage());
        ImageView view = photo.findViewById(R.id.photo_image_view);
        assertNull(((BitmapDrawable) view.getDrawable()).getBitmap());
    }

    @Test
    public void cancelledCaptureChangesNothing() throws Exception {
        // A false answer cancels the capture: no JPEG is written and the pile stays without an
        // image.
        CameraApp.answer(photo, 1200, 900, false);
        shown();
        assertFalse(jpeg().exists());
        assertFalse(PileUI.getPile().hasImage());
    }
}
