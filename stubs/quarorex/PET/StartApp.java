/*
 * Stand-in for the Android system's part in starting the app (the host is Robolectric). It starts
 * the launcher activity, answers the permission request as the system dialog does when the user
 * allows, hands results back to the activity that asked for them, lets the splash timer run and
 * saves a PNG of each screen it reaches in target/screens/. Run it with: mvn -B test -Dtest=StartApp
 */
package quarorex.PET;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        screenshot(launch(), "opening_screen");
    }

    /** Starts the app as the launcher does and returns the screen it ends on. */
    public static Activity launch() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        screenshot(splash, "splash");
        Activity permissions = startNext();
        screenshot(permissions, "permissions");
        permissions.findViewById(R.id.okBtn).performClick();
        answerPermissions(permissions, true);
        returnResult(splash, permissions);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return startNext();
    }

    /** The system's permission dialog: grants or denies all that the activity asked for. */
    public static void answerPermissions(Activity activity, boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (allow)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** Creates and shows the activity that the app started last. */
    public static Activity startNext() throws Exception {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null) return null;
        Class<? extends Activity> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Hands the result of a finished activity back to the activity that started it. */
    public static void returnResult(Activity caller, Activity finished) {
        ShadowActivity child = shadowOf(finished);
        shadowOf(caller).receiveResult(finished.getIntent(), child.getResultCode(), child.getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the activity's window shows, drawn as often as the screen refreshes in a second. */
    public static Bitmap drawn(Activity activity) {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        for (int frame = 0; frame < 60; frame++)
            root.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Saves what the activity's window shows into target/screens/NAME.png. */
    public static void screenshot(Activity activity, String name) throws Exception {
        Bitmap bitmap = drawn(activity);
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
