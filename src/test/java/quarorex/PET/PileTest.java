/*
 * Drives the pile screen end to end with a simulated PET sensor. Setup resets the app's static
 * fields and grants the Bluetooth and location permissions. It also installs the sensor and
 * registers media info for the five sounds, so ShadowMediaPlayer can play them; every player
 * created is recorded in sounds. newPile opens a project folder and a new pile from its FAB. start
 * arms the sensor, blows adds impacts one at a time, and stop waits for the connector to return to
 * connected. The tests cover drawing, saving and reopening, pairing, rejected blows, steppers and
 * the wave-speed calculator, drags, dialogs, abort, naming rules, GPS, a restart via settings, and
 * disconnecting while connecting.
 */
package quarorex.PET;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class PileTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final File home = new File(PreferencesUI.getHomeFolder());
    /**
     * Filled by the create listener in creation order; lastSound reads the newest entry.
     */
    private final List<ShadowMediaPlayer> sounds = new ArrayList<>();
    private PetSensor sensor;
    private ProjectUI project;
    private PileUI screen;

    @Before
    public void setUp() throws Exception {
        AppProcess.fresh();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION);
        sensor = PetSensor.install();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
        // ShadowMediaPlayer plays only data sources it has media info for. Each sound is given a
        // 100 ms duration and no preparation delay.
        for (int sound : new int[]{R.raw.blow_good, R.raw.blow_bad, R.raw.blow_rejected, R.raw.sensor_connected, R.raw.stop_sampling})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://quarorex.PET/" + sound),
                    new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    /** Opens the project folder and a new pile from its FAB. */
    private void newPile(String folder) throws Exception {
        // The folder name must be set before ProjectUI starts, since it opens that folder.
        ProjectUI.setProjectFolderName(folder);
        project = Robolectric.setupActivity(ProjectUI.class);
        User.click(project, R.id.newPileFab);
        screen = (PileUI) StartApp.startNext();
    }

    private Pile pile() {
        return PileUI.getPile();
    }

    private String status() {
        return ((TextView) screen.findViewById(R.id.StatusLine)).getText().toString();
    }

    private void name(String name) {
        User.click(screen, R.id.name_btn);
        User.answerInput(name);
    }

    private void start() throws Exception {
        User.click(screen, R.id.startStopFab);
        // Arming is complete only once the sensor reports armed and the status line has switched
        // to the battery reading.
        PetSensor.waitFor(() -> sensor.isArmed() && status().startsWith("Battery"));
        assertEquals(IPETInterface.PETState.armed, DataSourceFactory.Current().getState());
    }

    private void blows(int count, float length_m) throws Exception {
        for (int i = 0; i < count; i++) {
            // The expected count is taken before the blow, so each loop step waits for exactly one
            // more impact in the average.
            int expected = pile().AvgOf() + 1;
            sensor.blow(length_m, 4000);
            PetSensor.waitFor(() -> pile().AvgOf() == expected);
            assertEquals(expected, pile().AvgOf());
        }
    }

    private void stop() throws Exception {
        User.click(screen, R.id.startStopFab);
        // Stopping leaves the connector connected, not disconnected.
        PetSensor.waitFor(() -> DataSourceFactory.Current().getState() == IPETInterface.PETState.connected);
    }

    private int lastSound() {
        return sounds.get(sounds.size() - 1).getSourceResId();
    }

    @SuppressWarnings("unchecked")
    private static String cell(ListView list, int row, String key) {
        // Each list row is a map from column name to its text; trim removes the padding added for
        // alignment.
        return ((Map<String, String>) list.getAdapter().getItem(row)).get(key).trim();
    }

    @Test
    public void newPileOpensBlankWithItsHelpText() throws Exception {
        newPile("Site");
        assertTrue(pile().isBlank());
        View view = screen.findViewById(R.id.pileView);
        // The drawn bitmap covers the whole window, so view pixels are offset by the view's
        // position in the window.
        Bitmap shown = StartApp.drawn(screen);
        int[] location = new int[2];
        view.getLocationInWindow(location);
        int highlighted = 0;
        // This counts highlight-colored pixels in the top third of the pile view; more than 500
        // shows the help text was drawn on a blank pile.
        for (int x = 0; x < view.getWidth(); x++)
            for (int y = 0; y < view.getHeight() / 3; y++)
                if (shown.getPixel(location[0] + x, location[1] + y) == PreferencesUI.getColors().HighlightFont)
                    highlighted++;
        assertTrue("help text pixels: " + highlighted, highlighted > 500);
    }

    @Test
    public void testsAPileWithTheSensorSavesAndReopensIt() throws Exception {
        newPile("Site");
        name("1");
        start();
        assertEquals("Battery 3.7V", status());
        blows(3, 9);
        StartApp.drawn(screen);
        assertEquals(9, pile().getLengthMark_m(), 0.3);
        // A matching line reads like "  avg of 3 | L:  9.0m | BAT:3.7V", with the padding before
        // the numbers left free.
        assertTrue(status(), status().matches(" *avg of 3 \\| L: *9\\.\\dm \\| BAT:3\\.7V"));
        assertEquals(R.raw.blow_good, lastSound());
        // After one second every 100 ms sound has finished, and each player must be in the END
        // state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (ShadowMediaPlayer sound : sounds)
            assertEquals(ShadowMediaPlayer.State.END, sound.getState());

        stop();
        // Back ends the screen, and its result is handed to the project screen, which saves the
        // pile as A_1_<id>.pp and lists it.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(screen.isFinishing());
        StartApp.returnResult(project, screen);
        File saved = pile().getFile();
        assertTrue(saved.getName(), saved.getName().matches("A_1_\\d+\\.pp") && saved.exists());
        ListView piles = project.findViewById(R.id.pilesList);
        int row = 0;
        while (!cell(piles, row, "Pile").equals("1")) row++;
        assertTrue(cell(piles, row, "Length").matches("9\\.\\dm"));
        assertTrue(cell(piles, row, "Date").matches("\\d{4}-\\d+-\\d+"));

        User.tapRow(piles, row);
        screen = (PileUI) StartApp.startNext();
        assertEquals(3, pile().AvgOf());
        // A pile opened from the list is loaded in full, not shrinked.
        assertFalse(pile().isShrinked());
    }

    @Test
    public void sensorFoundBySearchingIsPairedAndArmed() throws Exception {
        // The installed sensor is switched off and replaced with one that is not paired, so arming
        // has to search for it.
        sensor.switchOff();
        sensor = PetSensor.install(false);
        newPile("Site");
        start();
        Intent found = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(BluetoothDevice.ACTION_FOUND, found.getAction());
        BluetoothDevice device = found.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        // The device found by discovery is paired with the PIN "1234".
        assertEquals("1234", new String(shadowOf(device).getPin()));
    }

    @Test
    public void upwardWaveIsDrawnAndGuessedFlipped() throws Exception {
        // UpDown "1" turns the wave upward: the highest point of the averaged plot must land in
        // the top tenth of the view.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("UpDown", "1").commit();
        newPile("Site");
        start();
        blows(2, 9);
        StartApp.drawn(screen);
        assertEquals(9, pile().getLengthMark_m(), 0.3);
        float highest = Float.MAX_VALUE;
        for (PointF point : (PointF[]) hidden(Impact.class, impacts(pile()).GetAverage(), "mPoly"))
            highest = Math.min(highest, point.y);
        assertTrue(highest < screen.findViewById(R.id.pileView).getHeight() * 0.1f);
    }

    @Test
    public void badBlowsAreRefusedAndAutoSortKeepsTheBest() throws Exception {
        // AutoSort "2" lets the pile refuse a blow that does not fit those already kept.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("AutoSort", "2").commit();
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        newPile("Site");
        start();
        // A too-strong blow plays the bad sound and vibrates for 250 ms.
        sensor.blow(9, 4000, 40, 31000);
        PetSensor.waitFor(() -> status().equals(app.getString(R.string.tooStrong)));
        assertEquals(app.getString(R.string.tooStrong), status());
        assertEquals(R.raw.blow_bad, lastSound());
        assertEquals(250, shadowOf(vibrator).getMilliseconds());

        // A blow refused by the smart trigger leaves the pile blank.
        sensor.blow(9, 4000, 8, 6000);
        PetSensor.waitFor(() -> status().equals(app.getString(R.string.rejectedBySmartTrigger)));
        assertEquals(app.getString(R.string.rejectedBySmartTrigger), status());
        assertTrue(pile().isBlank());

        blows(2, 9);
        // After two good 9 m blows, a 5 m blow is refused by auto sort with the rejected sound and
        // a 100 ms vibration, and the count stays at 2.
        sensor.blow(5, 4000);
        PetSensor.waitFor(() -> status().equals(app.getString(R.string.rejectedByAutoSort)));
        assertEquals(app.getString(R.string.rejectedByAutoSort), status());
        assertEquals(R.raw.blow_rejected, lastSound());
        assertEquals(100, shadowOf(vibrator).getMilliseconds());
        assertEquals(2, pile().AvgOf());
    }

    private static void touch(View view, float x, float y, int action) {
        long now = SystemClock.uptimeMillis();
        // Downtime and event time are both now, and no meta keys are pressed, so a single event
        // stands alone.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static void tapHalf(View selector, boolean right) {
        // Touches the left or right quarter at mid height; on the steppers below, the left half
        // steps down and the right half steps up.
        touch(selector, selector.getWidth() * (right ? 0.75f : 0.25f), selector.getHeight() / 2f, MotionEvent.ACTION_DOWN);
    }

    @Test
    public void steppersAndWaveSpeedCalculator() throws Exception {
        newPile("Site");
        TextView filter = screen.findViewById(R.id.filter_btn);
        // Starting from 2, one step down gives 1, and two steps up give "Filter 3".
        tapHalf(filter, false);
        assertEquals(1, pile().getFilterPasses());
        tapHalf(filter, true);
        tapHalf(filter, true);
        assertEquals("Filter 3", filter.getText().toString());
        TextView speed = screen.findViewById(R.id.velocity_btn);
        tapHalf(speed, true);
        // One step up adds 50 m/s, giving 4050.
        assertEquals("Speed 4050m/s", speed.getText().toString());
        TextView sharp = screen.findViewById(R.id.sharp_btn);
        tapHalf(sharp, false);
        tapHalf(sharp, false);
        assertEquals(0, pile().getSharpening());

        // The calculator opens at 3850. Age one step up gives 8 days and 3900; grade down gives
        // 3850, grade up returns to 3900, and OK copies that into the pile and the speed button.
        User.click(screen, R.id.waveSpeedCalcBtn);
        Dialog calculator = ShadowDialog.getLatestDialog();
        TextView result = calculator.findViewById(R.id.waveSpeedText);
        assertEquals("3850", result.getText().toString());
        tapHalf(calculator.findViewById(R.id.concreteAgeBtn), true);
        assertEquals("Age 8 days", ((TextView) calculator.findViewById(R.id.concreteAgeBtn)).getText().toString());
        assertEquals("3900", result.getText().toString());
        tapHalf(calculator.findViewById(R.id.concreteGradeBtn), false);
        assertEquals("3850", result.getText().toString());
        tapHalf(calculator.findViewById(R.id.concreteGradeBtn), true);
        User.click(calculator.getWindow().getDecorView(), R.id.okBtn);
        assertEquals(3900, pile().getVelocity_mps(), 0);
        assertEquals("Speed 3900m/s", speed.getText().toString());
    }

    @Test
    public void deleteUndeleteAndResetImpacts() throws Exception {
        newPile("Site");
        start();
        blows(3, 9);
        View delete = screen.findViewById(R.id.delImpact_btn);
        View undelete = screen.findViewById(R.id.undeleteImpact_btn);
        // Undelete stays hidden until something has been deleted, and hides again after
        // undeleting.
        assertEquals(View.GONE, undelete.getVisibility());
        User.click(screen, R.id.delImpact_btn);
        assertEquals(2, pile().AvgOf());
        assertEquals(View.VISIBLE, undelete.getVisibility());
        User.click(screen, R.id.undeleteImpact_btn);
        assertEquals(3, pile().AvgOf());
        assertEquals(View.GONE, undelete.getVisibility());

        // A plain click only shows a hint to long-click; the long click empties the pile and hides
        // delete.
        User.click(screen, R.id.reset_btn);
        assertEquals(app.getString(R.string.longClickToReset), status());
        assertEquals(3, pile().AvgOf());
        screen.findViewById(R.id.reset_btn).performLongClick();
        assertTrue(pile().isBlank());
        assertEquals(View.GONE, delete.getVisibility());
    }

    @Test
    public void touchDragsSetTheMarksScaleAndAmplification() throws Exception {
        newPile("Site");
        start();
        blows(3, 9);
        View view = screen.findViewById(R.id.pileView);
        StartApp.drawn(screen);
        Pile pile = pile();
        // 62 × 4000 / (2 × 50000) = 2.48 m. This must match the screen's own pre-trigger offset so
        // the converter puts the drag targets on the marks.
        float preTrigger_m = 62 * 4000f / (2 * 50000f);
        CoordsConverter screenOf = new CoordsConverter(new Rect(0, 0, view.getWidth(), view.getHeight()),
                preTrigger_m, pile.getLengthScale_m(), 4000, 50000);
        float middle = view.getHeight() / 2f;

        // The planned length is dragged along the top edge, the length mark at mid height, and the
        // end of line from its plotted point.
        drag(view, screenOf.lengthToScreenX(pile.getPlannedLength()), 0, screenOf.lengthToScreenX(6), 0);
        assertEquals(6, pile.getPlannedLength(), 0.2);
        drag(view, screenOf.lengthToScreenX(pile.getLengthMark_m()), middle, screenOf.lengthToScreenX(8), middle);
        assertEquals(8, pile.getLengthMark_m(), 0.2);
        PointF endOfLine = impacts(pile).GetAverage().getEOL();
        drag(view, endOfLine.x, endOfLine.y, screenOf.lengthToScreenX(11), endOfLine.y);
        assertEquals(11, pile.getEndOfLine_m(), 0.2);
        // The view is shrunk by 100 px and redrawn; its clip rectangle must follow the new height
        // before the view is restored.
        view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom() - 100);
        StartApp.drawn(screen);
        assertEquals(view.getHeight(), ((Rect) hidden(PileView.class, view, "mClipRect")).height());
        view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom() + 100);
        StartApp.drawn(screen);
        float bottom = view.getHeight() - 5;
        // Dragging along the bottom edge from 4 m to 2 m changes the length scale to 28 m.
        drag(view, screenOf.lengthToScreenX(4), bottom, screenOf.lengthToScreenX(2), bottom);
        assertEquals(28, pile.getLengthScale_m());

        StartApp.drawn(screen);
        RectF amp = (RectF) hidden(Pile.class, pile, "mAmpLabelRect");
        // Dragging the amplification label up to 30% of the height raises the amplification above
        // 10.
        drag(view, amp.centerX(), amp.centerY(), amp.centerX(), view.getHeight() * 0.3f);
        assertTrue(String.valueOf(pile.getAmplification()), pile.getAmplification() > 10);
    }

    @Test
    public void gridTicksInFeetFallOnFeet() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("Units", "1").commit();
        newPile("Site");
        View view = screen.findViewById(R.id.pileView);
        Bitmap shown = StartApp.drawn(screen);
        int[] location = new int[2];
        view.getLocationInWindow(location);
        // Here the pre-trigger sample count comes from Settings.PreTrigger, truncated to an int,
        // since this pile has no impacts yet.
        float preTrigger_m = (int) (Settings.PreTrigger / 0.04f) * 4000 / (2 * 50000f);
        CoordsConverter screenOf = new CoordsConverter(new Rect(0, 0, view.getWidth(), view.getHeight()),
                preTrigger_m, pile().getLengthScale_m(), 4000, 50000);
        // 1 ft is 0.3048 m; the tick is looked for at 47% of the height.
        int x = location[0] + (int) screenOf.lengthToScreenX((float) UnitsHelper.FeetToMeters(1));
        int y = location[1] + (int) (view.getHeight() * 0.47f);
        int brightest = 0;
        // The brightest red of three neighbouring pixels is taken so a tick landing one pixel off
        // still counts.
        for (int dx = -1; dx <= 1; dx++)
            brightest = Math.max(brightest, Color.red(shown.getPixel(x + dx, y)));
        assertTrue("tick at 1 ft: " + brightest, brightest > Color.red(PreferencesUI.getColors().gridLine) / 2);
    }

    /** What the screen shows of the pile but keeps private: where a finger must land. */
    private static Object hidden(Class<?> type, Object owner, String name) throws Exception {
        // getDeclaredField finds only fields declared on type itself, not inherited ones.
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static ImpactsList impacts(Pile pile) throws Exception {
        return (ImpactsList) hidden(Pile.class, pile, "mImpacts");
    }

    private static void drag(View view, float fromX, float fromY, float toX, float toY) {
        // A drag is one down, one move straight to the target, and one up.
        touch(view, fromX, fromY, MotionEvent.ACTION_DOWN);
        touch(view, toX, toY, MotionEvent.ACTION_MOVE);
        touch(view, toX, toY, MotionEvent.ACTION_UP);
    }

    @Test
    public void subSiteAndNotesDialogs() throws Exception {
        File sites = new File(home, "Sites");
        // Two saved piles give the sub-site spinner two choices, North and South.
        User.savedPile(sites, "N1", "North");
        User.savedPile(sites, "S1", "South");
        new File(sites, "project.ini").createNewFile();
        newPile("Sites");

        User.click(screen, R.id.subsite_btn);
        Dialog dialog = ShadowDialog.getLatestDialog();
        Spinner spinner = dialog.findViewById(R.id.sub_sites_spinner);
        // The other item is selected, and the idle lets the selection reach the text field before
        // it is read.
        spinner.setSelection(spinner.getSelectedItemPosition() == 0 ? 1 : 0);
        User.idle();
        String chosen = (String) spinner.getSelectedItem();
        assertEquals(chosen, ((EditText) dialog.findViewById(R.id.edit_sub_site)).getText().toString());
        User.click(dialog.getWindow().getDecorView(), R.id.okBtn);
        assertEquals(chosen, pile().getSubSiteName());

        User.click(screen, R.id.subsite_btn);
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_sub_site)).setText("East");
        User.click(dialog.getWindow().getDecorView(), R.id.okBtn);
        assertEquals("East", pile().getSubSiteName());
        User.click(screen, R.id.subsite_btn);
        dialog = ShadowDialog.getLatestDialog();
        // Reopening the dialog and pressing OK without changes keeps "East", so the dialog starts
        // from the pile's current sub-site.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        User.click(dialog.getWindow().getDecorView(), R.id.okBtn);
        assertEquals("East", pile().getSubSiteName());

        User.click(screen, R.id.notes_btn);
        User.answerInput("cracked head");
        assertEquals("cracked head", pile().getRemarks());
    }

    @Test
    public void longPressAbortReturnsCanceled() throws Exception {
        newPile("Site");
        User.click(screen, R.id.abort_btn);
        // A plain click only shows a hint to long-click; the long press is what finishes the
        // screen.
        assertEquals(app.getString(R.string.longClickToAbort), status());
        assertFalse(screen.isFinishing());
        screen.findViewById(R.id.abort_btn).performLongClick();
        assertTrue(screen.isFinishing());
        StartApp.returnResult(project, screen);
        // The project screen shows the cancel message in a snackbar after taking the result.
        TextView snackbar = project.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(app.getString(R.string.canceled), snackbar.getText().toString());
    }

    @Test
    public void pileWithoutNameOrWithDuplicateNameComesBack() throws Exception {
        // A pile named "1" already exists in the default sub-site, so naming the new pile "1" is
        // refused further down.
        User.savedPile(new File(home, "Site"), "1", Globals.DefaultSubSite);
        new File(home, "Site/project.ini").createNewFile();
        newPile("Site");
        User.click(screen, R.id.save_btn);
        StartApp.returnResult(project, screen);
        // A refused save reopens the pile screen with the reason in its status line.
        screen = (PileUI) StartApp.startNext();
        assertEquals(app.getString(R.string.pleaseEnterPileName), status());

        name("1");
        User.click(screen, R.id.save_btn);
        StartApp.returnResult(project, screen);
        screen = (PileUI) StartApp.startNext();
        assertEquals(String.format(app.getString(R.string.subSiteAlreadyContainsPile), "1"), status());
    }

    @Test
    public void gpsFixWhileArmedIsSavedAndShownOnAMap() throws Exception {
        newPile("Site");
        name("G1");
        start();
        // A configuration change while armed must not register a second location listener.
        screen.onConfigurationChanged(screen.getResources().getConfiguration());
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        assertEquals(1, shadowOf(locations).getLocationUpdateListeners().size());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(32.5);
        fix.setLongitude(34.75);
        fix.setAccuracy(4);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Idle runs the posted location delivery before the blow.
        User.idle();
        blows(1, 9);
        stop();
        // Stopping removes the location listener.
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        User.click(screen, R.id.save_btn);
        StartApp.returnResult(project, screen);

        User.tapRow(project.findViewById(R.id.pilesList), 0);
        screen = (PileUI) StartApp.startNext();
        assertEquals(32.5, pile().getLocation().getLatitude(), 1e-6);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.locationButton).getVisibility());
        assertTrue(ShadowLog.getLogsForTag("Quarorex.Tracker").stream().noneMatch(log -> log.msg.contains("clickLocationBtn")));
        User.click(screen, R.id.locationButton);
        Intent map = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The coordinates are written with six decimals and the pile name in parentheses.
        assertEquals("geo:0,0?q=32.500000,34.750000(G1)?z=20", map.getDataString());
    }

    @Test
    public void pileRestartedAfterSettingsStillReturnsToTheProject() throws Exception {
        newPile("Site");
        name("M1");
        User.click(screen, R.id.menu_btn);
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(PreferencesUI.class.getName(), settings.getComponent().getClassName());
        // A cancelled settings result finishes the pile screen, which starts itself again.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertTrue(screen.isFinishing());

        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        // With FLAG_ACTIVITY_FORWARD_RESULT, the restarted screen's result still reaches the
        // project screen, which then lists "M1".
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        screen = (PileUI) StartApp.startNext();
        User.click(screen, R.id.save_btn);
        StartApp.returnResult(project, screen);
        assertEquals("M1", cell(project.findViewById(R.id.pilesList), 0, "Pile"));
        assertTrue(pile().getFile().exists());
    }

    @Test
    public void disconnectWhileConnectingEndsDisconnected() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        // The UUID is the standard Bluetooth Serial Port Profile one; blockConnect holds connect()
        // on this socket until unblockConnect.
        ShadowBluetoothSocket socket = shadowOf(device.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")));
        socket.blockConnect();
        newPile("Site");
        User.click(screen, R.id.startStopFab);
        assertEquals(IPETInterface.PETState.connecting, DataSourceFactory.Current().getState());
        // The disconnect comes while connect() is still blocked.
        DataSourceFactory.Current().disconnect();
        socket.unblockConnect();
        // About a second of idling lets the connection attempt end.
        for (int i = 0; i < 100; i++) {
            User.idle();
            Thread.sleep(10);
        }
        // After the blocked connect is released, the sensor must not end up armed, discovery must
        // be stopped, and the state must be disconnected.
        assertFalse(sensor.isArmed());
        assertFalse(adapter.isDiscovering());
        assertEquals(IPETInterface.PETState.disconnected, DataSourceFactory.Current().getState());
    }
}
