package quarorex.PET;

import android.app.Activity;
import android.os.Bundle;

import com.dropbox.core.android.Auth;

public class DropBoxLoginActivity extends Activity {
    public static final String ACCESS_TOKEN = "access-token";
    // The first resume follows onCreate while the sign-in is still opening.
    private boolean mSignInStarted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts the browser or app sign-in. The result is collected in onResume when the user
        // comes back.
        Auth.startOAuth2Authentication(getApplicationContext(), getString(R.string.app_key));
    }

    public static void disconnect() {
        PETApplication.getSharedPrefs().edit().remove(ACCESS_TOKEN).apply();
    }

    public static String getToken() {
        return PETApplication.getSharedPrefs().getString(ACCESS_TOKEN, null);
    }

    public static boolean isConnected(){
        return getToken()!=null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!mSignInStarted) {
            mSignInStarted = true;
            return;
        }
        getAccessToken();
    }

    /**
     * Called when the activity resumes after the sign-in. The activity then finishes, whether or
     * not a token was obtained.
     */
    public void getAccessToken() {
        String accessToken = Auth.getOAuth2Token();
        if (accessToken != null) {
            PETApplication.getSharedPrefs().edit().putString(ACCESS_TOKEN, accessToken).apply();
        }
        // An existing stored token is kept when no new token arrives.
        finish();
    }
}
