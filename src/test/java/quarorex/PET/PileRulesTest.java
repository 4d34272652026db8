/*
 * Tests rules that sit below the screens. These cover how BTPETParser frames bytes, the trigger
 * window of BTPET_connector, the smart-trigger width check and plot caching of Impact, and saving
 * and loading a Pile in the current and the older 2.0 layout. They also cover the FileBinary
 * streams, ImpactsList iteration, wave-speed rescaling and unit formatting. Most tests build
 * synthetic blows with blowAt and wrap them in Impacts using the PRE and POST sample counts. Only
 * the data-source test resets the app's static fields, because it depends on the Bluetooth
 * connector held in DataSourceFactory.
 */
package quarorex.PET;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Rect;
import android.location.Location;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PileRulesTest {
    /**
     * PRE and POST are the sample counts kept before and after the trigger point; buffers here are
     * PRE + POST + 201 = 1138 samples long.
     */
    private static final int PRE = 62, POST = 875;

    /** Records what the connector and the pile report. */
    private static class Recorder implements IPETInterface.IPETInterfaceEvents, Pile.IPileEvents {
        /**
         * Only impacts and connecting callbacks are recorded; every other event is ignored.
         */
        final List<Impact> impacts = new ArrayList<>();
        int connecting;
        public void onPETImpact(Impact impact) { impacts.add(impact); }
        public void onPETHint(String message) {}
        public void onPETConnected() {}
        public void onPETDisconnected() {}
        public void onPETMessage(String message) {}
        public void onPETBattery(int batteryVoltage) {}
        public void onPETArming() {}
        public void onPETArmed() {}
        public void onPETDisrming() {}
        public void onPETDisarmed() {}
        public void onPETError(int errorCode) {}
        public void onPETConnecting() { connecting++; }
        public void onPileHint(String text) {}
        public void onPileRejectedImpact(Pile.ImpactRejectionCode reason) {}
        public void onPileChanged() {}
    }

    /** Samples as the parser hands them on: a blow of the given width starting at start. */
    private static int[] blowAt(int length, int start, int width) {
        int[] samples = new int[length];
        // Writes one swing of width samples from about −6000 up to about +6000, crossing zero at
        // its middle. For width 40, t = 19 gives −236 and t = 20 gives +236. The loop stops at the
        // buffer end, so a blow near the end is cut short.
        for (int t = 0; t < width && start + t < length; t++)
            samples[start + t] = (int) -Math.round(6000 * Math.cos(Math.PI * (t + 0.5) / width));
        return samples;
    }

    private static Impact impact(int width) {
        // The trigger index is the last negative sample of the swing; for width 40 that is 119.
        // PRE samples before it (from 57) and POST after it (up to 994) fit inside the 1138-sample
        // buffer.
        return new Impact(blowAt(PRE + POST + 201, 100, width), 100 + width / 2 - 1, PRE, POST);
    }

    private static Object plotOf(Impact impact) throws Exception {
        // Reads the private plot array by reflection so tests can compare its identity.
        java.lang.reflect.Field poly = Impact.class.getDeclaredField("mPoly");
        poly.setAccessible(true);
        return poly.get(impact);
    }

    private static boolean parseAll(BTPETParser parser, byte[] bytes) {
        boolean done = false;
        // Bytes are fed one at a time and only the result of the last byte is kept, so this is
        // true only when the final byte completes a frame the parser accepts.
        for (byte b : bytes) done = parser.parse(b);
        return done;
    }

    @Test
    public void parserReadsGoodFramesAndDropsBadOnes() {
        BTPETParser parser = new BTPETParser();
        byte[] good = PetSensor.frame('S', 1, -2, 300);
        assertTrue(parseAll(parser, good));
        assertEquals('S', parser.getDataType());
        // The parser hands back each value with its sign flipped: 1, −2, 300 becomes −1, 2, −300.
        assertArrayEquals(new int[]{-1, 2, -300}, parser.getData());

        byte[] badPrefix = good.clone();
        // Byte 2 is changed inside the frame's leading marker, so the frame is refused.
        badPrefix[2] = 'X';
        assertFalse(parseAll(parser, badPrefix));

        ByteArrayOutputStream oversized = new ByteArrayOutputStream();
        oversized.writeBytes(new byte[]{'P', 'E', 'T', '4', 'S', 0, (byte) 0xD2, 0x20});
        assertFalse(parseAll(parser, oversized.toByteArray()));

        byte[] badSuffix = good.clone();
        badSuffix[badSuffix.length - 2] = 'X';
        assertFalse(parseAll(parser, badSuffix));

        // After three refused inputs, a fresh frame still parses, so bad input leaves no state
        // that blocks the next good frame.
        assertTrue(parseAll(parser, PetSensor.frame('B', 3700)));
        assertEquals('B', parser.getDataType());
        assertArrayEquals(new int[]{-3700}, parser.getData());
    }

    @Test
    public void triggerTooNearEitherEndOfTheBufferIsIgnored() {
        Recorder events = new Recorder();
        BTPET_connector connector = new BTPET_connector(RuntimeEnvironment.getApplication(), events);
        // Arming sets the same PRE and POST windows that the checks below depend on.
        connector.arm(Settings.TriggerLevel, PRE, POST);
        int length = PRE + POST + 201;
        // This blow starts at sample 30 and crosses zero near 49, which is fewer than PRE = 62
        // samples from the start, so no impact is made.
        assertFalse(connector.checkTrigger(blowAt(length, 30, 40)));
        // This blow starts at 1138 − 875 − 20 = 243, near the other end of the buffer, and is also
        // ignored.
        assertFalse(connector.checkTrigger(blowAt(length, length - POST - 20, 40)));
        assertTrue(events.impacts.isEmpty());

        // Starting at 142, the last negative sample is 161. The captured impact holds it at index
        // PRE and the first positive one at PRE + 1, so the window is placed with the zero
        // crossing just after the pre-trigger part.
        assertTrue(connector.checkTrigger(blowAt(length, 142, 40)));
        Impact impact = events.impacts.get(0);
        assertEquals(PRE, impact.getPreTrigger());
        assertEquals(POST, impact.getPostTrigger());
        assertTrue(impact.get(PRE) < 0);
        assertTrue(impact.get(PRE + 1) > 0);
    }

    @Test
    public void handlerSetWhileAnotherSourceIsSelectedReachesTheSensor() throws Exception {
        // The Bluetooth connector is static in DataSourceFactory, so it is reset first so this
        // test gets its own.
        AppProcess.fresh();
        Recorder first = new Recorder(), second = new Recorder();
        DataSourceFactory.setEventsHandler(first);
        IPETInterface sensor = DataSourceFactory.Current();
        Settings.dataSourceCode = DataSourceFactory.DataSourceID.Demo;
        // The second handler is set while Demo is the selected source. After switching back, the
        // same Bluetooth object returns, and arming it reports connecting only to the second
        // handler.
        DataSourceFactory.setEventsHandler(second);
        Settings.dataSourceCode = DataSourceFactory.DataSourceID.Bluetooth;
        assertSame(sensor, DataSourceFactory.Current());
        sensor.arm(Settings.TriggerLevel, PRE, POST);
        assertEquals(0, first.connecting);
        assertEquals(1, second.connecting);
    }

    @Test
    public void smartTriggerAcceptsBlowsOfRealisticWidthOnly() {
        // With the argument 50000, blows of width 24 and 40 pass the check, while the narrow 8 and
        // the wide 90 are refused; a 6000-amplitude swing is not too strong.
        assertTrue(impact(40).isGoodTrigger(50000));
        assertTrue(impact(24).isGoodTrigger(50000));
        assertFalse(impact(8).isGoodTrigger(50000));
        assertFalse(impact(90).isGoodTrigger(50000));
        assertFalse(impact(40).isTooStrong());
    }

    private static Pile pileWithEvents(Recorder events) {
        // The factory's events handler is set before the Pile is built, and the same recorder also
        // receives the pile's own events.
        DataSourceFactory.setEventsHandler(events);
        Pile pile = new Pile();
        pile.setPileEventsHandler(events);
        return pile;
    }

    @Test
    public void pileSavedIn30FormatLoadsBackWhole() throws Exception {
        Pile pile = pileWithEvents(new Recorder());
        pile.setPileName("R1");
        pile.setSubSiteName("North");
        // The remark ends with a surrogate pair, so the round trip covers a character outside the
        // Basic Multilingual Plane.
        pile.setRemarks("cracked head \uD83D\uDE42");
        for (int i = 0; i < 3; i++)
            assertTrue(pile.checkImpactAndAddIfGood(impact(36 + 2 * i)));
        pile.deleteCurrentImpact();
        Location location = new Location("gps");
        location.setLatitude(32.1234567);
        location.setLongitude(-117.5);
        location.setAccuracy(3.5f);
        pile.setLocation(location, (byte) 3);
        File folder = RuntimeEnvironment.getApplication().getFilesDir();
        File photo = new File(folder, "photo.jpg");
        photo.createNewFile();
        pile.setImageFile(photo);
        pile.save(folder);
        assertFalse(pile.isDirty());
        // Saving renames the photo to end with the pile name and its unique ID, for example
        // R1_7.jpg.
        assertTrue(pile.getImageFile().getName().endsWith("R1_" + pile.getUniqueID() + ".jpg"));
        byte[] bytes = Files.readAllBytes(pile.getFile().toPath());
        assertEquals((byte) 255, bytes[bytes.length - 1]);
        // Extra bytes are appended after the saved data; the load below must still succeed with
        // every field intact.
        try (FileOutputStream append = new FileOutputStream(pile.getFile(), true)) {
            append.write(new byte[]{2, 9, 0});
        }

        Pile loaded = new Pile();
        loaded.load(pile.getFile(), true);
        assertEquals("R1", loaded.getPileName());
        assertEquals("North", loaded.getSubSiteName());
        assertEquals("cracked head \uD83D\uDE42", loaded.getRemarks());
        assertFalse(loaded.isDirty());
        assertTrue(loaded.hasImage());
        assertEquals(pile.getID(), loaded.getID());
        // The latitude comes back with fewer decimals than were set (32.1234567 returns within
        // 1e-5 of 32.123456), while the longitude and the accuracy come back exact.
        assertEquals(32.123456, loaded.getLocation().getLatitude(), 1e-5);
        assertEquals(-117.5, loaded.getLocation().getLongitude(), 1e-9);
        assertEquals(3.5f, loaded.getLocation().getAccuracy(), 0);
        assertEquals(3, loaded.getCoordsStatus());
        assertEquals(2, loaded.AvgOf());
        assertTrue(loaded.canUnDeleteImpact());
        assertEquals(pile.getUniqueID(), loaded.getUniqueID());

        Pile header = new Pile();
        // Loading with false gives a shrinked, header-only pile that still reports the 2 averaged
        // impacts and is not blank.
        header.load(pile.getFile(), false);
        assertTrue(header.isShrinked());
        assertFalse(header.isBlank());
        assertEquals(2, header.AvgOf());
    }

    /** A pile file as the older 2.0 format lays it out, with the impacts saved after the average. */
    private static void writeOldPile(File file, Impact... savedImpacts) throws Exception {
        // The assertions in olderFilesLoadThroughTheOldReader tie 31500000 and 35250000 to the
        // coordinates 31.5 and 35.25, 3800 to the wave speed, and the doubles 12.0 and 11.5 to the
        // planned length and the length mark.
        try (FileBinaryOutputStream out = new FileBinaryOutputStream(file)) {
            out.writeAnsiString("2.0");
            for (String text : new String[]{"West", "Old1", "remark", "me"})
                out.writeUnicodeString(text);
            out.write(0);
            out.writeInt(31500000);
            out.writeInt(35250000);
            out.write(2);
            out.writeUInt16(600);
            out.write(1);
            out.writeInt(0);
            out.writeDouble(45000.5);
            out.writeDouble(45000.75);
            out.writeUInt16(0);
            out.writeUInt16(3800);
            out.write(3);
            out.write(2);
            for (double value : new double[]{4.0, 12.0})
                out.writeDouble(value);
            out.writeUInt16(20);
            for (double value : new double[]{15.0, 11.5})
                out.writeDouble(value);
            out.write(0);
            out.writeDouble(0);
            out.writeDouble(1 / 50000.0);
            out.writeUInt16(0);
            out.writeDouble(1.0);
            out.writeUInt16(0);
            out.write(0);
            // The impact count is written as a 16-bit value, followed by each impact written with
            // tag 0.
            out.writeUInt16(savedImpacts.length);
            for (Impact impact : savedImpacts)
                impact.writeWithTag(0, out);
        }
    }

    @Test
    public void olderFilesLoadThroughTheOldReader() throws Exception {
        // The pile's unique ID, 3, comes back equal to the number in this file name.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "A_Old1_3.pp");
        writeOldPile(file);
        Pile old = new Pile();
        old.load(file, true);
        assertEquals("Old1", old.getPileName());
        assertEquals("West", old.getSubSiteName());
        assertEquals(31.5, old.getLocation().getLatitude(), 1e-9);
        assertEquals(35.25, old.getLocation().getLongitude(), 1e-9);
        assertEquals(3800, old.getVelocity_mps(), 0);
        assertEquals(12.0, old.getPlannedLength(), 0);
        assertEquals(11.5, old.getLengthMark_m(), 0);
        assertEquals(2023, old.getTimeFinish().get(Calendar.YEAR));
        assertEquals(3, old.getUniqueID());
        assertTrue(old.isBlank());
        assertFalse(old.isDirty());

        // The file is rewritten with two saved impacts; its header-only load reports an average of
        // 1.
        writeOldPile(file, impact(40), impact(40));
        Pile header = new Pile();
        header.load(file, false);
        assertEquals(1, header.AvgOf());

        // The file is overwritten with only a version string of "1.2", which the loader refuses
        // with a PileException naming that version.
        try (FileBinaryOutputStream out = new FileBinaryOutputStream(file)) {
            out.writeAnsiString("1.2");
        }
        try {
            new Pile().load(file, true);
            fail("a 1.2 file loaded");
        } catch (Pile.PileException expected) {
            assertTrue(expected.getMessage().contains("Wrong file version, got 1.2"));
        }
    }

    @Test
    public void longAnsiStringsReadBackAndTheEndOfDataIsAnError() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The string is 200 characters long, so the length prefix and the reading loop both handle
        // a string of that size.
        String longText = "x".repeat(200);
        try (FileBinaryOutputStream out = new FileBinaryOutputStream(bytes)) {
            out.writeAnsiString(longText);
        }
        FileBinaryInputStream in = new FileBinaryInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        assertEquals(longText, in.readAnsiString());
        try {
            // A second read finds no bytes left and must throw EOFException rather than return an
            // empty string.
            in.readAnsiString();
            fail("read past the end");
        } catch (EOFException expected) {
        }
    }

    @Test
    public void nestedLoopsOverTheImpactsEachSeeAll() {
        ImpactsList list = new ImpactsList();
        list.Add(impact(40));
        list.Add(impact(40));
        int pairs = 0;
        // Each for-each loop gets its own iterator, so two impacts give 2 × 2 = 4 pairs; a shared
        // cursor would end the outer loop early.
        for (Impact a : list)
            for (Impact b : list)
                pairs++;
        assertEquals(4, pairs);
    }

    @Test
    public void plotIsRecomputedWhenItsHelperChanges() throws Exception {
        Impact blow = impact(40);
        ImpactDrawHelper helper = new ImpactDrawHelper(new Rect(0, 0, 500, 300), PRE * 0.04f, 15, 4000, 50000,
                12, 10, 2, 0, 2);
        // The first call builds the plot; a second call with an unchanged helper keeps the same
        // array.
        blow.CalcScreensPointsIfNeeded(helper);
        Object plot = plotOf(blow);
        blow.CalcScreensPointsIfNeeded(helper);
        assertSame(plot, plotOf(blow));
        // Changing the amplification on the helper makes the next call build a new array.
        helper.setAmplification(8);
        blow.CalcScreensPointsIfNeeded(helper);
        assertNotSame(plot, plotOf(blow));
    }

    @Test
    public void waveSpeedRescalesTheMarks() {
        Pile pile = pileWithEvents(new Recorder());
        // At 5000 m/s, the end of line sits at 15 m and the length mark at 12.5 m.
        pile.setVelocity_mps((short) 5000);
        assertEquals(15, pile.getEndOfLine_m(), 1e-4);
        assertEquals(12.5, pile.getLengthMark_m(), 1e-4);
        // 7000 is stored as 6000, and both marks scale by 6000 / 5000 = 1.2: 15 becomes 18 and
        // 12.5 becomes 15.
        pile.setVelocity_mps((short) 7000);
        assertEquals(6000, pile.getVelocity_mps(), 0);
        assertEquals(18, pile.getEndOfLine_m(), 1e-4);
        assertEquals(15, pile.getLengthMark_m(), 1e-4);
    }

    @Test
    public void unitsFollowTheSetting() {
        assertEquals("9.0m", UnitsHelper.lengthString(9));
        assertEquals("9.0", UnitsHelper.lengthString(9, false));
        // 3987 m/s is shown as 3950, a lower multiple of 50, not the nearest value of 4000.
        assertEquals("3950m/s", UnitsHelper.velocityString(3987));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("Units", "1").commit();
        // 9 m is 29.53 ft, shown with one decimal as 29.5; 4000 m/s is about 13123 fps, shown as
        // 13100.
        assertEquals("29.5ft", UnitsHelper.lengthString(9));
        assertEquals("13100fps", UnitsHelper.velocityString(4000));
        assertEquals(5, UnitsHelper.FeetToMeters(UnitsHelper.MetersToFeet(5)), 1e-5);
    }
}
