/*
 * Runs the project screen, which lists the piles stored in one project folder under the home
 * folder and lets the user open, add, delete, share and summarize them. The folder name is a
 * static set through setProjectFolderName before the activity starts; without it, onCreate returns
 * to the opening screen. onCreate opens or creates the Project, then builds the sub-site spinner
 * and the pile list, whose rows map through mPileIndexes either to project piles or to suggested
 * new names. edit hands a pile to PileUI through a static setter, and onActivityResult saves the
 * returned pile, uploads it when the cloud account is connected, and rebuilds the list around it.
 * The project is saved on pause and on back.
 */
package quarorex.PET;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toolbar;

import androidx.core.content.FileProvider;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;

public class ProjectUI extends ActivityWithStandardMenu {
    /**
     * Item ids shared by the toolbar items added in onCreate and the options menu;
     * onOptionsItemSelected dispatches on them.
     */
    private static final int MENU_SUMMARY = 2;
    private static final int MENU_SHARE = 3;
    /**
     * Assigned in createProject; every handler and list method below reads it without a null
     * check.
     */
    private Project mProject;
    /**
     * Pile last returned from the editor or long-pressed in the list; populatePilesList marks it
     * and offers neighbouring names around it, and new piles are built from it.
     */
    private Pile mCurrentPile;
    private ListView mPilesList;
    private View mPilesListHeader;
    private EditText mTitleEdit;
    private EditText mSubTitleEdit;
    private Spinner mSubSiteSpinner;
    private Animation mAnimHide;
    private Animation mAnimShow;
    private View mTitlesTable;
    private Button mShowTitlesBtn;
    /**
     * Full copy loaded just before a delete, so the undo action in the snackbar can save it back.
     */
    private Pile mJustDeletedPile;
    private FloatingActionButton mNewPileFab;
    /**
     * Static, so the name set by setProjectFolderName before launch is still there when onCreate
     * runs.
     */
    private static String mProjectFolder = null;
    /**
     * One entry per adapter row in the same order, so a clicked row position indexes straight into
     * this list.
     */
    private ArrayList<PileIndex> mPileIndexes;
    /**
     * A row either points at an existing pile (positionInProject >= 0, its index in project
     * iteration order) or is a suggestion (positionInProject -1, newName holding the proposed
     * name).
     */
    private static class PileIndex
    {
        String newName;
        int positionInProject;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The screen cannot work without a folder name, so it hands control back and stops before
        // any layout or project loading.
        if(mProjectFolder == null)
        {
            //no project folder set: go back to the opening screen
            Intent openIntent = new Intent(this, OpeningScreen.class);
            startActivity(openIntent);
            finish();
            return;
        }

        setContentView(R.layout.project);

        inflateToolBar(R.id.toolbar, ProjectUI.mProjectFolder);
        Toolbar myToolbar = findViewById(R.id.toolbar);
        Menu menu = myToolbar.getMenu();

        // These toolbar items use the same ids that onCreateOptionsMenu adds, so both routes lead
        // to the same share and summary actions.
        MenuItem itemShare = menu.add(0, MENU_SHARE, Menu.NONE, null);
        itemShare.setIcon(Resources.getSystem().getDrawable(android.R.drawable.ic_menu_share, null));
        itemShare.setContentDescription(getString(R.string.share));
        itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        MenuItem itemSummary = menu.add(0, MENU_SUMMARY, Menu.NONE, null);
        itemSummary.setIcon(Resources.getSystem().getDrawable(android.R.drawable.ic_menu_help,null));
        itemSummary.setContentDescription(getString(R.string.project_summary));
        itemSummary.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // The project path is the preferences home folder plus the folder name, e.g. home "/h" and
        // folder "p" give "/h/p".
        File projectFolderFile = new File(PreferencesUI.getHomeFolder() + File.separator + mProjectFolder);
        try {
            createProject(projectFolderFile);
        } catch (Exception e) {
            // The error text names the project when one was read, and otherwise falls back to the
            // folder path.
            String msg = ( mProject == null || mProject.getName().length() == 0) ?
                    projectFolderFile.getAbsolutePath() : mProject.getName();
            Dialogs.show( this, getResources().getString(R.string.cannotCreateProject), msg + "\n" + e.getMessage(),
                    Dialogs.DialogType.DIALOG_TYPE_ERROR);
        }

        // With no current pile, the first list build shows no marker and no suggested rows.
        mCurrentPile = null;

        // These setup calls all read mProject, so they must follow createProject.
        setNewPileBtnHandler();
        setTitlesEditHandler();
        setPilesListHandler();
        // Null means no entry is preselected, so the spinner stays on its first sub-site.
        setSubSiteSpinnerHandler(null);
        setShowTitlesBtnHandler();

        PreferencesUI.setRecentProjectFolder(mProjectFolder);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Options menu counterpart of the toolbar items: the same two ids, here with text titles
        // and shown only if there is room.
        super.onCreateOptionsMenu(menu);
        MenuItem itemSummary = menu.add(0,MENU_SUMMARY,Menu.NONE,getResources().getString(R.string.project_summary));
        itemSummary.setIcon(Resources.getSystem().getDrawable(android.R.drawable.ic_menu_help,null));
        itemSummary.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        MenuItem itemShare = menu.add(0, MENU_SHARE, Menu.NONE, getResources().getString(R.string.share));
        itemShare.setIcon(Resources.getSystem().getDrawable(android.R.drawable.ic_menu_share,null));
        itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The base class handles the standard menu first, and only unclaimed items reach share and
        // summary.
        if(super.onOptionsItemSelected(item))
            return true;

        if(MENU_SHARE==item.getItemId()) {
            shareProject();
            return true;
        }

        if(MENU_SUMMARY==item.getItemId()){
            showSummary();
            return true;
        }

        return false;
    }

    /**
     * Loads both animations once, wires the button to toggle the titles table, and starts with the
     * table collapsed.
     */
    private void setShowTitlesBtnHandler() {
        mAnimShow = AnimationUtils.loadAnimation(this, R.anim.show);
        mAnimHide = AnimationUtils.loadAnimation(this, R.anim.hide);

        mTitlesTable = findViewById(R.id.titlesTable);

        mShowTitlesBtn = findViewById(R.id.showTitlesButton);
        mShowTitlesBtn.setOnClickListener(v -> {
            if (mTitlesTable.getVisibility() == View.VISIBLE) {
                Tracker.reportFeatureUsed("hideTitles");
                hideTitles();
            }
            else {
                Tracker.reportFeatureUsed("showTitles");
                showTitles();
            }
        });

        hideTitles();
    }

    private void hideTitles() {
        // The hide animation starts and the view is set GONE right away; the button stays visible
        // so the table can be reopened.
        mTitlesTable.startAnimation(mAnimHide);
        mTitlesTable.setVisibility(View.GONE);
        mShowTitlesBtn.setVisibility(View.VISIBLE);
    }

    private void showTitles() {
        mTitlesTable.setVisibility(View.VISIBLE);
        mTitlesTable.startAnimation(mAnimShow);
    }

    /**
     * Must be called before the activity is started; onCreate reads the value once.
     */
    public static void setProjectFolderName( String folderName) {mProjectFolder = folderName; }


    /**
     * Rebuilds the adapter from the project's current sub-site names on every call. When
     * currentSubSite is given, it selects the first name that compares exactly equal; a name that
     * isn't found leaves position 0.
     */
    private void setSubSiteSpinnerHandler(String currentSubSite) {
        String[] subSiteNames =  mProject.getSubSiteNames();

        mSubSiteSpinner =  findViewById(R.id.subSiteSpinner);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this,android.R.layout.simple_spinner_dropdown_item, subSiteNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSubSiteSpinner.setAdapter(adapter);

        if( currentSubSite != null)
        {
            for( int pos = 0; pos < subSiteNames.length; pos++)
                if( subSiteNames[pos].compareTo(currentSubSite) == 0)
                {
                    mSubSiteSpinner.setSelection(pos);
                    break;
                }
        }

        // The callbacks read the names from the project again at selection time instead of using
        // the local array.
        mSubSiteSpinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                setSubSite(mProject.getSubSiteNames()[position]);
                Tracker.reportFeatureUsed("setSubSite");
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Nothing selected is treated as picking the first sub-site.
                setSubSite(mProject.getSubSiteNames()[0]);
            }

            private void setSubSite(String name)
            {
                // The spinner also reports the entry it shows when it is laid out; that is no
                // change, and the current pile stays.
                if (name.equals(mProject.getSubSite())) return;
                // Changing sub-site reloads the project's piles for that sub-site, rebuilds the
                // list and drops the current pile. A failure shows an error and leaves the spinner
                // as it is.
                try {
                    mProject.setSubSite(name);
                    populatePilesList();
                    mCurrentPile = null;
                } catch (Exception e) {
                    Dialogs.show( ProjectUI.this, ProjectUI.this.getString(R.string.couldNotChangeSubsite), e.getMessage(),
                            Dialogs.DialogType.DIALOG_TYPE_ERROR);
                }
            }
        });

        // With zero or one sub-site there is nothing to choose, so the spinner is hidden.
        setSubSiteSpinnerVisibility();
    }

    private void setSubSiteSpinnerVisibility() {
        String[] subsites = mProject.getSubSiteNames();
        mSubSiteSpinner.setVisibility(subsites.length <= 1 ? View.GONE : View.VISIBLE);
    }

    private void setPilesListHandler() {
        mPilesList = findViewById(R.id.pilesList);
        mPilesListHeader = findViewById(R.id.pilesLisrHeader);
        populatePilesList();

        // A click on an existing pile fully reloads it before editing, because list piles may be
        // shrunk. A click on a suggestion row builds a new pile from the current pile, named with
        // the suggestion.
        mPilesList.setOnItemClickListener((adapterView, view, position, id) -> {
            hideTitles();
            PileIndex index = mPileIndexes.get(position);

            if(index.positionInProject >= 0){
                Pile pile = mProject.getPile(index.positionInProject);
                try {
                    pile.fullReload();
                    edit(pile);
                } catch (Exception e) {
                    Dialogs.show(ProjectUI.this, getString(R.string.couldNotLoadPile), e.getMessage(),
                            Dialogs.DialogType.DIALOG_TYPE_ERROR);
                }
            }else if(index.newName != null)
            {
                Tracker.reportFeatureUsed("addPileFromList");
                Pile newPile = new Pile(mCurrentPile);
                newPile.setPileName(index.newName);
                edit(newPile);
            }
        });

        // Long press is limited to existing piles: it makes that pile current and opens its
        // options dialog. Returning true consumes the press, so no click follows.
        mPilesList.setLongClickable(true);

        mPilesList.setOnItemLongClickListener((parent, view, position, id) -> {
            PileIndex index = mPileIndexes.get(position);
            if(index.positionInProject >= 0){
                mCurrentPile = mProject.getPile(index.positionInProject);
                if( mCurrentPile != null)
                    showCurrentPileDialog();
            }
            return true;
        });
    }

    /**
     * Suggests a neighbouring name by shifting a trailing number: "Pile9" with +1 gives "Pile10"
     * and "truck-23" with -1 gives "truck-22". It returns null when the name has no trailing
     * digit, when the result would be zero or less (e.g. "Pile1" with -1), or when the project
     * already has that name.
     */
    public String incrementName(String name, int inc)
    {
        //two cases, "Pile-at-the-end", which might need incrementing: Pile1, Pile2,...
        //or like: truck-23
        //anything else, don't even try
        char lastChar = name.charAt(name.length()-1);
        if(!isDigit((lastChar)))
            return null;

        //now find where the digits start
        int digits = name.length()-2; //-2 because we already know that the last char is a digit
        for(; digits >= 0; digits--)
            if(!isDigit((name.charAt(digits))))
                break;

        int curNumber;
        try{
            // parseInt fails on digit runs too long for an int, e.g. eleven digits, and that case
            // yields no suggestion.
            curNumber = Integer.parseInt(name.substring(digits+1)); //+1 so app the number into 2 substrings
            curNumber+=inc;
            if(curNumber <= 0)
                return null;
        }catch(NumberFormatException e)
        {
            //might happen
            return null;
        }
        String newEnd = Integer.toString(curNumber);

        // A negative digits value means the whole name was numeric, e.g. "12" with -1 gives "11"
        // with an empty prefix.
        String newName = ((digits < 0) ? "" : name.substring(0, digits+1)) + newEnd;
        // A suggestion must never duplicate an existing pile name.
        if(mProject.hasPileName(newName))
            return null;
        return newName;
    }

    /**
     * Builds one row per pile and keeps mPileIndexes in step with the rows. Around the current
     * pile it adds a previous-name row before it and a next-name row after it. Example: piles A,
     * P5, B with P5 current and neither P4 nor P6 taken give rows A, +P4, P5, +P6, B and indexes
     * {0}, {-1,P4}, {1}, {-1,P6}, {2}.
     */
    private void populatePilesList()
    {
        boolean nopiles = mProject.getTotalPileCount()==0;
        setTitle(String.format(getText(R.string.projectTitle).toString(),mProjectFolder));

        // The action bar can be null when the screen uses its own toolbar, so the pile-count
        // subtitle is then skipped.
        ActionBar toolBar = getActionBar();
        if(toolBar != null)
            toolBar.setSubtitle(String.format(getText(R.string.projectSubTitle).toString(), mProject.getTotalPileCount()));

        // An empty project hides both the list and its header instead of showing an empty table.
        if( nopiles)
        {
            mPilesList.setVisibility(View.GONE);
            mPilesListHeader.setVisibility(View.GONE);
        }
        else
        {
            mPileIndexes = new ArrayList<>();
            ArrayList<HashMap<String, String>> pilesArray = new ArrayList<>();
            mPileIndexes.clear();

            mPilesList.setVisibility(View.VISIBLE);
            mPilesListHeader.setVisibility(View.VISIBLE);

            int i =0;
            int positionOfCurrentPile = 0;
            for (Pile pile : mProject) {

                boolean currentPile = false;

                if( pile==mCurrentPile)
                    currentPile = true;

                // offer the previous name before the current pile
                if (currentPile) {
                    String x = (incrementName(pile.getPileName(), -1));
                    if(x != null)
                    {
                        HashMap<String,String> row = new HashMap<>();
                        row.put("B", "+");
                        // "%10s" right-aligns names in a ten-character field so they line up in
                        // the column.
                        row.put("Pile", String.format("%10s",x));
                        row.put("Length", getString(R.string.clickToAdd));
                        row.put("Date", "");

                        PileIndex pileInd = new PileIndex();
                        pileInd.newName = x;
                        pileInd.positionInProject = -1;
                        mPileIndexes.add(pileInd);
                        pilesArray.add(row);
                    }

                }

                if (currentPile) {
                    // Recorded after any previous-name row has been added, so the list scrolls to
                    // the pile itself and not to its suggestion.
                    positionOfCurrentPile = pilesArray.size();
                }

                PileIndex pileInd = new PileIndex();
                // i counts only real piles and skips suggestion rows, so it matches the index that
                // mProject.getPile expects.
                pileInd.positionInProject = i;
                mPileIndexes.add(pileInd);

                HashMap<String, String> row = new HashMap<>();
                String pileName = pile.getPileName();
                // The current pile's row gets a marker character in the bullet column; the others
                // get an empty string.
                row.put("B", currentPile ? "\u25CF" : "");
                row.put("Pile", String.format("%10s", pileName));
                // Blank piles show "-" for both length and date instead of a value.
                row.put("Length", pile.isBlank() ? "-" : UnitsHelper.lengthString(pile.getLengthMark_m()));
                GregorianCalendar date = pile.getTimeFinish();
                row.put("Date", pile.isBlank() ? "-" :
                        String.format(Locale.US, "%d-%d-%d", date.get(GregorianCalendar.YEAR), date.get(GregorianCalendar.MONTH) + 1, date.get(GregorianCalendar.DAY_OF_MONTH)));
                pilesArray.add(row);

                if (currentPile) {
                    String x = (incrementName(pile.getPileName(), 1));
                    if (x != null) {
                        row = new HashMap<>();
                        row.put("B", "+");
                        row.put("Pile", String.format("%10s", x));
                        row.put("Length", "Next");
                        row.put("Date", "");

                        pileInd = new PileIndex();
                        pileInd.newName = x;
                        pileInd.positionInProject = -1;
                        mPileIndexes.add(pileInd);
                        pilesArray.add(row);
                    }
                }

                i++;
            }

            // Each row map's keys B, Pile, Length and Date fill the bullet, name, length and date
            // views of the pile_row layout.
            SimpleAdapter adapter = new SimpleAdapter(this, pilesArray,
                    R.layout.pile_row,
                    new String[]{"B", "Pile", "Length", "Date"},
                    new int[]{R.id.pile_bullet, R.id.pile_name, R.id.pile_length, R.id.pile_date});

            mPilesList.setAdapter(adapter);
            mPilesList.setSelection(positionOfCurrentPile);
        }
    }

    /**
     * Fills the title edits from the project; their text is written back into the project only in
     * onBackPressed.
     */
    private void setTitlesEditHandler() {

        mTitleEdit = findViewById(R.id.titleEdit);
        mTitleEdit.setText(mProject.getTitle());

        mSubTitleEdit = findViewById(R.id.subTitleEdit);
        mSubTitleEdit.setText(mProject.getSubTitle());
    }


    /**
     * Save failures are shown to the user as an exception dialog and are not rethrown.
     */
    private void saveProject()
    {
        try {
            mProject.save();
        } catch (Exception e) {
            Dialogs.showException( this, e);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back copies the edited titles into the project and saves it. onPause saves without
        // reading the edit fields.
        mProject.setTitle(mTitleEdit.getText().toString());
        mProject.setSubTitle(mSubTitleEdit.getText().toString());
        saveProject();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        saveProject();
    }

    private void setNewPileBtnHandler() {
        mNewPileFab = findViewById(R.id.newPileFab);

        // The new pile is built from the current pile (null when none is set) and placed in the
        // sub-site the project is showing.
        mNewPileFab.setOnClickListener(v -> {
            Tracker.reportFeatureUsed("newPile");
            Pile newPile = new Pile( mCurrentPile);
            newPile.setSubSiteName(mProject.getSubSite());
            edit(newPile);
        });
    }

    /**
     * Reloads a shrunk pile before editing; if the reload fails it returns silently and no editor
     * opens. The pile goes to PileUI through a static setter, the result arrives in
     * onActivityResult, and the last used name is recorded as soon as the editor starts.
     */
    protected void edit(Pile pile)
    {
        if(pile.isShrinked())
        {
            try {
                pile.fullReload();
            } catch (IOException | Pile.PileException e) {
                return;
            }
        }

        PileUI.setPile(pile, mProject.getSubSiteNames(),mProject.getPath());
        Intent pileIntent = new Intent(this, PileUI.class);
        // Request code 0; onActivityResult does not check it and handles only the result code.
        startActivityForResult(pileIntent, 0);

        mProject.setLastUsedName(pile.getPileName());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode,intent);
        if (resultCode == Activity.RESULT_OK) {
            final Pile pile = PileUI.getPile();

            // When the project refuses to save the pile, the editor is reopened with the same pile
            // so the user can correct it.
            if( mProject.canSavePile(pile)) {
                try {
                    // The pile is saved into the project folder first, then added to the project
                    // if it is not already there.
                    pile.save(mProject.getPath());
                    mProject.addIfNew(pile);

                    // When the cloud account is connected, the pile file is uploaded under the
                    // project name, followed by its image file if it has one.
                    if(DropBoxLoginActivity.isConnected())
                    {
                        DropBoxUploader uploader = new DropBoxUploader();
                        uploader.upload(pile.getFile(),  mProject.getName(), pile.getFile().getName(), ()->{/*don't do anything*/});
                        if(pile.hasImage())
                            uploader.upload(pile.getImageFile(),  mProject.getName(), pile.getImageFile().getName(), null);

                    }
                    // After saving, the pile is shrunk and its sub-site becomes the project's. The
                    // spinner is rebuilt to select that sub-site, and the pile becomes current so
                    // the rebuilt list marks it and offers its neighbouring names.
                    pile.Shrink();
                    mProject.setSubSite(pile.getSubSiteName());
                    setSubSiteSpinnerHandler(pile.getSubSiteName());
                    mCurrentPile = pile;
                    populatePilesList();
                }
                catch (Exception e) {
                    // On any save error, dismissing the dialog reopens the editor with the pile
                    // PileUI still holds.
                    new AlertDialog.Builder(this, Utils.getDialogTheme())
                            .setTitle(R.string.error)
                            .setMessage(e.getMessage())
                            .setNeutralButton(android.R.string.ok, (dialog, which) -> {
                                dialog.cancel();
                                edit(PileUI.getPile());
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
            }
            else{
                edit(pile);
            }
        }
        else {
            // Any result other than OK only shows a cancelled snackbar, and nothing is saved.
            Dialogs.showSnackbar(mPilesList, getString(R.string.canceled), 0);
        }
    }

    /**
     * A fresh Project is assigned before open or createNew runs, so onCreate's error path can
     * still read its name after a failure. A missing folder means create, an existing one means
     * open.
     */
    public void createProject(File projectFolder) throws Exception {
        mProject = new Project();

        if( ! projectFolder.exists())
        {
            mProject.createNew(projectFolder);
        }
        else {
            mProject.open(projectFolder);
        }
    }


    /**
     * Options for the long-pressed pile; each button dismisses the dialog before acting so no
     * dialogs pile up.
     */
    private void showCurrentPileDialog() {
        Tracker.reportFeatureUsed("showCurrentPileDialog");

        final Dialog dialog = new Utils.ThemedDialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.pile_options);
        dialog.setCancelable(true);

        dialog.findViewById(R.id.deleteBtn).setOnClickListener((View v) -> {
            dialog.dismiss();
            deleteCurrentPile();
        });

        dialog.findViewById(R.id.infoBtn).setOnClickListener((View v) -> {
            dialog.dismiss();
            showCurrentPileInformation();
        });

        dialog.findViewById(R.id.shareBtn).setOnClickListener((View v) -> {
            dialog.dismiss();
            shareProject();
        });

        dialog.findViewById(R.id.projectSummaryBtn).setOnClickListener((View v) -> {
            dialog.dismiss();
            showSummary();
        });

        dialog.show();
    }

    /**
     * Shows the project summary in a monospace TextView so its columns line up.
     */
    private void showSummary() {
        Tracker.reportFeatureUsed("viewProjectSummary");

        AlertDialog.Builder b = new AlertDialog.Builder(this, Utils.getDialogTheme())
                .setTitle(R.string.project_summary)
                .setCancelable(true);
        AlertDialog dialog = b.create();

        TextView content = new TextView(dialog.getContext());
        String text = mProject.SummaryText();
        content.setText(text);
        content.setTypeface(Typeface.MONOSPACE);
        // The line count is the number of newline characters, taken as the length difference after
        // removing them: "a\nb\nc\n" gives 3.
        content.setLines(text.length() - text.replace("\n", "").length());

        dialog.setView(content, 20, 20, 20, 20);
        dialog.show();
    }

    /**
     * Zips the project and offers the zip through a share chooser. A null zip path or any
     * exception along the way shows the could-not-share error instead.
     */
    private void shareProject() {
        String projectZippedPath = mProject.zip();
        boolean success = false;
        if(projectZippedPath != null ) {
            try {
                Intent sharingIntent = new Intent();
                sharingIntent.setAction(Intent.ACTION_SEND);
                // The authority must equal the application id plus ".fileprovider", matching the
                // FileProvider declared for the app.
                Uri uri = FileProvider.getUriForFile(
                        this,
                        this.getApplicationContext().getPackageName() + ".fileprovider", new File(projectZippedPath));
                sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
                sharingIntent.setType("application/zip");
                startActivity(Intent.createChooser(sharingIntent, getResources().getText(R.string.share)));
                Tracker.reportFeatureUsed("shareProject");
                success = true;
            } catch (Exception ignored) {}
        }

        if(!success)
            Dialogs.showError(this, getString(R.string.error), getString(R.string.couldNotShareProject));
    }

    /**
     * Fully reloads the current pile to show its summary, then shrinks it again. A load failure
     * shows the could-not-load error.
     */
    private void showCurrentPileInformation() {
        try {
            mCurrentPile.fullReload();
            Tracker.reportFeatureUsed("viewPileInfo");
            Dialogs.show(this, getString(R.string.information),
                    mCurrentPile.GetSummaryText(), Dialogs.DialogType.DIALOG_TYPE_INFO);
            mCurrentPile.Shrink();
        }
        catch (Exception e) {
            Dialogs.show(this, getText(R.string.error).toString(),
                    getText(R.string.couldNotLoadPile).toString(),
                    Dialogs.DialogType.DIALOG_TYPE_ERROR);
        }
    }

    /**
     * Asks for confirmation first. Before deleting, it loads a full copy of the pile from its file
     * so the snackbar's undo can save the copy back, re-add it and make it the last used name.
     */
    private void deleteCurrentPile() {
        new AlertDialog.Builder(this, Utils.getDialogTheme())
            .setTitle(R.string.deletePile)
            .setMessage(String.format(getString(R.string.pileDeleteConfirm), mCurrentPile.getPileName()))
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setPositiveButton(R.string.delete, (dialog, which) -> {
                if (DialogInterface.BUTTON_POSITIVE == which) {
                    try {
                        mJustDeletedPile = new Pile();
                        mJustDeletedPile.load(mCurrentPile.getFile(), true);
                        mProject.delete(mCurrentPile);
                        Tracker.reportFeatureUsed("deletePile");
                        Snackbar.make(mPilesList, R.string.pileDeleted, Snackbar.LENGTH_LONG)
                                .setAction(R.string.undo, v -> {
                                    try {
                                        Tracker.reportFeatureUsed("undeletePile");
                                        mJustDeletedPile.save(mProject.getPath());
                                        mProject.addIfNew(mJustDeletedPile);
                                        mProject.setLastUsedName(mJustDeletedPile.getPileName());
                                        populatePilesList();
                                        mJustDeletedPile= null;
                                    } catch (Exception e) {
                                        Dialogs.show(this, getString(R.string.error), e.getMessage(), Dialogs.DialogType.DIALOG_TYPE_ERROR);
                                    }
                                })
                                .setActionTextColor(getResources().getColor(R.color.accent_colorful))
                                .show();
                    } catch (Exception e) {
                        Dialogs.show( this, R.string.error, getString(R.string.couldNotDeletePile), Dialogs.DialogType.DIALOG_TYPE_ERROR);
                    }
                    // The list is rebuilt after the delete attempt whether or not it succeeded.
                    populatePilesList();
                }
            })
            .setNegativeButton(android.R.string.no, null)
            .show();
    }

    /**
     * Accepts only ASCII '0' to '9', unlike Character.isDigit, which also accepts other Unicode
     * digits.
     */
    private boolean isDigit(char c) { return  c >= 0x30  && c <= 0x39;}
}
