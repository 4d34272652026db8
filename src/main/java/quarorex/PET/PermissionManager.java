/*
 * Checks the runtime permissions the app needs, choosing the list by SDK level. If all are already
 * granted it finishes at once with ALL_PERMISSIONS_GRANTED. Otherwise it shows a screen whose OK
 * button requests them. The result callback sets ALL_PERMISSIONS_GRANTED or PERMISSIONS_DENIED and
 * finishes. When a permission is refused, finishing waits until the user dismisses an error
 * dialog. The calling activity reads these codes through setResult.
 */
package quarorex.PET;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class PermissionManager extends Activity
{
    public static final int ALL_PERMISSIONS_GRANTED = 100;
    public static final int PERMISSIONS_DENIED = 200;
    public static final int PERMISSIONS_REQUEST = 300;

    /**
     * Used on SDK 30 and below, where Bluetooth access goes through BLUETOOTH and BLUETOOTH_ADMIN.
     */
    private final String[] API30_permissions = {
            android.Manifest.permission.BLUETOOTH,
            android.Manifest.permission.BLUETOOTH_ADMIN,
            android.Manifest.permission.INTERNET,
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.VIBRATE,
            android.Manifest.permission.CAMERA
    };

    /**
     * Used above SDK 30, where Bluetooth needs BLUETOOTH_SCAN and BLUETOOTH_CONNECT; it also asks
     * for coarse location.
     */
    private final String[] API33_permissions = {
            android.Manifest.permission.BLUETOOTH_SCAN,
            android.Manifest.permission.BLUETOOTH_CONNECT,
            android.Manifest.permission.INTERNET,
            android.Manifest.permission.ACCESS_COARSE_LOCATION,
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.VIBRATE,
            android.Manifest.permission.CAMERA
    };

    @SuppressLint("InlinedApi")
    public static boolean granted(String permission) {
        // Checks against the application context, so it can be called from any screen.
        return PETApplication.getContext().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String[] permissions;
        // Greater than 30 means SDK 31 or newer gets the newer list.
        if(Build.VERSION.SDK_INT>30)
            permissions = API33_permissions;
        else
            permissions = API30_permissions;

        boolean allPermissionsGranted = true;
        // Stops at the first permission not granted; one missing is enough to show the request
        // screen.
        for(String permission : permissions) {
            if(!granted(permission)) {
                allPermissionsGranted = false;
                break;
            }
        }
        // finish() only schedules the close; onCreate keeps going and still sets the layout and
        // button handler.
        if(allPermissionsGranted) {       // if all permissions already are granted return result immediately
            setResult(ALL_PERMISSIONS_GRANTED);
            finish();
        }

        setContentView(R.layout.permission_manager);

        Button btn = findViewById(R.id.okBtn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The array chosen in onCreate is the one requested.
                request(permissions);
            }
        });
    }


    public void request(String[] permissions) {
        requestPermissions(permissions, PERMISSIONS_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        Assert.assertNotNull(permissions);
        Assert.assertNotNull(grantResults);

        // An empty result array, as when the request is interrupted, is treated like any other
        // denial.
        if (requestCode == PERMISSIONS_REQUEST && grantResults.length != 0) {
            for (int grantResult : grantResults) {
                // A single refusal is enough for PERMISSIONS_DENIED; the result is set before the
                // dialog, and the activity finishes only when the dialog's callback runs.
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    setResult(PERMISSIONS_DENIED);
                    Dialogs.show(this, R.string.error, "PET cannot continue without those permissions", Dialogs.DialogType.DIALOG_TYPE_ERROR, new Runnable() {
                        @Override
                        public void run() {
                            PermissionManager.this.finish();
                        }
                    });
                    return;
                }
            }
            setResult(ALL_PERMISSIONS_GRANTED);
            finish();
        } else {
            setResult(PERMISSIONS_DENIED);
            finish();
        }
    }

    /**
     * Pairs a permission id with an int description and a mandatory flag.
     */
    class Permission {
        String id;
        int description;
        boolean isMandatory;

        public Permission(String id, int description, boolean isMandatory) {
            this.id = id;
            this.description = description;
            this.isMandatory = isMandatory;
        }
    }

}
