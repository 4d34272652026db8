/*
 * Checks, under Robolectric, the project rules behind the pile and project screens: suggested and
 * incremented pile names, pile ordering, the subsite chosen after a delete, per-subsite summary
 * rows, save validation with its prompts, INI reading and writing, and file name checks. Most
 * tests build a project in a Rules folder under the home folder through projectWith. That helper
 * writes each pile to disk and also registers it, so later checks see both the files and the
 * in-memory list.
 */
package quarorex.PET;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ProjectRulesTest {
    private final File home = new File(PreferencesUI.getHomeFolder());

    /**
     * Arguments come in name and subsite pairs; an odd count reads past the end of the array at i
     * + 1.
     */
    private Project projectWith(String... namesAndSubSites) throws Exception {
        Project project = new Project();
        project.createNew(new File(home, "Rules"));
        for (int i = 0; i < namesAndSubSites.length; i += 2) {
            Pile pile = new Pile();
            pile.setPileName(namesAndSubSites[i]);
            pile.setSubSiteName(namesAndSubSites[i + 1]);
            // Writing the pile file matters in pileNameSuggestions, where ProjectUI later opens
            // the Rules folder from disk and must find truck-24 there.
            pile.save(project.getPath());
            project.addIfNew(pile);
        }
        return project;
    }

    @Test
    public void pileNameSuggestions() throws Exception {
        Project project = projectWith();
        // With no last-used name the suggestion starts at 1.
        assertEquals("1", project.getSuggestedNewPileName(1));
        project.setLastUsedName("P09");
        // The digit tail is stepped and keeps its width: P09 plus 1 gives P10.
        assertEquals("P10", project.getSuggestedNewPileName(1));
        project.setLastUsedName("A");
        // A name without digits gets 1 appended: A gives A1.
        assertEquals("A1", project.getSuggestedNewPileName(1));
        project.setLastUsedName("12");
        // A negative step counts down: 12 minus 1 gives 11.
        assertEquals("11", project.getSuggestedNewPileName(-1));
        project.setLastUsedName("X99999999999");
        // An eleven-digit tail is not stepped; the expected suggestion falls back to X1.
        assertEquals("X1", project.getSuggestedNewPileName(1));

        ProjectUI.setProjectFolderName("Rules");
        // ProjectUI opens the folder named Rules, which already holds truck-24, so incrementName
        // can see that this name is taken.
        projectWith("truck-24", Globals.DefaultSubSite);
        ProjectUI ui = Robolectric.setupActivity(ProjectUI.class);
        assertEquals("truck-23", ui.incrementName("truck-22", 1));
        // Stepping truck-23 lands on the existing truck-24, so null is expected instead of a
        // duplicate name.
        assertNull(ui.incrementName("truck-23", 1));
        // Counting down, P010 minus 1 is expected as P9, without the zero padding.
        assertEquals("P9", ui.incrementName("P010", -1));
        // Counting down from 1 yields null rather than Pile0.
        assertNull(ui.incrementName("Pile1", -1));
        // Unlike the suggestion, a name with no digits gives null here, and so does the
        // eleven-digit number below.
        assertNull(ui.incrementName("Pile", 1));
        assertNull(ui.incrementName("99999999999", 1));
    }

    @Test
    public void pilesSortNumbersAsNumbersAndTextIgnoringCase() {
        // PileComparator is an inner class, so it needs an enclosing Project instance.
        Project.PileComparator comparator = new Project().new PileComparator();
        // Digit-only names compare by value: 2 sorts before 10, and 7 equals 07.
        assertTrue(comparator.compare(named("2"), named("10")) < 0);
        assertTrue(comparator.compare(named("10"), named("2")) > 0);
        assertEquals(0, comparator.compare(named("7"), named("07")));
        // Text compares without case, so b2 sorts after A10 on the letter alone, and abc equals
        // ABC.
        assertTrue(comparator.compare(named("b2"), named("A10")) > 0);
        assertEquals(0, comparator.compare(named("abc"), named("ABC")));
        // An empty name sorts first, and an eleven-digit name still sorts after 2.
        assertTrue(comparator.compare(named(""), named("1")) < 0);
        assertTrue(comparator.compare(named("99999999999"), named("2")) > 0);
        // Digit-only names come before a name that mixes in letters, even 2 before 1a, which a
        // plain character comparison would reverse.
        assertTrue(comparator.compare(named("2"), named("1a")) < 0);
        assertTrue(comparator.compare(named("10"), named("1a")) < 0);
    }

    @Test
    public void subSitesAfterDeleteClearAndInSummary() throws Exception {
        Project project = projectWith("N1", "North", "S1", "South");
        // With South shown, pile 0 is S1. Once S1 is deleted only N1 remains, and the selection is
        // expected to move to N1's subsite, North.
        project.setSubSite("South");
        project.delete(project.getPile(0));
        assertEquals("North", project.getSubSite());
        assertEquals("N1", project.getPile(0).getPileName());

        File cases = new File(home, "Cases");
        // Subsite names that differ only in case are kept as separate subsites.
        User.savedPile(cases, "N1", "North");
        User.savedPile(cases, "n2", "north");
        Project opened = new Project();
        opened.open(cases);
        assertTrue(opened.isLoaded());
        String summary = opened.SummaryText();
        // Each summary row is the subsite name padded to 15 characters, followed by two values
        // padded to 6. Here each subsite shows 1 pile and 0 in the last column.
        assertTrue(summary, summary.contains(String.format("%-15s %-6s %-6s\n", "North", 1, 0)));
        assertTrue(summary, summary.contains(String.format("%-15s %-6s %-6s\n", "north", 1, 0)));

        // clear unloads the project. A freshly cleared project with no piles still keeps a subsite
        // that is set afterwards.
        opened.clear();
        assertFalse(opened.isLoaded());
        Project fresh = new Project();
        fresh.clear();
        fresh.setSubSite("West");
        assertEquals("West", fresh.getSubSite());
    }

    /**
     * Builds an unsaved pile with only a name, for the comparator and save checks.
     */
    private static Pile named(String name) {
        Pile pile = new Pile();
        pile.setPileName(name);
        return pile;
    }

    @Test
    public void canSavePileRefusesBlankNamesAndDuplicates() throws Exception {
        Project project = projectWith("P1", "North");
        Pile pile = named(" ");
        // A name of a single space counts as blank, and the refusal leaves its message in the
        // pile's prompt.
        assertFalse(project.canSavePile(pile));
        assertEquals(PETApplication.getResourceString(R.string.pleaseEnterPileName), pile.getPrompt());

        pile = named("P2");
        // An empty subsite is refused even when the name is valid.
        pile.setSubSiteName("");
        assertFalse(project.canSavePile(pile));
        assertEquals(PETApplication.getResourceString(R.string.subSiteMustNotBeEmpty), pile.getPrompt());

        pile = named("p1");
        // p1 in NORTH clashes with P1 in North, since both the name and the subsite compare
        // without case. The prompt is formatted with the new pile's name.
        pile.setSubSiteName("NORTH");
        assertFalse(project.canSavePile(pile));
        assertEquals(String.format(PETApplication.getResourceString(R.string.subSiteAlreadyContainsPile), "p1"),
                pile.getPrompt());

        // Moving the pile to another subsite removes the clash, and a successful check clears the
        // prompt to null.
        pile.setSubSiteName("South");
        assertTrue(project.canSavePile(pile));
        assertNull(pile.getPrompt());
        // A pile already in the project does not clash with itself.
        Pile saved = project.getPile(0);
        assertTrue(project.canSavePile(saved));
    }

    @Test
    public void iniFileReadsWritesAndStartsEmptyWhenMissing() throws Exception {
        File file = new File(home, "test.ini");
        // Reading a file that has not yet been written returns the default given to each typed
        // getter.
        INIFile missing = new INIFile(file.getPath());
        assertEquals("none", missing.get("Titles", "Title", "none"));
        assertEquals(5, missing.get("General", "Count", 5));

        missing.set("Titles", "Title", "Bridge");
        missing.set("Titles", "SubTitle", "North");
        missing.set("General", "Count", 3);
        missing.set("General", "Ready", true);
        missing.set("General", "Depth", 12.3456789);
        // The same key in two sections is kept apart, and setting a key again replaces its value.
        missing.set("General", "Title", "Other");
        missing.set("Titles", "Title", "Bridge 2");
        missing.save();

        byte[] bytes = Files.readAllBytes(file.toPath());
        // The saved file opens with FF FE, the UTF-16LE byte-order mark, and the rest decodes as
        // UTF-16LE.
        assertEquals((byte) 0xFF, bytes[0]);
        assertEquals((byte) 0xFE, bytes[1]);
        // Within a section, keys are written in sorted order, SubTitle before Title, one per line
        // ending in a line feed.
        assertTrue(new String(bytes, StandardCharsets.UTF_16LE).contains("[Titles]\nSubTitle=North\nTitle=Bridge 2\n"));

        INIFile read = new INIFile(file.getPath());
        // Section and key lookups ignore case.
        assertEquals("Bridge 2", read.get("titles", "title", ""));
        assertEquals("North", read.get("Titles", "SubTitle", ""));
        assertEquals("Other", read.get("General", "Title", ""));
        assertEquals(3, read.get("General", "Count", 0));
        assertTrue(read.get("General", "Ready", false));
        // A double round-trips exactly, as the zero delta requires, and a missing key returns its
        // default.
        assertEquals(12.3456789, read.get("General", "Depth", 0.0), 0);
        assertEquals(1.5, read.get("General", "Missing", 1.5), 0);
        // A stored value that is not an integer, Bridge 2, falls back to the integer default 7.
        assertEquals(7, read.get("Titles", "Title", 7));
    }

    @Test
    public void validFileNames() {
        // Inner spaces are allowed. Uppercase NUL is accepted, while lowercase nul is rejected
        // below.
        assertTrue(Helpers.isValidFileName("Bridge 2"));
        assertTrue(Helpers.isValidFileName("NUL"));
        assertFalse(Helpers.isValidFileName(""));
        // Each of these separator, wildcard, quote, plus and tab characters makes a name invalid.
        for (String bad : new String[]{"a/b", "a\\b", "a:b", "a*b", "a?b", "a|b", "a\"b", "a<b", "a+b", "a\tb"})
            assertFalse(bad, Helpers.isValidFileName(bad));
        // Reserved device names are rejected, also when they carry an extension, as in lpt2.txt.
        for (String reserved : new String[]{"nul", "aux", "con", "COM1", "lpt2.txt"})
            assertFalse(reserved, Helpers.isValidFileName(reserved));
        // Leading or trailing spaces are rejected.
        assertFalse(Helpers.isValidFileName(" Bridge"));
        assertFalse(Helpers.isValidFileName("Bridge "));
        // Each invalid character is replaced by an underscore: a/b:c gives a_b_c.
        assertEquals("a_b_c", Helpers.MakeValidFileName("a/b:c"));
    }
}
