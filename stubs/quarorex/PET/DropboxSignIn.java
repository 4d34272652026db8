/*
 * Stand-in for Dropbox's sign-in page (a sign-in service, which can't be had here). The SDK's
 * AuthActivity opens the page in the browser with a state; when the user allows, the page sends
 * the app back to AuthActivity through the db-<app key> scheme with a token for that state. This
 * does the same.
 */
package quarorex.PET;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.android.controller.ActivityController;

public class DropboxSignIn {
    /** The user signs in and allows the app: AuthActivity gets the token. */
    public static void allow(ActivityController<? extends Activity> authActivity, String token) {
        shadowOf(Looper.getMainLooper()).idle();
        Uri page = shadowOf(authActivity.get()).getNextStartedActivity().getData();
        Uri back = Uri.parse("db-" + page.getQueryParameter("k") + "://1/connect").buildUpon()
                .appendQueryParameter("oauth_token", "oauth2:")
                .appendQueryParameter("oauth_token_secret", token)
                .appendQueryParameter("uid", "4242")
                .appendQueryParameter("state", page.getQueryParameter("state"))
                .build();
        authActivity.newIntent(new Intent(Intent.ACTION_VIEW, back));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
