package quarorex.PET;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

/**
 * An activity that shows an existing projects list.
 */
public class ProjectsListUI extends ActivityWithStandardMenu {

	private static final String TAG = "Quarorex";
	private final int REQUEST_NEW_PROJECT = 0;
	private final int REQUEST_EDIT_PROJECT = 1;
	private File[] mProjectsFolders;
	private ListView mProjectsList;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.projects_list);
		inflateToolBar(R.id.toolbar, getString(R.string.existing_projects));
		setNewProjectHandler();
		setProjectsListHandler();
		AppRater.app_launched(this);
	}

	private void setProjectsListHandler(){
		mProjectsList= findViewById(R.id.projects_list);
		View inflatedHeaderView=getLayoutInflater().inflate(R.layout.project_header, null, false);
		mProjectsList.addHeaderView(inflatedHeaderView, null, false);
		populateProjectsList();
		mProjectsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position 0 is the header row
				if (position==0) return;
				// The header view counts as row 0, so list row n maps to mProjectsFolders[n-1];
				// this relies on the folder array matching the adapter order built in
				// populateProjectsList.
				edit(mProjectsFolders[position-1].getName());
			}
		});
	}
	
	/**
	 * @param fileName
	 * @param folder
	 */
	private void copyFileFromAssets(String fileName, String folder){
		copyFileFromAssets(fileName,folder,false);
	}
	
	/**
	 * Copy a file from the project's assets to the destination folder
	 * @param fileName
	 * @param folder
	 */
	private void copyFileFromAssets(String fileName, String folder, boolean overwrite) {
        // Skip an existing output file unless overwriting
		if (!overwrite)	if (new File(folder+File.separator+fileName).exists()) return;
		try {
			// The destination folder must already exist; createDemoProject makes it with mkdir
			// first.
			Assert.assertTrue(new File(folder).exists());
	        // Open the source file and create the output stream; both are closed on any failure
	        try (InputStream input_stream = getResources().getAssets().open(fileName);
	             OutputStream output_stream = new FileOutputStream(folder + File.separator + fileName)) {
		        // Copy the bits from the instream to the output stream
		        byte[] buf = new byte[1024];
		        int len;
		        while((len = input_stream.read(buf)) != -1){
		        	output_stream.write(buf, 0, len);
		        }
		        output_stream.flush();
	        }
		} catch (Exception e) {
			// A failure is logged and the partial copy removed, so the next start copies again.
			Log.e(TAG, "Could not copy " + fileName, e);
			new File(folder + File.separator + fileName).delete();
		}
	}
	
	private void createDemoProject(){
		File demoProjectFolder = new File(PreferencesUI.getHomeFolder() + File.separator + "Example");
		demoProjectFolder.mkdir();

		File[] existing_files = demoProjectFolder.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File file, String name) {
				return name.endsWith(Globals.FILE_EXTENSION);
			}
		});
		// demo.pp is copied only when the folder holds no .pp file, while project.ini is copied
		// whenever it is missing.
		if (existing_files == null || existing_files.length == 0) {
			copyFileFromAssets("demo.pp", demoProjectFolder.getPath());
		}
		
		copyFileFromAssets(ProjectHeader.CONFIG_FILE_NAME, demoProjectFolder.getPath());
	}

	private void populateProjectsList() {
		collectProjectsInHomeFolder();
		// When the home folder has no projects, the demo project is created once and the folder is
		// scanned again so it shows up right away.
		if (mProjectsFolders==null || mProjectsFolders.length==0){
			createDemoProject();
			collectProjectsInHomeFolder();
		}
		// A null listing leaves the list and its adapter as they were.
		if (mProjectsFolders==null) return;
		// Populate list:
		HashMap<String, String> item;
		ArrayList<HashMap<String, String>> aList = new ArrayList<>();
		mProjectsList.setVisibility(View.VISIBLE);
		for (File projectFolder : mProjectsFolders){
			ProjectHeader header = new ProjectHeader();
			item = new HashMap<>();
			try {
				header.open(projectFolder);
				item.put("Name", header.getName());
				item.put("title", header.getTitle());
				// This key is set only when the header opens; on failure the row falls back to the
				// folder name and the pile count cell has no value bound.
				item.put("#Piles", String.format("%d", header.getTotalPileCount()));
			} catch (Exception e) {
				item.put("Name", projectFolder.getName());
				item.put("title","Cannot read title");
			}
			aList.add(item);
		}
		//					Gets adapter 	  	context					list	via item  	row id      	data-row to screen-row map  
		SimpleAdapter adapter = new SimpleAdapter(this, aList, R.layout.project_row, new String[] { "Name", "title", "#Piles" }, new int[] {R.id.project_name, R.id.project_title, R.id.number_of_piles});
		mProjectsList.setAdapter(adapter);
	}

	private void collectProjectsInHomeFolder() {
		File p = new File(PreferencesUI.getHomeFolder());
		mProjectsFolders = p.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				File f = new File(dir.getAbsoluteFile() + File.separator + name);
				return Project.isProjectFolder(f);
			}
		});
		if (mProjectsFolders==null) return;
		// The comparator sorts by File.toString(), so the full path decides the order, ignoring
		// case; all entries share one parent, so this matches sorting by name.
		Arrays.sort(mProjectsFolders,new CaseInsensitiveStringComparator());
	}

	private void setNewProjectHandler(){
		FloatingActionButton fab = findViewById(R.id.new_project_fab);
		fab.setOnClickListener(view -> startActivity(new Intent(ProjectsListUI.this, NewProjectUI.class)));
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The preferences request is handled here alongside REQUEST_EDIT_PROJECT; onResume
		// repopulates the list as well.
		if (requestCode==REQUEST_EDIT_PROJECT || requestCode==REQUEST_MENU_OPTIONS) populateProjectsList();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// This refreshes the list each time the activity returns to the foreground, including
		// after NewProjectUI, which is started without a request code.
		populateProjectsList();
	}

	/**
	 * Open an existing project
	 * @param projectFolderName
	 */
	private void edit(String projectFolderName) {
		// The folder name is handed over through a static setter, not through the intent extras.
		ProjectUI.setProjectFolderName(projectFolderName);
		Intent pileListIntent = new Intent(ProjectsListUI.this,ProjectUI.class);
		startActivityForResult(pileListIntent,REQUEST_EDIT_PROJECT);
	}
		
	/**
	 * Comparator for case insensitive sorting of file names.
	 *
	 */
	private static class CaseInsensitiveStringComparator implements Comparator{

		@Override
		public int compare(Object o1, Object o2) {
			return o1.toString().compareToIgnoreCase(o2.toString());
		}
		
	}
	
}
