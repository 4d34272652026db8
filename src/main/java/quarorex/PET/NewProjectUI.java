/*
 * Lets the user type a name for a new project and checks it as they type, showing the first
 * problem found under the field. The create button runs the same check again. On success it stores
 * the trimmed name in the static newProjectName, passes it to ProjectUI as the folder name, starts
 * ProjectUI and closes this screen.
 */
package quarorex.PET;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

public class NewProjectUI extends Activity
{
	public static String newProjectName;
	private EditText mProjectName;
	private TextView mProblems;
	private Button mNewProjectBtn;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Utils.setTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_project);
		setNewProjectHandler();
		setProjectNameHandler();
		// The listeners only run on later user input, so mProblems is assigned before checkName
		// first reads it.
		mProblems = findViewById(R.id.problems);		
	}

	private void setProjectNameHandler() {
		mProjectName = findViewById(R.id.new_project_name_editText);
		mProjectName.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
		        checkName();
		        return false;
			}
		});
		mProjectName.requestFocus();
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		
		// Show the soft keyboard
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	protected boolean checkName() {
		String problems = "";
		String projectName = mProjectName.getText().toString().trim();
		
		// The checks run in order (blank, not a valid file name, folder already under the home
		// folder), and the message of the first one that fails is shown.
		if(projectName.isEmpty())
			problems = getString(R.string.project_name_must_not_be_blank);
		else {
			if(!Helpers.isValidFileName(projectName)) problems = getString(R.string.project_name_invalid);
			else {
				File path = new File(PreferencesUI.getHomeFolder() + File.separator + projectName);
				if(path.exists()) problems = getString(R.string.project_folder_already_exists);
			}
		}
		mProblems.setText(problems);
		boolean isNameOK = problems.equals("");
		mProblems.setVisibility(!isNameOK ? (View.VISIBLE) : (View.GONE));
		// On failure newProjectName is cleared, so it never holds a rejected name.
		newProjectName = isNameOK ? projectName : "";
		return isNameOK;
	}


	private void setNewProjectHandler() {
		mNewProjectBtn = findViewById(R.id.create_new_project);
		mNewProjectBtn.setOnClickListener((edit) -> {
			// The check is repeated at click time so a folder created since the last key press is
			// still caught.
			if(!checkName()) return;
			Tracker.reportFeatureUsed("addedProject");
			ProjectUI.setProjectFolderName(newProjectName);
			startActivity(new Intent(this, ProjectUI.class));
			// The screen finishes, so Back from ProjectUI does not return here.
			finish();
		});
	}

}
