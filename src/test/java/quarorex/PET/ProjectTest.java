/*
 * Drives the project screens under Robolectric: creating a project, the project list and its
 * example project, the pile list with suggested rows, delete with undo, pile options, sharing, the
 * summary, the subsite spinner, titles and saving. Tests build projects on disk with project and
 * User.savedPile, then open ProjectUI through open, which sets the static folder name before the
 * activity starts. column reads the adapter's rows as maps from column key to cell text and skips
 * header rows. Row positions given to tapRow and longPressRow count any header rows.
 */
package quarorex.PET;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class ProjectTest {
    private final File home = new File(PreferencesUI.getHomeFolder());

    /**
     * Creates and saves a titled project under home and returns its folder, which savedPile and
     * the file checks use.
     */
    private File project(String name, String title) throws Exception {
        Project project = new Project();
        project.createNew(new File(home, name));
        project.setTitle(title);
        project.save();
        return project.getPath();
    }

    private static ProjectUI open(String folder) {
        // The folder name must be set before setupActivity, since the activity is started without
        // extras.
        ProjectUI.setProjectFolderName(folder);
        ProjectUI ui = Robolectric.setupActivity(ProjectUI.class);
        User.idle();
        return ui;
    }

    /**
     * Adapter items are untyped, so each one is cast to a map from column key to cell text.
     */
    @SuppressWarnings("unchecked")
    private static List<String> column(ListView list, String key) {
        List<String> values = new ArrayList<>();
        // Starting at the header count skips header rows. Cells are trimmed so padding does not
        // affect the comparisons.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++)
            values.add(((Map<String, String>) list.getAdapter().getItem(i)).get(key).trim());
        return values;
    }

    @Test
    public void newProjectChecksTheNameAndCreatesTheProject() throws Exception {
        // A folder named Bridge is made first so that this name hits the existing-folder check.
        new File(home, "Bridge").mkdirs();
        Activity screen = Robolectric.setupActivity(NewProjectUI.class);
        EditText name = screen.findViewById(R.id.new_project_name_editText);
        TextView problems = screen.findViewById(R.id.problems);

        // Creating with an empty name shows the blank-name message in the problems view.
        User.click(screen, R.id.create_new_project);
        assertEquals(screen.getString(R.string.project_name_must_not_be_blank), problems.getText().toString());
        // The colon makes the name invalid.
        User.type(name, "a:b");
        assertEquals(screen.getString(R.string.project_name_invalid), problems.getText().toString());
        // After clearing, Bridge matches the existing folder. Typing 2 more gives Bridge2, which
        // is free, so the problems view is hidden.
        name.setText("");
        User.type(name, "Bridge");
        assertEquals(screen.getString(R.string.project_folder_already_exists), problems.getText().toString());
        User.type(name, "2");
        assertEquals(View.GONE, problems.getVisibility());

        // A valid create finishes this screen, the next screen is ProjectUI, and project.ini is
        // written in the new folder.
        User.click(screen, R.id.create_new_project);
        assertTrue(screen.isFinishing());
        Activity next = StartApp.startNext();
        assertTrue(next instanceof ProjectUI);
        assertTrue(new File(home, "Bridge2/project.ini").exists());
    }

    @Test
    public void listShowsProjectsInOrderAndOpensThem() throws Exception {
        // beta is created before Alpha, yet Alpha is listed first, so the list is sorted by name
        // without case rather than by creation order.
        project("beta", "Second");
        File alpha = project("Alpha", "First");
        User.savedPile(alpha, "1", Globals.DefaultSubSite);
        User.savedPile(alpha, "2", Globals.DefaultSubSite);

        Activity list = Robolectric.setupActivity(ProjectsListUI.class);
        ListView projects = list.findViewById(R.id.projects_list);
        assertEquals(List.of("Alpha", "beta"), column(projects, "Name"));
        assertEquals(List.of("First", "Second"), column(projects, "title"));
        // The pile count column reflects the piles saved in each folder.
        assertEquals(List.of("2", "0"), column(projects, "#Piles"));

        StartTest.assertOpens(list, R.id.new_project_fab, NewProjectUI.class);
        // The list has one header row, so position 2 is beta. The opened screen's toolbar subtitle
        // shows the folder name.
        User.tapRow(projects, 2);
        Activity opened = StartApp.startNext();
        assertEquals("beta", ((Toolbar) opened.findViewById(R.id.toolbar)).getSubtitle());

        // The opening screen shows a recent-project button that reopens beta, the project opened
        // last.
        Activity opening = Robolectric.setupActivity(OpeningScreen.class);
        assertEquals(View.VISIBLE, opening.findViewById(R.id.recentProjectBtn).getVisibility());
        User.click(opening, R.id.recentProjectBtn);
        Activity recent = StartApp.startNext();
        assertEquals("beta", ((Toolbar) recent.findViewById(R.id.toolbar)).getSubtitle());
    }

    @Test
    public void emptyHomeGetsTheExampleProject() throws Exception {
        // With no projects under home, the list offers an Example project with one pile.
        Activity list = Robolectric.setupActivity(ProjectsListUI.class);
        ListView projects = list.findViewById(R.id.projects_list);
        assertEquals(List.of("Example"), column(projects, "Name"));
        assertEquals(List.of("Example"), column(projects, "title"));
        assertEquals(List.of("1"), column(projects, "#Piles"));

        // Position 1 is the first row after the header.
        User.tapRow(projects, 1);
        ProjectUI example = (ProjectUI) StartApp.startNext();
        ListView piles = example.findViewById(R.id.pilesList);
        assertEquals(List.of("1"), column(piles, "Pile"));
        // The length cell has one decimal and an m suffix. The date is year, month and day, with
        // month and day not fixed to a set width.
        assertEquals(List.of("9.0m"), column(piles, "Length"));
        assertTrue(column(piles, "Date").get(0).matches("\\d{4}-\\d+-\\d+"));
    }

    @Test
    public void savedPileIsListedInOrderBetweenSuggestedNames() throws Exception {
        File site = project("Site", "");
        // Piles saved as 10, 2 and 1 are expected in numeric order.
        for (String name : new String[]{"10", "2", "1"})
            User.savedPile(site, name, Globals.DefaultSubSite);
        ProjectUI ui = open("Site");
        ListView piles = ui.findViewById(R.id.pilesList);
        assertEquals(List.of("1", "2", "10"), column(piles, "Pile"));

        // Saving pile 5 also lists suggested rows 4 and 6 around it, marked +, while the saved
        // pile is marked with a dot. Piles 1, 2 and 10 have no marker.
        User.addPile(ui, "5");

        assertEquals(List.of("1", "2", "4", "5", "6", "10"), column(piles, "Pile"));
        assertEquals(List.of("", "", "+", "\u25CF", "+", ""), column(piles, "B"));
        // Only four pile files exist, so the suggested rows are not written to disk.
        assertEquals(4, site.listFiles((dir, name) -> name.endsWith(".pp")).length);

        // Pile rows have no header, so position 4 is the suggested 6, which opens PileUI with a
        // new blank pile of that name.
        User.tapRow(piles, 4);
        assertTrue(StartApp.startNext() instanceof PileUI);
        assertEquals("6", PileUI.getPile().getPileName());
        assertTrue(PileUI.getPile().isBlank());
    }

    @Test
    public void plusRowAfterASaveStaysInTheSavedPilesSubSite() throws Exception {
        File site = project("Site", "");
        User.savedPile(site, "N1", "North");
        User.savedPile(site, "S1", "South");
        ProjectUI ui = open("Site");
        User.addPile(ui, "5");
        ListView piles = ui.findViewById(R.id.pilesList);
        // Adding 5 while North is shown puts it there, so the list shows 4, 5 and 6 beside N1 and
        // not S1.
        assertEquals(List.of("4", "5", "6", "N1"), column(piles, "Pile"));

        // Position 2 is the suggested 6, and the new pile takes the subsite of the pile just
        // saved, North.
        User.tapRow(piles, 2);
        StartApp.startNext();
        assertEquals("6", PileUI.getPile().getPileName());
        assertEquals("North", PileUI.getPile().getSubSiteName());
    }

    @Test
    public void deletedPileComesBackWithUndo() throws Exception {
        File site = project("Site", "");
        User.savedPile(site, "1", Globals.DefaultSubSite);
        File two = User.savedPile(site, "2", Globals.DefaultSubSite);
        ProjectUI ui = open("Site");
        ListView piles = ui.findViewById(R.id.pilesList);

        // Long-pressing position 1, pile 2, opens the options dialog, whose delete button asks for
        // confirmation naming the pile.
        User.longPressRow(piles, 1);
        User.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.deleteBtn);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(String.format(ui.getString(R.string.pileDeleteConfirm), "2"), shadowOf(confirm).getMessage());
        // Confirming removes both the pile's file and its row.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        User.idle();
        assertFalse(two.exists());
        assertEquals(List.of("1"), column(piles, "Pile"));

        // The snackbar's undo action restores the row and the file on disk.
        User.click(ui.getWindow().getDecorView(), com.google.android.material.R.id.snackbar_action);
        assertEquals(List.of("1", "2"), column(piles, "Pile"));
        assertEquals(2, site.listFiles((dir, name) -> name.endsWith(".pp")).length);
    }

    @Test
    public void pileOptionsShowInformationShareAndSummary() throws Exception {
        File site = project("Site", "");
        User.savedPile(site, "1", "North");
        User.savedPile(site, "2", "North");
        ProjectUI ui = open("Site");
        ListView piles = ui.findViewById(R.id.pilesList);

        User.longPressRow(piles, 0);
        // The info button shows a message that starts with the pile's name.
        User.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.infoBtn);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Pile name: 1"));

        User.longPressRow(piles, 1);
        // The share button and toolbar item 3 are each expected to start a chooser for the shared
        // zip.
        User.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.shareBtn);
        assertSharedZip(ui);
        Toolbar toolbar = ui.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(3, 0);
        assertSharedZip(ui);

        // Toolbar item 2 opens the summary, where the North row and the Total row both count 2
        // piles.
        toolbar.getMenu().performIdentifierAction(2, 0);
        String summary = summaryText(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
        assertTrue(summary, summary.contains(String.format("%-15s %-6s %-6s\n", "North", 2, 0)));
        assertTrue(summary, summary.contains(String.format("%-15s %-6s %-6s\n", "Total", 2, 0)));
    }

    /**
     * Searches the view tree depth-first for the first TextView whose text starts with Subsite,
     * and returns null if none is found.
     */
    private static String summaryText(View view) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith("Subsite"))
            return ((TextView) view).getText().toString();
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                String text = summaryText(((android.view.ViewGroup) view).getChildAt(i));
                if (text != null) return text;
            }
        return null;
    }

    /**
     * getNextStartedActivity takes the next queued intent, so each call checks a separate share.
     * The chooser wraps a send intent whose stream is a file provider URI.
     */
    private static void assertSharedZip(Activity ui) throws Exception {
        Intent chooser = shadowOf(ui).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("quarorex.PET.fileprovider", stream.getAuthority());
        // The zip is written to the external cache, named after the Site folder, and must hold
        // three entries.
        try (ZipFile zip = new ZipFile(new File(ui.getExternalCacheDir(), "Site.PETProject"))) {
            assertEquals(3, zip.size());
        }
    }

    @Test
    public void subSiteSpinnerSwitchesTheList() throws Exception {
        File site = project("Site", "");
        User.savedPile(site, "A1", "North");
        User.savedPile(site, "B1", "South");
        ProjectUI ui = open("Site");
        Spinner spinner = ui.findViewById(R.id.subSiteSpinner);
        ListView piles = ui.findViewById(R.id.pilesList);
        // With two subsites the spinner is shown and the list starts on North. Choosing entry 1
        // shows only South's pile.
        assertEquals(View.VISIBLE, spinner.getVisibility());
        assertEquals(List.of("A1"), column(piles, "Pile"));
        spinner.setSelection(1);
        User.idle();
        assertEquals(List.of("B1"), column(piles, "Pile"));

        User.savedPile(project("Single", ""), "1", "North");
        // A project with a single subsite hides the spinner.
        assertEquals(View.GONE, open("Single").findViewById(R.id.subSiteSpinner).getVisibility());
    }

    @Test
    public void titlesShowHideAndAreKeptOnBack() throws Exception {
        project("Site", "Old");
        ProjectUI ui = open("Site");
        View titles = ui.findViewById(R.id.titlesTable);
        // The titles table starts hidden, and the button toggles it.
        assertEquals(View.GONE, titles.getVisibility());
        User.click(ui, R.id.showTitlesButton);
        assertEquals(View.VISIBLE, titles.getVisibility());
        ((EditText) ui.findViewById(R.id.titleEdit)).setText("Bridge");
        ((EditText) ui.findViewById(R.id.subTitleEdit)).setText("North pier");
        // Edits made while the table is visible are kept after hiding it, and back saves them to
        // the project header on disk.
        User.click(ui, R.id.showTitlesButton);
        assertEquals(View.GONE, titles.getVisibility());
        ui.onBackPressed();

        // A fresh ProjectHeader reads the saved titles from the folder.
        ProjectHeader saved = new ProjectHeader();
        saved.open(new File(home, "Site"));
        assertEquals("Bridge", saved.getTitle());
        assertEquals("North pier", saved.getSubTitle());
    }

    @Test
    public void projectIsSavedOnPause() throws Exception {
        File site = project("Site", "Kept");
        File ini = new File(site, "project.ini");
        ProjectUI.setProjectFolderName("Site");
        ActivityController<ProjectUI> controller = Robolectric.buildActivity(ProjectUI.class).setup();
        // The header file is deleted after setup, so its return with the title shows that pausing
        // writes the project.
        assertTrue(ini.delete());
        controller.pause();
        ProjectHeader saved = new ProjectHeader();
        saved.open(site);
        assertEquals("Kept", saved.getTitle());
    }

    @Test
    public void corruptPileFileStillOpensTheProject() throws Exception {
        File site = project("Site", "");
        User.savedPile(site, "1", Globals.DefaultSubSite);
        // Writes a short malformed file with the pile extension next to a valid pile.
        try (FileOutputStream bad = new FileOutputStream(new File(site, "bad.pp"))) {
            bad.write(new byte[]{3, '3', '.', '0', 7, 4, 0});
        }
        // The project still opens with the valid pile, and an alert's message ends with the
        // bad-piles text for a count of 1.
        ProjectUI ui = open("Site");
        assertEquals(List.of("1"), column(ui.findViewById(R.id.pilesList), "Pile"));
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(error).getMessage().toString()
                .endsWith(String.format(ui.getString(R.string.badPilesFound), 1)));
    }
}
