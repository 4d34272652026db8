package quarorex.PET;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;

/**
 * Splash screen shown after the permission check.
 * This activity moves on to the opening screen after a few seconds.
 */
public class SplashScreen extends Activity {

	private boolean done = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		/*
		 * getWindow() returns a Window object associated with the Activity. Window.requestFeature() Enables extended window features. This method
		 * must be called before the call to setContentView() because calling setContentView() tells the window to create its content, after which it
		 * is too late to request any window features. 08 - is for the action bar
		 */
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		// requestFeature has to run before setContentView, or the window rejects the feature.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_splash);
		// Permission checks run first; the splash timer starts only once PermissionManager
		// returns.
		startActivityForResult(new Intent(this,PermissionManager.class),1);
	}

	private void deferedNext() {
		// next process of moving to second screen after 3 secs delay
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				next();
			}
		}, 3000);

		// if user clicks the screen, he'll move to the second screen immediately
		findViewById(R.id.activity_aplash).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				next();
			}
		});
	}

	private void next() {
		// The delayed post and a tap can both call next; the flag makes sure the opening screen
		// starts only once.
		if (done) return;
		done = true;
		startActivity(new Intent(SplashScreen.this, OpeningScreen.class));

		// Must follow startActivity so the fade replaces the default transition.
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 100 moves on to the opening screen; any other result, including a
		// cancel, closes the splash.
		if (resultCode==PermissionManager.ALL_PERMISSIONS_GRANTED) {deferedNext();return;}
		finish();
	}
}
