package quarorex.PET;

import android.app.Activity;
import android.os.Bundle;

import com.dropbox.core.android.Auth;

public class DropBoxLoginActivity extends Activity {
    public static final String ACCESS_TOKEN = "access-token";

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
        getAccessToken();
    }

    /**
     * Called on every resume, including the first one right after onCreate, when no token exists
     * yet. The activity then finishes, whether or not a token was obtained.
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
