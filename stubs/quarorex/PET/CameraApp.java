/*
 * Stand-in for the phone's camera app: the host's part only. It registers an activity that takes
 * MediaStore.ACTION_IMAGE_CAPTURE, and when asked, writes a JPEG picture to the EXTRA_OUTPUT URI
 * that it was given and answers the activity that asked for it.
 */
package quarorex.PET;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.OutputStream;

public class CameraApp {
    private static final ComponentName CAMERA = new ComponentName("host.camera", "host.camera.Capture");

    public static void install() throws Exception {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        packages.addActivityIfNotPresent(CAMERA);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory("android.intent.category.DEFAULT");
        packages.addIntentFilterForActivity(CAMERA, capture);
    }

    /** Takes a picture of the given size for the capture request of the activity, or cancels it. */
    public static void answer(Activity activity, int width, int height, boolean take) throws Exception {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (take) {
            Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            new Canvas(picture).drawColor(Color.rgb(120, 90, 60));
            try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
                picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        shadowOf(activity).receiveResult(request.intent, take ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
    }
}
