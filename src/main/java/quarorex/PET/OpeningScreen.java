/*
 * Home screen of the app. Its buttons open the projects list, the new-project screen or the
 * preferences, or hand a web or mail link to another app through a browsable VIEW intent. The
 * recent-project button only appears when a recent folder is stored, and it is refreshed on every
 * resume. Leaving the screen disconnects the current data source, if there is one.
 */
package quarorex.PET;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class OpeningScreen extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Utils.setTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_opening_screen);

		Button btn = findViewById(R.id.existingProjectsBtn);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openActivity(ProjectsListUI.class);
			}
		});
	
		btn = findViewById(R.id.newProjectBtn);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openActivity(NewProjectUI.class);
			}
		});

		btn = findViewById(R.id.settingsBtn);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openActivity(PreferencesUI.class);
			}
		});
		
		btn = findViewById(R.id.userManualBtn);
		btn.setOnClickListener((v) -> openURL("http://www.vendor.example/PET_USER_MANUAL"));

		btn = findViewById(R.id.tutorialBtn);
		btn.setOnClickListener((v) -> openURL("https://www.youtube.com/playlist?list=PLAYLIST_ID_PLACEHOLDER"));

		btn = findViewById(R.id.rateBtn);
		btn.setOnClickListener((v) -> openURL("https://play.google.com/store/apps/details?id=APP_ID_PLACEHOLDER"));

		openRecentHandler();

		btn = findViewById(R.id.supportBtn);
		// A mailto address goes through the same VIEW intent, so a mail app picks it up.
		btn.setOnClickListener((v) -> openURL("mailto:?to=support@vendor.example&subject=Request for Support"));
	}

	private void openRecentHandler() {
		String recentFolder = PreferencesUI.getRecentProjectFolder();
		
		Button btn = findViewById(R.id.recentProjectBtn);
		// The button is hidden when no recent project folder is stored.
		btn.setVisibility(recentFolder == null ? View.GONE : View.VISIBLE);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The preference is read again at click time rather than reusing recentFolder, so
				// the value current when clicked is used.
				ProjectUI.setProjectFolderName(PreferencesUI.getRecentProjectFolder());
				openActivity(ProjectUI.class);
			}
		});
	}
	
	private void openURL(String url) {
		Intent browse = new Intent();
		browse.setAction(Intent.ACTION_VIEW);
		browse.addCategory(Intent.CATEGORY_BROWSABLE);
		browse.setData(Uri.parse(url));
		startActivity(browse);
	}
	
	private void openActivity(Class<?> activity) {
		Intent myIntent = new Intent(this, activity);
		startActivity(myIntent);
		}
	
	@Override
	protected void onResume() {
		super.onResume();		
		// The recent project may have changed while another screen was open, so the button's
		// visibility is set again here.
		openRecentHandler();
		// Relayout is requested so the grid adjusts to the recent button appearing or
		// disappearing.
		findViewById(R.id.autoGridLayout).requestLayout();
	}

	@Override
	public void onPause() {
		super.onPause();
		if(DataSourceFactory.Current() == null) return;
		DataSourceFactory.Current().disconnect();
	}

}
