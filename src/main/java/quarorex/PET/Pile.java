/*
 * Holds one pile test record: its descriptive fields, the measurement settings, the recorded
 * impacts and a stack of deleted impacts. It reads and writes that record as a tagged binary file,
 * and falls back to a fixed-layout reader for older file versions. It arms and disarms the current
 * data source, and it accepts or rejects each impact that arrives. It draws the record on a Canvas
 * one phase per call and turns touch drags into setting changes. mLastChangedProperty ties touch
 * handling to drawing: a press selects the element, moves change it, and draw puts it first and
 * highlights it. mImpacts carries its own lock, because another thread can add impacts while the
 * UI draws.
 */
package quarorex.PET;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Stack;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

class Pile {
    /**
     * Location status codes kept in one byte. setLocation accepts any byte, and save and load
     * write and read the value unchanged.
     */
    static final byte LOCATION_UNKNOWN = 0;
    static final byte LOCATION_SCRATCH = 1;
    static final byte LOCATION_LOCAL = 2;
    static final byte LOCATION_GLOBAL = 3;
    private static final String TAG = "Quarorex";

    /**
     * Sentinel value for mBatteryLevelMV. While it holds, StatusLine leaves out the battery text.
     */
    private static final int BATTERY_UNKNOWN = -1;
    /**
     * The element the user is editing right now. draw handles it in the first phase and adds a
     * highlight, and ACTION_MOVE in onTouch uses it to pick what a drag changes. save, Reset,
     * Shrink and lifting the finger set it back to eNone.
     */
    private PileProperty mLastChangedProperty = PileProperty.eNone;
    private String mSubSiteName;
    private String mPileName;
    private File mFile;
    private File mImageFile = null;
    private String mID;
    private String mProjectID;
    private String mRemarks;
    private String mLoggedBy;
    /**
     * Holds 0, 1 or 2 (the LENGTH_TAG constants: OK, uncertain, unknown). setLengthTag,
     * ToggleLengthTag and the tagged loader keep it in that range.
     */
    private int mLengthTag_012;
    private GregorianCalendar mTimeStarted;
    private GregorianCalendar mTimeFinish;
    private short mVelocity;
    private int mFilterPasses;
    private float mAmplification;
    private float mPlannedLength;
    private short mLengthScale_m;
    private float mEndOfLine_m;
    /**
     * The recorded impacts. draw, save, Reset, Shrink, deleteCurrentImpact, unDeleteImpact,
     * removeWorstImpact and touch hit-testing take its lock around their work.
     */
    private final ImpactsList mImpacts = new ImpactsList();
    /**
     * Undo stack, last in first out. deleteCurrentImpact pushes onto it and unDeleteImpact pops
     * from it. save writes it under the DeletedImpact tag and a full load rebuilds it.
     */
    private final Stack<Impact> mDeletedImpacts = new Stack<Impact>();
    /**
     * Index into mImpacts of the selected impact. It can point past the end after removals, so
     * code that reads it checks isValidIndex first.
     */
    private int mCurrentImpact;
    /**
     * Length mark in meters. A value of 0 makes the next draw of a non-blank pile compute a guess
     * for it.
     */
    private float mLengthMark;
    private int mSharpening;
    private Location mLocation;
    private byte mLocationStatus;
    private short mDiameter_mm;

    /**
     * Reasons passed to onPileRejectedImpact when checkImpactAndAddIfGood turns down or drops an
     * impact.
     */
    enum ImpactRejectionCode {
        TOO_STRONG,
        AUTO_SORTED,
        SMART_TRIGGER
    }
    /**
     * Last battery reading in millivolts. StatusLine shows it in volts, so 3700 becomes
     * "BAT:3.7V".
     */
    private int mBatteryLevelMV = BATTERY_UNKNOWN;
    /**
     * Set whenever the impact set changes. The next BASIC_ELEMENTS draw recomputes the length mark
     * from the average impact and clears the flag.
     */
    private boolean mNeedToCalcLengthMark = false;
    private IPileEvents mPileEventsHandler;

    /**
     * Callbacks to the owner. Invalidate sends a hint and then onPileChanged; rejections arrive
     * through onPileRejectedImpact.
     */
    interface IPileEvents {
        void onPileHint(String text);
        void onPileRejectedImpact(ImpactRejectionCode reason);
        void onPileChanged();
    }

    static private final int LENGTH_TAG_OK = 0;
    static private final int LENGTH_TAG_UNCERTAIN = 1;
    static private final int LENGTH_TAG_UNKNOWN = 2;

    /**
     * Must be called before any setter that calls Invalidate, before a draw that guesses a length,
     * and before checkImpactAndAddIfGood, because each of these asserts the handler is not null.
     */
    void setPileEventsHandler(IPileEvents handler) {
        mPileEventsHandler = handler;
    }

    private boolean misDirty;
    /**
     * True after a load without impacts or after Shrink. save refuses to run while it is set, so a
     * partial in-memory record cannot overwrite the file.
     */
    private boolean misShrinked;
    /**
     * Relative row height, kept between 0.2 and 10 by its setter. Both loaders raise a stored
     * value below 0.5 to 0.5.
     */
    private float mRelRowHeight;

    private String mPrompt;

    /**
     * Length in meters under the finger when a press lands in the bottom scale band. A scale drag
     * uses it as the fixed anchor.
     */
    private float mScaleWhenTouched;
    /**
     * Running file number. save takes it from the preferences counter and the loaders parse it
     * from the file name. It is -1 until one is assigned, or when the name does not end in a
     * number.
     */
    private int mUniqueID = 0;

    /**
     * Example: a latitude of 32.5 is written as the integer 32500000 and is read back by dividing
     * by this factor.
     */
    private final float COORDS_FACTOR = 1000000.0f;  //micro degrees

    boolean misDraggingEOL = false;
    final float mMinimalProximity = 10.0f;
    /**
     * Bounds of the amplification label, set by each drawAmp call. onTouch selects amplification
     * when a press lands near its centre, and stays null until the first draw.
     */
    private RectF mAmpLabelRect;

    /**
     * SetDefaults empties mID, so the UUID has to be generated after it runs.
     */
    Pile() {
        SetDefaults();
        generateUniqueID();
    }

    /**
     * Copies only the measurement settings, so a new pile starts with the same sampling and
     * display setup. The name, file, impacts, times and location start from defaults, and a null
     * source leaves every field at its default.
     */
    Pile(Pile pile) {
        SetDefaults();
        if (pile == null)
            return;

        mSubSiteName = pile.mSubSiteName;
        mVelocity = pile.mVelocity;
        mFilterPasses = pile.mFilterPasses;
        mAmplification = pile.mAmplification;
        mPlannedLength = pile.mPlannedLength;
        mEndOfLine_m = pile.mEndOfLine_m;
        mLengthScale_m = pile.mLengthScale_m;
        //location
        mLocationStatus = LOCATION_UNKNOWN;
        // Gives the copy its own ID, so two piles never share the source's ID.
        generateUniqueID();
    }

    void setProperty(PileProperty property) {
        mLastChangedProperty = property;
    }

    File getImageFile() {
        return mImageFile;
    }

    boolean hasImage() {
        return mImageFile != null;
    }

    void setImageFile(File imageFile) {
        mImageFile = imageFile;
        SetDirty();
    }

    /**
     * Fails through an assertion when no data source is current. Callers that may run without one,
     * such as StopSampling, check first.
     */
    private IPETInterface getDataSource() {
        Assert.assertNotNull(DataSourceFactory.Current());
        return DataSourceFactory.Current();
    }

    void setBatteryLevel(int levelMV) {
        mBatteryLevelMV = levelMV;
    }

    /**
     * Compares floats within Globals.epsilon. UsePropertiesOf relies on it to decide whether a
     * setting still has its default value.
     */
    private static boolean eq(float a, float b) {
        return Math.abs(a - b) <= Globals.epsilon;
    }

    /**
     * Copies a template pile's settings into this one, but only while this pile has no impacts.
     * Even then, only fields that still hold their defaults are replaced, so a value the user
     * already changed is kept.
     */
    void UsePropertiesOf(Pile pile) {
        if (pile == null)
            return;
        if (!this.isBlank()) {
            // properties are updated only if pile is blank.
            // overriding following defaults is allowed only here.
            // this might cause problems, e.g. some impacts are recorded while the suggested
            // properties are changed
            return;
        }

        // Example: if this pile's velocity was already moved away from the default, it stays; a
        // filter count still equal to Globals.DefaultFilter takes the template's value.
        if (eq(mVelocity, Globals.DefaultVelocity_mps))          
        	mVelocity = pile.mVelocity;
        if (mFilterPasses == Globals.DefaultFilter)                    
        	mFilterPasses = pile.mFilterPasses;
        if (eq(mAmplification, Globals.DefaultAmplification)) 
        	mAmplification = pile.mAmplification;
        if (eq(mPlannedLength, Globals.DefaultLength_m))             
        	mPlannedLength = pile.mPlannedLength;
        if (eq(mEndOfLine_m , Globals.DefaultEndOfLine_m)) 
        	mEndOfLine_m = pile.mEndOfLine_m;
        if (eq(mLengthScale_m, Globals.DefaultLengthScale_m))                
        	mLengthScale_m = pile.mLengthScale_m;
    }

    /**
     * Needs mFile to be set, because it reads the file size. For a non-blank pile it adds the
     * impact count, the samples per impact (pre-trigger plus post-trigger) and the rate in whole
     * kHz, so 50000 Hz shows as 50.
     */
    String GetSummaryText() {
        long size = mFile.length();
        String s = String.format(Locale.US, "Pile name: %s\nSubSite:   %s\nFile:      %s\nSize:      %d byte",
                mPileName, mSubSiteName, mFile.getName(), size);
        if (!isBlank()) {
            int nSamples = mImpacts.getPreTrigger() + mImpacts.getPostTrigger();
            s = s + String.format(Locale.US, "\nImpacts:  %d\nOf        %d Samples\nAt        %d KHz"
                    , AvgOf(), nSamples, (int) (getSampleFrequency_Hz() / 1000.0f));
        }
        return s;
    }

    String getSubSiteName() {
        return mSubSiteName;
    }

    void setSubSiteName(String subSiteName) {
        mSubSiteName = subSiteName;
        SetDirty();
    }

    String getPileName() {
        return mPileName;
    }

    /**
     * Builds "<unit code>_<sanitised name>_<unique ID>.pp". With unit code X and ID 42 the name
     * ends in "_42.pp". uniqueIDFromFileName parses the number back from the last underscore.
     */
    private String nameToFileName(String pileName) {
        String nameOnly = Helpers.MakeValidFileName(pileName);
        return String.format(Locale.US, "%s_%s_%d.pp", Settings.UnitCode, nameOnly, mUniqueID);
    }

    /**
     * Reverses nameToFileName. It lower-cases the name, strips the extension, then parses the text
     * after the last underscore as a base-10 integer.
     */
    private void uniqueIDFromFileName() {
        String FileName = mFile.getName().toLowerCase(Locale.US);
        if (FileName.endsWith(Globals.FILE_EXTENSION))
            FileName = FileName.replace(Globals.FILE_EXTENSION, "");
        // Example: "x_pile7_42" yields 42. A name without "_" gives -1, and so does "x_pile7_abc",
        // through the caught NumberFormatException.
        int i = FileName.lastIndexOf("_");
        if (i < 0) {
            mUniqueID = -1;
            return;
        }
        FileName = FileName.substring(i + 1);
        try {
            mUniqueID = Integer.parseInt(FileName, 10);
        } catch (NumberFormatException ignored) {
            mUniqueID = -1;
        }
    }

    /**
     * Renames the file only for a non-empty name on a pile already on disk. An unsaved pile just
     * keeps the name until save builds its file from it.
     */
    void setPileName(String pileName) {
        mPileName = pileName;
        // a saved pile gets its file (and image) renamed to match the new name
        if (!pileName.isEmpty() && isSaved()) {
            // The new file name keeps the current unique ID, so only the name part changes.
            String path = mFile.getParent() + File.separator;
            File file = new File(path + nameToFileName(pileName));
            // If the rename fails, mFile keeps its old path and the image is then renamed to match
            // that old path.
            if (mFile.renameTo(file))
                mFile = file;
            renameImageFileNameToMatchPileName();
        }
        SetDirty();
    }

    /**
     * Derives the image name from the current pile file by swapping the file extension for the
     * JPEG suffix. The result of renameTo is not checked, and setImageFile marks the pile dirty.
     */
    private void renameImageFileNameToMatchPileName() {
        if (mImageFile != null && mImageFile.exists()) {
            String path = mFile.getParent() + File.separator;
            String name = mFile.getName().replace(Globals.FILE_EXTENSION, Globals.JPEG_FILE_SUFFIX);
            File renamed = new File(path + name);
            mImageFile.renameTo(renamed);
            setImageFile(renamed);
        }
    }

    /**
     * True only when a file object is set and exists on disk. A pile whose file was deleted counts
     * as unsaved, so save assigns it a new file.
     */
    private boolean isSaved() {
        return mFile != null && mFile.exists();
    }

    int getUniqueID() {
        return mUniqueID;
    }

    File getFile() {
        return mFile;
    }

    /**
     * Fallback name for a pile that was never saved or loaded.
     */
    String getFileName() {
        if (mFile != null)
            return mFile.getName();
        else
            return "temp.pp";
    }

    public String getID() {
        return mID;
    }

    /**
     * Random UUID string, independent of mUniqueID, which numbers the file.
     */
    public void generateUniqueID() {
        mID = UUID.randomUUID().toString();
    }

    public String getProjectID() {
        return mProjectID;
    }

    public void setProjectID(String projectID) {
        mProjectID = projectID;
        SetDirty();
    }

    String getRemarks() {
        return mRemarks;
    }

    void setRemarks(String remarks) {
        mRemarks = remarks;
        SetDirty();
    }

    int getLengthTag() {
        return mLengthTag_012;
    }

    /**
     * Wraps the value into the tag range, so 3 becomes 0 and 4 becomes 1. Unlike ToggleLengthTag
     * it does not mark the pile dirty.
     */
    void setLengthTag(int lt) {
        mLengthTag_012 = lt % 3;
    }

    void ToggleLengthTag() {
        // Cycles OK, uncertain, unknown, then back to OK.
        if (++mLengthTag_012 > LENGTH_TAG_UNKNOWN)
            mLengthTag_012 = LENGTH_TAG_OK;

        SetDirty();
    }

    String getLoggedBy() {
        return mLoggedBy;
    }

    void setLoggedBy(String loggedBy) {
        mLoggedBy = loggedBy;
    }

    GregorianCalendar getTimeStarted() {
        return mTimeStarted;
    }

    GregorianCalendar getTimeFinish() {
        return mTimeFinish;
    }

    int getFilterPasses() {
        return mFilterPasses;
    }

    void setFilterPasses(int filterPasses) {
        // The setters below share one pattern: store the value (clamped where needed), mark the
        // pile dirty, call Invalidate, and record which property changed. Invalidate asserts that
        // the events handler is set.
        mFilterPasses = filterPasses;
        SetDirty();
        Invalidate();
        mLastChangedProperty = PileProperty.eFilter;
    }

    int getSharpening() {
        return mSharpening;
    }

    void setSharpening(int sharpening) {
        mSharpening = sharpening;
        SetDirty();
        Invalidate();
        mLastChangedProperty = PileProperty.eSharp;
    }

    float getAmplification() {
        return mAmplification;
    }

    void setAmplification(float amp) {
        mAmplification = amp;
        SetDirty();
        mLastChangedProperty = PileProperty.eAmp;
        Invalidate();
    }

    float getPlannedLength() {
        return mPlannedLength;
    }

    void setPlannedLength(float planned_m) {
        // legal 2 to 80 meters
        mPlannedLength = Utils.ensureRange(planned_m, Globals.MinLength_m, Globals.MaxLength_m);
        SetDirty();
        mLastChangedProperty = PileProperty.ePlanned;
        Invalidate();
    }

    short getLengthScale_m() {
        return mLengthScale_m;
    }

    void setLengthScale_m(short lengthScale_meter) {
        // legal 2 to 80 meters
        mLengthScale_m = (short) Utils.ensureRange(lengthScale_meter, Globals.MinLength_m, Globals.MaxLength_m);
        SetDirty();
        Invalidate();
        mLastChangedProperty = PileProperty.eScale;
    }

    float getEndOfLine_m() {
        return mEndOfLine_m;
    }

    void setEndOfLine_m(float endOfLine_m) {
        // Also set by StartStopSampling on a blank pile, to two meters past the planned length.
        mEndOfLine_m = Utils.ensureRange(endOfLine_m, Globals.MinLength_m, Globals.MaxLength_m);
        SetDirty();
        Invalidate();
        mLastChangedProperty = PileProperty.eEOL;
    }

    float getLengthMark_m() {
        return mLengthMark;
    }

    void setLengthMark_m(float lengthMark_m) {
        mLengthMark = Utils.ensureRange(lengthMark_m, Globals.MinLength_m, Globals.MaxLength_m);
        SetDirty();
        mLastChangedProperty = PileProperty.eLength;
        Invalidate();
    }

    String getLengthMarkLabel() {
        // A blank pile has no measured length, so the label is just a dash.
        if (isBlank())
            return "-";

        String label = "";
        // Example: with tag 1 and a 12 m mark the label is the formatted 12 m followed by "?". Tag
        // 2 drops the number altogether.
        switch (mLengthTag_012) {
            case LENGTH_TAG_OK:
                label = UnitsHelper.lengthString(mLengthMark);
                break;
            case LENGTH_TAG_UNCERTAIN:
                label = UnitsHelper.lengthString(mLengthMark) + "?";
                break;
            case LENGTH_TAG_UNKNOWN:
                label = "?";
                break;
            default:
                Assert.assertTrue(false);
        }
        return label;
    }

    float getRelRowHeight() {
        return mRelRowHeight;
    }

    void setRelRowHeight(float relHeight) {
        mRelRowHeight = Utils.ensureRange(relHeight, 0.2f, 10.0f);
        mLastChangedProperty = PileProperty.eRelRowHeight;
    }

    float getVelocity_mps() {
        return mVelocity;
    }

    /**
     * Rescales the end of line and the length mark by the ratio of new to old velocity, so they
     * keep the same sample positions. Example: going from 4000 to 3600 m/s moves a 10 m end of
     * line to 9 m. This assumes the current velocity is not zero.
     */
    void setVelocity_mps(short velocity_mps) {
        velocity_mps = (short) Utils.ensureRange(velocity_mps, Globals.MinVelocity_mps, Globals.MaxVelocity_mps);
        mEndOfLine_m *= (float) velocity_mps / mVelocity;
        mLengthMark *= (float) velocity_mps / mVelocity;
        mVelocity = velocity_mps;
        SetDirty();
        Invalidate();
        mLastChangedProperty = PileProperty.eVelocity;
    }

    /**
     * Unlike most setters, it neither marks the pile dirty nor calls Invalidate. The status byte
     * is kept exactly as given.
     */
    void setLocation(Location location, byte status) {
        mLocation = location;
        mLocationStatus = status;
        mLastChangedProperty = PileProperty.eCoords;
    }

    Location getLocation() {
        return mLocation;
    }

    byte getCoordsStatus() {
        return mLocationStatus;
    }

    void setDiameter_mm(short diameter_mm) {
        mDiameter_mm = diameter_mm;
        mLastChangedProperty = PileProperty.eDiameter;
    }
    short getDiameter_mm() {
        return mDiameter_mm;
    }

    /**
     * Falls back to the global default rate while there are no impacts. getSampleFrequency_Hz asks
     * the list directly in every case.
     */
    float getSampleRate_Hz() {
        if (mImpacts.isEmpty())
            return Globals.defaultSampleRate_HZ;
        else
            return mImpacts.getSampleRate_Hz();
    }

    boolean isDirty() {
        return misDirty;
    }

    private void SetDirty() {
        misDirty = true;
    }

    boolean isShrinked() {
        return misShrinked;
    }

    void setPrompt(String prompt) {
        mPrompt = prompt;
    }

    String getPrompt() {
        return mPrompt;
    }

    /**
     * A pile is blank exactly when it has no impacts. Drawing, touch handling, sampling setup and
     * UsePropertiesOf all branch on this.
     */
    boolean isBlank() {
        return mImpacts.isEmpty();
    }


    /**
     * Resets the identity fields (empty ID, no file, mUniqueID -1) and all settings. The impacts,
     * the deleted stack and the image file are left as they are.
     */
    void SetDefaults() {
        mSubSiteName = Globals.DefaultSubSite;
        mPileName = "";
        mFile = null;

        mID = "";
        mProjectID = "";
        mRemarks = "";
        mLoggedBy = "";
        mLengthTag_012 = LENGTH_TAG_OK;
        mVelocity = Globals.DefaultVelocity_mps;
        mFilterPasses = Globals.DefaultFilter;
        mSharpening = Globals.DefaultSharp;
        mAmplification = Globals.DefaultAmplification;
        mPlannedLength = Globals.DefaultLength_m;
        // The default length scale is the literal 15 m, not a Globals constant, so UsePropertiesOf
        // replaces it only if Globals.DefaultLengthScale_m equals it.
        mLengthScale_m = 15;
        mEndOfLine_m = Globals.DefaultEndOfLine_m;
        mLengthMark = Globals.DefaultLength_m;

        misDirty = false;
        misShrinked = false;
        mRelRowHeight = 1.0f;

        // Both times start as one shared calendar object, until a load or the first recorded
        // impact replaces them.
        mTimeStarted = mTimeFinish = new GregorianCalendar();
        misDirty = false;
        mLastChangedProperty = PileProperty.eNone;
        // An empty provider name; coordinates are filled in later by setLocation or by the
        // loaders.
        mLocation = new Location("");
        mLocationStatus = LOCATION_UNKNOWN;
        mPrompt = null;
        mUniqueID = -1;
    }

    static class PileException extends Exception {
        PileException(String infoString) {
            super(infoString);
        }
    }

    /**
     * Needs mFile, so it works only on a saved or loaded pile. It reads impacts again, which also
     * clears the shrunk state.
     */
    void fullReload() throws IOException, PileException {
        this.load(mFile, true);
    }

    /**
     * Reads the version string first and hands older versions to loadOld. Otherwise it reads
     * tag/value pairs until End or end of stream. Any exception becomes a PileException naming the
     * file, and mFile, the unique ID and the image are set only after a successful read.
     */
    boolean load(File file, boolean loadImpacts) throws IOException, PileException {
        /*
            version history: 1.0, 1.1, 1.2, 2.0, 3.0
         */
        FileBinaryInputStream fs = new FileBinaryInputStream(file);
        try {
            // we are always backward compatible, so if the file is older, we read using the older logic.
            // version is always the first property
            String version = fs.readAnsiString();
            // This stream is closed here, and loadOld opens its own stream on the same file.
            if (Globals.oldFileVersions.contains(version)) {
                fs.close();
                return loadOld(file, loadImpacts);
            }

            mImpacts.Clear();
            boolean eof = false;
            int impactIndex = 0;
            while (!eof) {
                // the property tag is written along with its value in the file
                // backward compatible is achieved since the file has property / value pairs
                // and unknown properties are skipped
                int property = fs.read();
                // read() returns -1 at end of stream, so a file without an End tag still ends the
                // loop cleanly.
                if (property == -1 || property == TAGS.End) {
                    eof = true;
                    continue;
                } // skip the list scanning if this is the end

                switch (property) {
                    case TAGS.SubSiteName:
                        mSubSiteName = fs.readUnicodeString();
                        break;
                    case TAGS.PileName:
                        mPileName = fs.readUnicodeString();
                        break;
                    case TAGS.Remarks:
                        mRemarks = fs.readUnicodeString();
                        break;
                    case TAGS.LoggedBy:
                        mLoggedBy = fs.readUnicodeString();
                        break;
                    case TAGS.Longitude:
                        // Integer micro-degrees divided by COORDS_FACTOR, the reverse of save's
                        // multiply.
                        mLocation.setLongitude(fs.readInt() / COORDS_FACTOR);
                        break;
                    case TAGS.Latitude:
                        mLocation.setLatitude(fs.readInt() / COORDS_FACTOR);
                        break;
                    case TAGS.CoordsAccuracy: {
                        // save writes the size 8 before the accuracy double. Any other size means
                        // the stream is out of step, so loading stops.
                        int size = fs.readInt16();
                        if (size != 8)
                            throw new PileException("Coords accuracy corrupted");
                        mLocation.setAccuracy((float) fs.readDouble());
                        break;
                    }
                    case TAGS.CoordsStatus:
                        mLocationStatus = (byte) fs.read();
                        break;
                    case TAGS.Diameter:
                        mDiameter_mm = (short) fs.readUInt16();
                        break;
                    case TAGS.LengthTag:
                        // Out-of-range tag values are clamped into 0..2, which the old-format
                        // reader does not do.
                        mLengthTag_012 = Utils.ensureRange(fs.read(), LENGTH_TAG_OK, LENGTH_TAG_UNKNOWN);
                        break;
                    case TAGS.VisitNumber:
                        // obsolete
                        fs.read();
                        break;
                    case TAGS.IsCopy:
                        // obsolete
                        fs.read();
                        break;
                    case TAGS.ReTest:
                        // obsolete
                        fs.read();
                        break;
                    case TAGS.compressed:
                        // obsolete
                        fs.read();
                        break;
                    case TAGS.TimeStarted:
                        mTimeStarted = fs.readDate();
                        break;
                    case TAGS.TimeFinish:
                        mTimeFinish = fs.readDate();
                        break;
                    case TAGS.Normalize:
                        // obsolete
                        fs.read();
                        break;
                    case TAGS.Linear:
                        // obsolete
                        fs.read();
                        break;
                    case TAGS.WaveSpeed:
                        mVelocity = (short) fs.readUInt16();
                        break;
                    case TAGS.FilterPasses:
                        mFilterPasses = fs.read();
                        break;
                    case TAGS.Sharpening:
                        mSharpening = fs.read();
                        break;
                    case TAGS.Amplification:
                        mAmplification = (float) fs.readDouble();
                        break;
                    case TAGS.PlannedLength:
                        mPlannedLength = (float) fs.readDouble();
                        break;
                    case TAGS.LengthScale:
                        mLengthScale_m = (short) fs.readUInt16();
                        break;
                    case TAGS.EndOfLine:
                        mEndOfLine_m = (float) fs.readDouble();
                        break;
                    case TAGS.LengthMark:
                        mLengthMark = (float) fs.readDouble();
                        break;
                    case TAGS.ShowDefectMark:
                        // obsolete
                        fs.read();
                        break;
                    case TAGS.DefectLength: // obsolete
                        fs.readDouble();
                        break;
                    case TAGS.SampleInterval: {  // this is the sample period
                        float samplePeriod = (float) fs.readDouble();
                        // The file stores a sample period. Example: 0.00002 s becomes 50000 Hz,
                        // and a stored 0 falls back to the default rate.
                        mImpacts.setSampleRate_Hz(samplePeriod == 0 ? Globals.defaultSampleRate_HZ : 1.0f / samplePeriod);
                    }
                    break;
                    case TAGS.AvgOf:
                        // obsolete
                        fs.readInt16(); // avg impacts
                        break;
                    case TAGS.RelRowheight: {
                        double relHeight = fs.readDouble();
                        // The same 0.5 lower limit as loadOld, below setRelRowHeight's 0.2
                        // minimum.
                        if (relHeight < 0.5)
                            relHeight = 0.5;
                        mRelRowHeight = (float) relHeight;
                    }
                    break;
                    case TAGS.PageBreak:
                        // obsolete
                        fs.read();
                        break;
                    case TAGS.ReadOnly:
                        // obsolete
                        fs.read();
                        break;
                    case TAGS.NItems: {
                        // The count is read before any impact tag, so the Impact case can test it.
                        final int impactCount = fs.readUInt16();
                        mImpacts.setImpactCount(impactCount);
                    }
                    break;
                    case TAGS.Impact: {
                        // The Impact is built from the stream even when it is not kept, so the
                        // reader stays in step with the next tag.
                        final Impact impact = new Impact(fs);
                        if (loadImpacts) {
                            impactIndex++;
                            // the first impact is kept only when it is the only one
                            if (impactIndex > 1 || mImpacts.getImpactCount() == 1)
                                mImpacts.Add(impact);
                        } else
                            eof = true; // impacts are not needed, stop here
                    }
                    break;
                    case TAGS.DeletedImpact:
                        // Deleted impacts follow the live ones in the file, so a load without
                        // impacts has stopped before it gets here.
                        if (loadImpacts)
                            mDeletedImpacts.push(new Impact(fs));
                        else
                            eof = true;
                        break;
                    case TAGS.ID:
                        mID = fs.readUnicodeString();
                        break;
                    case TAGS.ProjectID:
                        mProjectID = fs.readUnicodeString();
                        break;
                } // switch
            }
            // Without its impacts the stored count stays, less the saved average it includes.
            if (!loadImpacts && mImpacts.getImpactCount() > 1)
                mImpacts.setImpactCount(mImpacts.getImpactCount() - 1);
            // Marks a load without impacts, which makes save refuse until a full reload.
            misShrinked = !loadImpacts;
        } catch (final Exception e) {
            throw new PileException(String.format(
                    "Could not load this pile\n(%s)\n the file might be corrupted!\n%s", file, e.getMessage()));
        } finally {
            fs.close();
        }
        // Assigned only after a successful read, so a failed load leaves the previous file
        // reference in place.
        mFile = file;
        uniqueIDFromFileName();
        // The image is looked for next to the pile file, with the same name and the JPEG suffix.
        String imageFileName = file.getAbsolutePath().replace(Globals.FILE_EXTENSION, Globals.JPEG_FILE_SUFFIX);
        File imageFile = new File(imageFileName);
        if (imageFile.exists())
            setImageFile(imageFile);
        else
            setImageFile(null);
        // A pile just loaded is unchanged.
        misDirty = false;
        return true;
    }

    /**
     * Reads the older fixed layout, where fields have no tags and must be read in exact order with
     * every skip in place. It accepts only the version equal to Globals.FirstAndroidVersion and
     * lets ImpactsList load the impacts itself.
     */
    boolean loadOld(File file, boolean loadImpacts) throws IOException, PileException {
        FileBinaryInputStream fs = new FileBinaryInputStream(file);
        try {
            String version = fs.readAnsiString();
            // Any other version is turned down here, and the message names 2.0 as the expected
            // version.
            if (version.compareTo(Globals.FirstAndroidVersion) != 0) {
                throw new PileException("Wrong file version, got " + version + " expected 2.0");
            }

            mSubSiteName = fs.readUnicodeString();
            mPileName = fs.readUnicodeString();
            mRemarks = fs.readUnicodeString();
            mLoggedBy = fs.readUnicodeString();
            fs.skipResurved();
            // In this layout latitude comes before longitude, both as integer micro-degrees.
            mLocation.setLatitude(fs.readInt() / COORDS_FACTOR);
            mLocation.setLongitude(fs.readInt() / COORDS_FACTOR);
            mLocationStatus = (byte) fs.read();
            mDiameter_mm = (short) fs.readUInt16();
            // Read unclamped, unlike the tagged reader.
            mLengthTag_012 = fs.read();
            // Single-byte fields that are skipped, one per byte; their count must match the layout
            // exactly.
            fs.skip(1);
            fs.skip(1);
            fs.skip(1);
            fs.skip(1);
            mTimeStarted = Utils.DateFromDouble(fs.readDouble());
            mTimeFinish = Utils.DateFromDouble(fs.readDouble());

            fs.skip(1);
            fs.skip(1);
            mVelocity = (short) fs.readUInt16();
            mFilterPasses = fs.read();
            mSharpening = fs.read();
            mAmplification = (float) fs.readDouble();
            mPlannedLength = (float) fs.readDouble();
            mLengthScale_m = (short) fs.readUInt16();
            mEndOfLine_m = (float) fs.readDouble();
            mLengthMark = (float) fs.readDouble();

            fs.skip(1);
            fs.readDouble();    // obsolete, just skip over it.
            mImpacts.Clear();

            float samplePeriod = (float) fs.readDouble();
            // A zero period falls back to the default rate, as in the tagged reader.
            mImpacts.setSampleRate_Hz(samplePeriod == 0 ? Globals.defaultSampleRate_HZ : 1.0f / samplePeriod);

            fs.skip(2); //was AvgOf
            mRelRowHeight = (float) fs.readDouble();    //row height
            if (mRelRowHeight < 0.5) mRelRowHeight = 0.5f;

            fs.skip(1);
            fs.skip(1);

            fs.skipResurved();
            // The flag decides whether ImpactsList reads the impact data or leaves it out.
            mImpacts.load(fs, loadImpacts);

            misShrinked = !loadImpacts;
        } catch (final Exception e) {
            throw new PileException(String.format(
                    "Could not load this pile\n(%s)\n the file might be corrupted!\n%s", file, e.getMessage()));
        } finally {
            fs.close();
        }
        mFile = file;
        uniqueIDFromFileName();
        String imageFileName = file.getAbsolutePath().replace(Globals.FILE_EXTENSION, Globals.JPEG_FILE_SUFFIX);
        File imageFile = new File(imageFileName);
        if (imageFile.exists())
            setImageFile(imageFile);
        else
            setImageFile(null);
        // A pile just loaded is unchanged.
        misDirty = false;
        return true;
    }


    /**
     * Writes the current tagged format. A pile already on disk is written to a ".temp" file beside
     * it, which then replaces the original, so a failed write leaves the last good file untouched.
     * An unsaved pile gets a new unique ID and file name and is written directly.
     */
    boolean save(File path) throws IOException, PileException {
        // A name is required because it forms part of the file name.
        Assert.assertTrue(mPileName.length() > 0);
        Assert.assertTrue(path.exists());

        // A shrunk pile may hold no impact data, and saving it would drop impacts from the file.
        if (isShrinked())
            throw new PileException("Cannot save pile, retry")
                    ;
        // dont save if sampling. Save to a temp file
        // to avoid overwriting the last good version of the pp file.
        StopSampling();
        // First save: takes the next pile index and builds the file inside the given directory.
        if (!isSaved()) {
            mUniqueID = PreferencesUI.getNextPileIndex();
            mFile = new File(path.getAbsolutePath() + File.separator + nameToFileName(mPileName));
        } else {
            //if was imported, the uniqueID will be -1.
            // we grab a new index for it
            if (mUniqueID <= 0) {
                mUniqueID = PreferencesUI.getNextPileIndex();
                File newFileName = new File(path.getAbsolutePath() + File.separator + nameToFileName(mPileName));
                if (mFile.renameTo(newFileName))
                    mFile = newFileName;
            }
        }
        File tempFile = mFile;
        // Only an existing file is protected by the temp-file route. A new file is written to its
        // final name.
        if (isSaved())
            tempFile = new File(mFile.getAbsolutePath() + ".temp");

        FileBinaryOutputStream fs = new FileBinaryOutputStream(tempFile);

        // Holds the impacts lock for the whole write, so a new impact cannot change the list
        // halfway through.
        mImpacts.lock();
        try {
            // The version goes first with the Nothing tag, matching load, which reads one ANSI
            // string before the tag loop.
            fs.writeAnsiString(TAGS.Nothing, Globals.FileVersion);
            fs.writeUnicodeString(TAGS.SubSiteName, mSubSiteName);
            fs.writeUnicodeString(TAGS.PileName, mPileName);
            fs.writeUnicodeString(TAGS.ID, mID);
            fs.writeUnicodeString(TAGS.ProjectID, mProjectID);
            fs.writeUnicodeString(TAGS.Remarks, mRemarks);
            fs.writeUnicodeString(TAGS.LoggedBy, mLoggedBy);
            fs.writeInt(TAGS.Latitude, (int) (mLocation.getLatitude() * COORDS_FACTOR));
            fs.writeInt(TAGS.Longitude, (int) (mLocation.getLongitude() * COORDS_FACTOR));
            // The size 8 before the accuracy double is checked by load, which rejects any other
            // size.
            fs.writeUInt16(TAGS.CoordsAccuracy, 8);
            fs.writeDouble(mLocation.getAccuracy());
            fs.write(TAGS.CoordsStatus, mLocationStatus);
            fs.writeUInt16(TAGS.Diameter, mDiameter_mm);
            fs.write(TAGS.LengthTag, mLengthTag_012);
            fs.writeDouble(TAGS.TimeStarted, Utils.doubleFromDate(mTimeStarted)); //timeStarted
            fs.writeDouble(TAGS.TimeFinish, Utils.doubleFromDate(mTimeFinish));//timeFinished
            fs.writeUInt16(TAGS.WaveSpeed, mVelocity);//velocity
            fs.write(TAGS.FilterPasses, mFilterPasses);//filter
            fs.write(TAGS.Sharpening, mSharpening);// sharp
            fs.writeDouble(TAGS.Amplification, mAmplification);//amp
            fs.writeDouble(TAGS.PlannedLength, mPlannedLength);//mPlanned Length
            fs.writeUInt16(TAGS.LengthScale, mLengthScale_m);//mLengthScale_m
            fs.writeDouble(TAGS.EndOfLine, mEndOfLine_m);//mEndofLine_m
            fs.writeDouble(TAGS.LengthMark, mLengthMark);//mlengthMark
            // Stores the period, not the rate: 50000 Hz is written as 0.00002 s.
            fs.writeDouble(TAGS.SampleInterval, (double) 1 / getSampleRate_Hz());
            fs.writeUInt16(TAGS.AvgOf, (short) AvgOf());
            fs.writeDouble(TAGS.RelRowheight, mRelRowHeight);
            // The live impacts come before the deleted ones, which load relies on when it stops at
            // the first impact tag.
            mImpacts.writeWithTag(TAGS.Impact, fs);
            // deleted impacts
            for (final Impact impact : mDeletedImpacts)
                impact.writeWithTag(TAGS.DeletedImpact, fs);

            // Lets load stop on a tag instead of relying on end of stream.
            fs.writeTag(TAGS.End);

            fs.flush();
        } catch (final Exception e) {
            throw new PileException(String.format(
                    "Could not save the file. original file isn't changed \n%s\n%s", tempFile, e.getMessage()));
        } finally {
            fs.close();
            mImpacts.unlock();
        }
        renameImageFileNameToMatchPileName();
        // Clean state is set before the swap; the catch below marks the pile dirty again if the
        // swap fails.
        misDirty = false;
        mLastChangedProperty = PileProperty.eNone;
        // The file differs from tempFile only when an existing file was overwritten through the
        // temp copy. The original is deleted and the temp file renamed into its place.
        if (!mFile.equals(tempFile))
            try {
                mFile.delete();
                if (!tempFile.renameTo(mFile))
                    throw new IOException("Could not rename " + tempFile + " to " + mFile);
            } catch (final Exception e) {
                SetDirty();  //we have the tempfile but we must save again.
                throw new PileException(String.format(
                        "Could not replace the original file. Backup was saved \n%s\n%s", tempFile, e.getMessage()));
            }
        return true;
    }

    /**
     * Drops all impacts under the lock and empties the undo stack, so nothing can be undeleted
     * afterwards. Settings, name and file are kept.
     */
    void Reset() {
        mImpacts.lock();
        try {
            mImpacts.Clear();
        } finally {
            mImpacts.unlock();
        }
        SetDirty();
        mCurrentImpact = 0;
        mDeletedImpacts.clear();
        Invalidate();
        mLastChangedProperty = PileProperty.eNone;
    }

    /**
     * Resetting is offered while there are live impacts or undo history.
     */
    boolean CanReset() {
        return (mImpacts.getLength() > 0) || (mDeletedImpacts.size() > 0);
    }

    /**
     * Lets ImpactsList cut its memory use under the lock. Setting misShrinked blocks saving until
     * a full reload.
     */
    void Shrink() {
        // we use this to reduce memory size needed.
        // only RAM, not file.
        mImpacts.lock();
        try {
            mImpacts.ConserveMemory();
        } finally {
            mImpacts.unlock();
        }
        misShrinked = true;
        mLastChangedProperty = PileProperty.eNone;
    }

    /**
     * Draws distance gridlines with labels and the centre axis. Distances are counted in whole
     * meters or whole feet, and every position is turned back into meters before it is mapped to
     * the screen. A zero length scale draws nothing.
     */
    private void drawGridAndAxis(Canvas can, CoordsConverter cs, boolean ignoreLastProperty, Paint paint) {
        if (getLengthScale_m() == 0)
            return;

        int lengthScale;
        if (PreferencesUI.isMetric())
            lengthScale = mLengthScale_m;
        else
            lengthScale = (int) UnitsHelper.MetersToFeet(mLengthScale_m);

        // Example: a 150 scale gives labelled lines every 10 and short ticks every 5. A 50 scale
        // gives labels every 5 and ticks every 1, and up to 10 both steps are 1.
        int step = 1;
        int labelStep = 1;
        if (lengthScale > 10) labelStep = 2;
        if (lengthScale > 30) labelStep = 5;
        if (lengthScale > 100) {
            labelStep = 10;
            step = 5;
        }
        if (lengthScale > 200) {
            labelStep = 20;
            step = 10;
        }

        Rect rect = cs.getRect();
        Paint gridPaint = new Paint();
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setColor(PreferencesUI.getColors().gridLine);
        // Short ticks span the middle 45% to 55% of the height, around the centre axis.
        int shortLineTop = (int) (rect.height() * 0.45);
        int shortLineButton = (int) (rect.height() * 0.55);
        //small steps
        if (ignoreLastProperty && labelStep != step)
            for (int i = 0; i < lengthScale; i++) {
                // Small ticks are drawn only when they differ from the labelled lines. With scale
                // 10 or less both steps are 1, so only the labelled lines appear.
                if (i % step == 0) {
                    // In feet mode, i counts feet and is converted to meters, as for the big steps.
                    float xPos = cs.lengthToScreenX(PreferencesUI.isMetric() ? i : UnitsHelper.FeetToMeters(i));
                    can.drawLine(xPos, shortLineTop, xPos, shortLineButton, gridPaint);
                }
            }

        //big steps, lines always drawn, text only with the details
        for (int i = 0; i < lengthScale; i += labelStep) {
            float meters = i;
            if (!PreferencesUI.isMetric())
                meters = UnitsHelper.FeetToMeters(i);
            float xPos = cs.lengthToScreenX(meters);
            String label = String.format(Locale.US, "%d", i);

            Rect bounds = new Rect();
            paint.getTextBounds(label, 0, label.length(), bounds);
            int textWidth = bounds.width();
            int textHeight = bounds.height();
            // Long gridlines stop two text heights above the bottom, leaving space for the labels.
            can.drawLine(xPos, (int) (rect.height() * 0.05), xPos, rect.height() - (int) (textHeight * 2.0f), gridPaint);
            if (ignoreLastProperty) {
                PointF textstart = new PointF(xPos - textWidth / 2.0f, rect.height() - textHeight * 1.1f);
                // Labels that would cross the right edge are skipped, while their gridline is
                // still drawn.
                if (textstart.x + textWidth < rect.right)
                    can.drawText(label, textstart.x, textstart.y, paint);
            }
        }
        //x axis
        float centerY = rect.height() / 2;
        can.drawLine(rect.left, centerY, rect.right, centerY, gridPaint);
    }

    /**
     * Draws the length mark as a filled bar across the axis, at the position of the current mark.
     * While the mark is being dragged it adds a full-height line and a framed label. Blank piles
     * have no mark.
     */
    private void drawLengthMark(Canvas can, CoordsConverter cs, final Paint paint) {
        if (isBlank())
            return;

        Paint markPaint = new Paint(paint);
        markPaint.setStyle(Paint.Style.FILL);

        Rect rect = cs.getRect();
        float centerY = rect.height() / 2;
        final float length = getLengthMark_m();
        float xPos = cs.lengthToScreenX(length);
        // The bar reaches one fifteenth of the view height above and below the axis.
        final float markSize = rect.height() / 15.0f;
        can.drawRect(xPos - 5, centerY - markSize, xPos + 5, centerY + markSize, markPaint);

        if (mLastChangedProperty == PileProperty.eLength) {
            can.drawLine(xPos, 0, xPos, rect.height(), markPaint);
            String msg = String.format(PETApplication.getResourceString(R.string.length_mark), getLengthMarkLabel());
            drawFramedText(msg, xPos, centerY / 2, 0.5f, 0.0f, 0.2f, can, markPaint);
        }

    }

    /**
     * Draws a filled downward triangle at the top edge, at the planned length. While it is being
     * dragged, a full-height line and a framed label are added.
     */
    private void drawPlannedLength(Canvas can, CoordsConverter cs, Paint paint) {
        float xPos = cs.lengthToScreenX(getPlannedLength());
        Rect rect = cs.getRect();
        float size = rect.height() / 20.0f;
        Path plannedLength = new Path();
        plannedLength.moveTo(xPos - size, rect.top);
        plannedLength.lineTo(xPos, rect.top + size);
        plannedLength.lineTo(xPos + size, rect.top);
        plannedLength.lineTo(xPos - size, rect.top);
        Paint plannedPaint = new Paint(paint);
        plannedPaint.setStyle(Paint.Style.FILL);
        can.drawPath(plannedLength, plannedPaint);
        if (mLastChangedProperty == PileProperty.ePlanned) {
            plannedPaint.setStyle(Paint.Style.STROKE);
            can.drawLine(xPos, 0, xPos, rect.height(), plannedPaint);
            String planed = String.format(Locale.US, PETApplication.getResourceString(R.string.planned_mark), getPlannedLength());
            drawFramedText(planed, xPos, rect.top + size, 0.5f, 1.5f, 0.2f, can, plannedPaint);
        }
    }

    /**
     * Draws the amplification level as a short line at the left edge with a framed label. While
     * amplification is being dragged it also draws a scale of ticks and the labels 1.0, 10 and
     * 100.
     */
    private void drawAmp(Canvas can, CoordsConverter cs, Paint paint) {
        Rect rect = cs.getRect();
        Paint ampPaint = new Paint(paint);
        ampPaint.setStyle(Paint.Style.FILL);

        final float amp = getAmplification();

        if (mLastChangedProperty == PileProperty.eAmp) {
            // Ticks every 1 up to 10, every 10 up to 100 and every 100 up to 500: 24 ticks in all.
            for (int i = 0; i <= 500; i++) {
                if (i <= 10 || (i > 10 && i <= 100 && i % 10 == 0) || (i > 100 && i % 100 == 0)) {
                    float yTick = ampToY(i, rect.height());
                    can.drawLine(rect.left, yTick, rect.left + 10, yTick, ampPaint);
                }
            }
            ampPaint.setTextAlign(Paint.Align.LEFT);
            Rect stringBounds = new Rect();
            ampPaint.getTextBounds("1", 0, 1, stringBounds);
            // Half the text height is added to each label's y, so the label's middle sits on its
            // tick.
            int textHalf = stringBounds.height() / 2;
            can.drawText("1.0", rect.left, ampToY(1, rect.height()) + textHalf, ampPaint);
            can.drawText("10", rect.left, ampToY(10, rect.height()) + textHalf, ampPaint);
            can.drawText("100", rect.left, ampToY(100, rect.height()) + textHalf, ampPaint);
            ampPaint.setStyle(Paint.Style.FILL);
        }

        // Whole values and values above 10 show no decimals. 2.5 shows as "2.5", while 12.7 is
        // truncated to "12".
        final boolean withoutDecimal = ((amp == (int) amp) | (amp > 10));
        String ampStr = withoutDecimal ? String.format("%d", (int) amp) : String.format("%3.1f", amp);
        String msg = String.format(PETApplication.getResourceString(R.string.amplification_mark), ampStr);
        int yLevel = (int) ampToY(amp, rect.height());
        can.drawLine(rect.left, yLevel, rect.left + 20, yLevel, ampPaint);
        // Keeps the label bounds for hit-testing the next press in onTouch.
        mAmpLabelRect = drawFramedText(msg, rect.left, yLevel, -0.26f, 0.5f, 0.25f, can, ampPaint);
    }

    private float ampToY(float amp, float screenHeight) {
        // The minimum amplification maps to 90% of the height and the maximum to 10%, so higher
        // amplification sits higher on screen.
        return Utils.mapRange(amp, Globals.MinAmplification, Globals.MaxAmplification, screenHeight * 0.9f, screenHeight * 0.1f, 0.25);
    }

    private float yToAmp(float yLevel, float screenHeight) {
        // Swaps the ranges of ampToY and passes 4.0 where ampToY passes 0.25. The result is
        // clamped, so a drag past either end stops at the limits.
        float amp = Utils.mapRange(yLevel, screenHeight * 0.9f, screenHeight * 0.1f, Globals.MinAmplification, Globals.MaxAmplification, 4.0);
        return Utils.ensureRange(amp, Globals.MinAmplification, Globals.MaxAmplification);
    }

    /**
     * Draws msg on a frame filled with the background colour and returns the frame. alignmentX and
     * alignmentY place the text relative to the reference point, as fractions of its width and
     * height. Example: width 100, height 20, alignment 0.5 and 0, margin 0.2, reference (200, 50):
     * the text starts at (150, 50) and the frame spans x from 130 to 270, with top 54 and bottom
     * 26.
     */
    private RectF drawFramedText(String msg, float xRef, float yRef, float alignmentX, float alignmentY, float textMargin,
                                 Canvas can, Paint textPaint) {
        textPaint.setTextAlign(Paint.Align.LEFT);
        Rect strBounds = new Rect();
        textPaint.getTextBounds(msg, 0, msg.length(), strBounds);
        float strWidth = strBounds.width();
        float strHeight = strBounds.height();
        // The paint is borrowed for the fill and the frame. Its colour is restored before the
        // text, but it is left with FILL_AND_STROKE style and LEFT alignment.
        int color = textPaint.getColor();
        textPaint.setColor(PreferencesUI.getColors().background);
        textPaint.setStyle(Paint.Style.FILL);
        float xStart = xRef - strWidth * alignmentX;
        float yStart = yRef + strHeight * alignmentY;
        final RectF msgBounds = new RectF(xStart - strWidth * textMargin, yStart + strHeight * textMargin,
                xRef + strWidth * (1.0f - alignmentX) + strWidth * textMargin,
                yRef - strHeight * (1.0f - alignmentY) - strHeight * textMargin);
        can.drawRect(msgBounds, textPaint);
        textPaint.setColor(color);
        textPaint.setStyle(Paint.Style.STROKE);
        can.drawRect(msgBounds, textPaint);
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        can.drawText(msg, xStart, yStart, textPaint);
        return msgBounds;
    }

    private ImpactDrawHelper getCurrentImpactHelper(Rect clientRect) {
        // Meters per sample, with the factor 2 matching samplesPerMeter in StartStopSampling.
        // Example: 4000 m/s at 50000 Hz gives 0.04 m, and 100 pre-trigger samples give a 4 m span
        // before the trigger.
        final float timeShiftBeforeTrigger = mVelocity / (getSampleRate_Hz() * 2.0f);
        final float clientWidth_m = mImpacts.getPreTrigger() * timeShiftBeforeTrigger;
        return new ImpactDrawHelper(clientRect, clientWidth_m, mLengthScale_m,
                mVelocity, getSampleRate_Hz(), mEndOfLine_m, mLengthMark, mFilterPasses, mSharpening, mAmplification);
    }

    /**
     * Draws one phase per call and stores the next phase in lock; the caller repeats until
     * lock.isDone(). With several impacts and a valid current impact the order is BASIC_ELEMENTS,
     * CURRENT_IMPACT, OTHER_PROPERTIES, IMPACTS once per stacked impact, CURRENT_IMPACT_2,
     * AVERAGE_2, DONE. With one impact it is BASIC_ELEMENTS, OTHER_PROPERTIES, DONE.
     */
    void draw(DrawPhaseLock lock, Canvas can, Rect clientRect, int fontSize) {
        Log.d(TAG, "Pile.draw() phase=" + lock.getPhase().toString());
        // We are using the preTrigger as a measure to the shift due to trigger.
        // Returns the sub portion of the real valid data to be displayed
        // as client data.
        ImpactDrawHelper helper = getCurrentImpactHelper(clientRect);

        Paint paint = new Paint();
        paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
        paint.setTextSize(fontSize);
        paint.setColor(PreferencesUI.getColors().HighlightFont);
        paint.setTextAlign(Paint.Align.CENTER);

        // no data to draw, just a help screen to the user
        if (isBlank()) {
            // A blank pile draws everything in one call and goes straight to DONE, without taking
            // the impacts lock.
            drawPileHelperText(can, clientRect, paint);
            drawGridAndAxis(can, helper, true, paint);
            drawPlannedLength(can, helper, paint);
            drawAmp(can, helper, paint);
            lock.set(DrawPhase.DONE, 0);
            return;
        }

        // we use lock to protect against changes in the mImpacts from a different thread (not UI thread), e.g.
        // when an impact is added
        mImpacts.lock();
        //this code include the logic the select the next step in the drawing
        boolean feasibleMoreThanOneImpact = mImpacts.getLength() > 1;
        // The current impact gets its own phase only when there is more than one impact and the
        // index is in range.
        boolean feasibleToShowCurrentImpact = feasibleMoreThanOneImpact && mCurrentImpact < mImpacts.getLength() && mCurrentImpact >= 0;
        try {
            switch (lock.getPhase()) {
                case START:
                case BASIC_ELEMENTS: {
                    // the element being changed is drawn first, the rest in OTHER_PROPERTIES
                    if (mLastChangedProperty == PileProperty.eScale) {
                        drawGridAndAxis(can, helper, true, paint);
                    }
                    if (mLastChangedProperty == PileProperty.ePlanned) {
                        drawPlannedLength(can, helper, paint);
                    }
                    if (mLastChangedProperty == PileProperty.eLength) {
                        drawLengthMark(can, helper, paint);
                    }
                    if (mLastChangedProperty == PileProperty.eAmp) {
                        drawAmp(can, helper, paint);
                    }
                    // The average impact is computed under the lock, which the caller holds for
                    // this whole call.
                    AverageImpact avgImpact = mImpacts.GetAverage();
                    //the following keep the length mark up to date
                    if (mLengthMark == 0.0f || mNeedToCalcLengthMark) {
                        // The automatic guess searches only from 2.5 m to the end of line. Both
                        // ends are turned into sample indices shifted by the pre-trigger count.
                        final float toIgnoreEndAndStart_m = 2.5f;
                        int sampleStartIndex = helper.lengthToIndex(toIgnoreEndAndStart_m) + avgImpact.getPreTrigger();
                        int sampleEndIndex = helper.lengthToIndex(mEndOfLine_m) + avgImpact.getPreTrigger();
                        // An empty search range marks the length unknown and leaves the recompute
                        // flag set, so the next draw tries again.
                        if (sampleEndIndex <= sampleStartIndex)
                            setLengthTag(LENGTH_TAG_UNKNOWN);
                        else {
                            int guessIndex = avgImpact.GuessLength(sampleStartIndex, sampleEndIndex, helper) -
                                    avgImpact.getPreTrigger();
                            float guess = helper.indexToLength_m(guessIndex);
                            // A guess under 1 m is discarded, and the previous mark and tag are
                            // kept. The flag is cleared anyway, so no retry follows until the
                            // impacts change.
                            if (guess >= 1) {  // with this we guarantee no 0 or -1
                                mLengthMark = guess;
                                setLengthTag(LENGTH_TAG_OK);
                                Assert.assertNotNull(mPileEventsHandler);
                                mPileEventsHandler.onPileHint(StatusLine(guess));
                            }
                            mNeedToCalcLengthMark = false;
                        }
                        // the helper carries the length mark, so refresh it
                        helper = getCurrentImpactHelper(clientRect);
                    }
                    Paint avgPaint = new Paint(PreferencesUI.getColors().avgImpactLine);
                    avgPaint.setColor(PreferencesUI.getColors().avgImpactLine);
                    avgPaint.setStyle(Paint.Style.STROKE);
                    avgPaint.setStrokeWidth(6.0f);

                    avgImpact.draw(can, avgPaint, helper);
                    // Click blobs are drawn only while the end of line is being dragged. Otherwise
                    // the end-of-line marker is drawn here only when the current impact will not
                    // be drawn over it.
                    boolean drawClickBlobs = (mLastChangedProperty == PileProperty.eEOL);
                    // we don't draw the blobs since they will override the drawing on the current, e.g in marked mode
                    if (drawClickBlobs || !feasibleToShowCurrentImpact)
                        avgImpact.drawEOL(can, helper, drawClickBlobs);
                    if (feasibleToShowCurrentImpact)
                        lock.set(DrawPhase.CURRENT_IMPACT, 0);
                    else
                        lock.set(DrawPhase.OTHER_PROPERTIES, 0);
                }
                break;
                case CURRENT_IMPACT:
                case CURRENT_IMPACT_2: {
                    // The index is checked again, because deleting impacts can leave it past the
                    // end.
                    if (mImpacts.isValidIndex(mCurrentImpact)) {
                        Paint currentPaint = new Paint(PreferencesUI.getColors().currentImpactLine);
                        currentPaint.setColor(PreferencesUI.getColors().currentImpactLine);
                        currentPaint.setStyle(Paint.Style.STROKE);
                        currentPaint.setStrokeWidth(2.0f);
                        mImpacts.get(mCurrentImpact).draw(can, currentPaint, helper);
                    }
                    // The first current-impact phase leads to OTHER_PROPERTIES. The second comes
                    // after the stacked impacts and leads to AVERAGE_2, so the current impact and
                    // then the average lie on top of the stack.
                    DrawPhase nextPhase = (lock.getPhase() == DrawPhase.CURRENT_IMPACT_2) ? DrawPhase.AVERAGE_2 : DrawPhase.OTHER_PROPERTIES;
                    lock.set(nextPhase, 0);
                }
                break;
                case OTHER_PROPERTIES:
                    // Draws every element not drawn in BASIC_ELEMENTS, so each is drawn once per
                    // pass, without the drag highlight.
                    if (mLastChangedProperty != PileProperty.eScale) {
                        drawGridAndAxis(can, helper, true, paint);
                    }
                    if (mLastChangedProperty != PileProperty.ePlanned) {
                        drawPlannedLength(can, helper, paint);
                    }
                    if (mLastChangedProperty != PileProperty.eLength) {
                        drawLengthMark(can, helper, paint);
                    }
                    if (mLastChangedProperty != PileProperty.eAmp) {
                        drawAmp(can, helper, paint);
                    }
                    // A single impact is the average itself, so the stacked-impact phases are
                    // skipped.
                    lock.set(feasibleMoreThanOneImpact ? DrawPhase.IMPACTS : DrawPhase.DONE, 0);
                    break;
                case IMPACTS: {
                    Paint stackedPaint = new Paint(PreferencesUI.getColors().stackedImpacts);
                    stackedPaint.setColor(PreferencesUI.getColors().stackedImpacts);
                    stackedPaint.setStrokeWidth(0.0f);
                    stackedPaint.setStyle(Paint.Style.STROKE);
                    // The lock carries the next impact index, starting at 0 from OTHER_PROPERTIES,
                    // and each call draws one stacked impact.
                    int dataIndex = lock.getImpactIndex();
                    //only one impact is drawn in each phase
                    if (mImpacts.isValidIndex(dataIndex)) {
                        mImpacts.get(dataIndex).draw(can, stackedPaint, helper, 3);
                        dataIndex++;
                    }
                    // After the last valid index the pass moves on to redraw the current impact
                    // over the stack.
                    if (mImpacts.isValidIndex(dataIndex)) {
                        lock.set(DrawPhase.IMPACTS, dataIndex);
                    } else
                        lock.set(DrawPhase.CURRENT_IMPACT_2, 0);
                }
                break;
                case AVERAGE_2: {
                    // The average is drawn last, with a plain end-of-line marker, so it stays on
                    // top.
                    AverageImpact avgImpact = mImpacts.GetAverage();
                    Paint avgPaint = new Paint(PreferencesUI.getColors().avgImpactLine);
                    avgPaint.setColor(PreferencesUI.getColors().avgImpactLine);
                    avgPaint.setStyle(Paint.Style.STROKE);
                    avgPaint.setStrokeWidth(6.0f);
                    avgImpact.draw(can, avgPaint, helper);
                    avgImpact.drawEOL(can, helper, false);
                    lock.set(DrawPhase.DONE, 0);
                }
                break;
                // CLEAR and DONE land here: nothing is drawn and the phase is left unchanged.
                default:
                    break;
            }
        } finally {
            mImpacts.unlock();
        }
    }

    /**
     * Help lines for an empty pile, aligned to the start edge of the locale's layout direction:
     * name or name prompt, sampling state, smart-trigger state, auto-sort state, and a demo note
     * when simulating.
     */
    private void drawPileHelperText(Canvas canvas, Rect rect, Paint paint) {
        final boolean leftToRight = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_LTR;
        Rect strBounds = new Rect();
        Paint textPaint = new Paint(paint);
        textPaint.setTextAlign(leftToRight ? Paint.Align.LEFT : Paint.Align.RIGHT);
        textPaint.getTextBounds("X", 0, 1, strBounds);
        int textHeight = strBounds.height();
        // Each row advances two heights of "X", and the first row is placed one row below the top.
        float rowHeight = 2.0f * textHeight;
        float yRow = rect.top + rowHeight;
        float xCol = rect.right - 4;
        if (leftToRight)
            xCol = rect.left + 4;
        String message;
        if (getPileName().length() == 0) {
            message = PETApplication.getResourceString(R.string.enterPileName);
            canvas.drawText(message, xCol, yRow, textPaint);
        } else {
            message = String.format(PETApplication.getResourceString(R.string.pileName), getPileName());
            canvas.drawText(message, xCol, yRow, textPaint);
        }
        yRow += rowHeight;
        // While armed, the view shows a prompt to start hitting in place of the start hint.
        if (getInterfaceState() == IPETInterface.PETState.armed) {
            message = PETApplication.getResourceString(R.string.ready_start_hitting);
        } else {
            // An exact compare: the planned-length hint appears only while the planned length
            // still equals the default.
            if (getPlannedLength() == Globals.DefaultLength_m) {
                message = PETApplication.getResourceString(R.string.set_planned_length);
                canvas.drawText(message, xCol, yRow, textPaint);
                yRow += rowHeight;
            }
            message = PETApplication.getResourceString(R.string.press_start_to_begin);
        }
        canvas.drawText(message, xCol, yRow, textPaint);
        yRow += rowHeight;
        if (PreferencesUI.getUseSmartTrigger())
            message = PETApplication.getResourceString(R.string.smart_trigger_on);
        else
            message = PETApplication.getResourceString(R.string.smart_trigger_off);
        canvas.drawText(message, xCol, yRow, textPaint);
        yRow += rowHeight;
        int maxImpacts = PreferencesUI.getAutoSort();
        // A positive auto-sort value is shown as the maximum impact count, and 0 or less shows as
        // off.
        if (maxImpacts > 0)
            message = String.format(PETApplication.getResourceString(R.string.auto_sort_on), maxImpacts);
        else
            message = PETApplication.getResourceString(R.string.auto_sort_off);
        canvas.drawText(message, xCol, yRow, textPaint);
        yRow += rowHeight;
        if (getDataSource().getIsSimulation())
            canvas.drawText("Note: Demo mode!", xCol, yRow, textPaint);
    }

    /**
     * An index outside the list is ignored, with no redraw and no property change.
     */
    void setCurrentImpact(int selectedIndex) {
        if (mImpacts.isValidIndex(selectedIndex)) {
            mCurrentImpact = selectedIndex;
            Invalidate();
            mLastChangedProperty = PileProperty.eSelectImpact;
        }
    }

    int getCurrentImpact() {
        return mCurrentImpact;
    }

    /**
     * Moves the selected impact onto the undo stack under the lock, then refreshes the selection,
     * the length mark and the view.
     */
    void deleteCurrentImpact() {
        if (!canDeleteCurrentImpact())
            return;

        mImpacts.lock();
        try {
            Impact impact = mImpacts.RemoveAt(mCurrentImpact);
            if (impact != null)
                mDeletedImpacts.push(impact);
        } finally {
            mImpacts.unlock();
        }

        // Example: with 3 impacts and current index 2, deleting leaves 2 impacts, so the selection
        // goes back to 0. When the list is now empty, setCurrentImpact(0) does nothing.
        if (mCurrentImpact >= mImpacts.getLength()) {
            setCurrentImpact(0);
        }
        // The average changed, so the next draw computes the length mark again.
        NeedToCalcLengthMark();
        SetDirty();
        Invalidate();
        mLastChangedProperty = PileProperty.eSelectImpact;

    }

    boolean canDeleteCurrentImpact() {
        return mImpacts.isValidIndex(mCurrentImpact);
    }

    /**
     * Restores the most recently deleted impact. It is appended at the end of the list, not at its
     * old position, and becomes the current impact.
     */
    void unDeleteImpact() {
        if (!canUnDeleteImpact())
            return;

        mImpacts.lock();
        try {
            mImpacts.Add(mDeletedImpacts.pop());
            mCurrentImpact = mImpacts.getLength() - 1;
        } finally {
            mImpacts.unlock();
        }
        NeedToCalcLengthMark();
        SetDirty();
        Invalidate();
        mLastChangedProperty = PileProperty.eSelectImpact;
    }

    boolean canUnDeleteImpact() {
        return mDeletedImpacts.size() > 0;
    }

    /**
     * No data source means nothing to stop. Only an armed source is disarmed.
     */
    void StopSampling() {
        if (DataSourceFactory.Current() == null)
            return;

        if (getDataSource().getState() == IPETInterface.PETState.armed)
            getDataSource().disarm();
    }

    /**
     * Toggles sampling. If the source is armed it is disarmed. Otherwise a blank pile sets its
     * trigger window, scale and end of line from the planned length, while a non-blank pile reuses
     * the window of its impacts. Then the source is armed.
     */
    void StartStopSampling() throws PileException {
        if (getDataSource().getState() == IPETInterface.PETState.armed) {
            StopSampling();
            return;
        }
        int nPreTrigger, nPostTrigger;
        if (isBlank()) {
            final float planned = getPlannedLength();
            // Samples per meter of pile. Example: 50000 Hz at 4000 m/s gives 25, and the int cast
            // drops any fraction.
            int samplesPerMeter = (int) (getDataSource().getSampleRate_Hz() * 2.0 / getVelocity_mps());
            nPreTrigger = (int) (Settings.PreTrigger * samplesPerMeter);
            // Post-trigger samples cover 3.5 times the planned length, and the whole window stays
            // within 2000 samples. Example: 25 per meter and 10 m give 875.
            nPostTrigger = Math.min(2000 - nPreTrigger, (int) (samplesPerMeter * planned * 3.5));

            mImpacts.setSampleRate_Hz(getDataSource().getSampleRate_Hz());

            {
                // The scale is the larger of planned+2.9 and planned×1.4+0.9. For 10 m that is
                // max(12.9, 14.9) = 14.9, clamped and cast to 14.
                float lengthScale = (float) Math.max(planned + 2.9f, planned * 1.4 + 0.9);
                lengthScale = Utils.ensureRange(lengthScale, Globals.MinLength_m, Globals.MaxLength_m);
                this.setLengthScale_m((short) lengthScale);
            }
            // setLengthScale_m and setEndOfLine_m call Invalidate, so the events handler must
            // already be set.
            setEndOfLine_m(planned + 2.0f);
            mCurrentImpact = 0;
        } else {
            nPostTrigger = mImpacts.getPostTrigger();
            nPreTrigger = mImpacts.getPreTrigger();

            // Compares the rates as truncated integers; a mismatch stops arming before new impacts
            // can be mixed with the stored ones.
            if ((int) getDataSource().getSampleRate_Hz() != (int) getSampleRate_Hz())
                throw new PileException("Can't mix samples of different sample rate");
        }
        getDataSource().arm(Settings.TriggerLevel, nPreTrigger, nPostTrigger);
    }

    /**
     * Removes the impact whose summed DistanceToBlow to all the others is largest. It returns true
     * only when that impact was the last in the list, which after an add is the one just recorded.
     */
    private boolean removeWorstImpact() {
        boolean removed = false;
        // A fixed 100×100 rect, since only the helper's distance scaling is needed here, not
        // screen output.
        ImpactDrawHelper helper = getCurrentImpactHelper(new Rect(0, 0, 100, 100));
        mImpacts.lock();
        try {
            int nImpacts = mImpacts.getLength();
            // The matrix is symmetric with a zero diagonal, so each pair is measured once and
            // mirrored.
            float[][] distance = new float[nImpacts][nImpacts];
            for (int i1 = 0; i1 < nImpacts; i1++) {
                distance[i1][i1] = 0.0f;
                for (int i2 = i1 + 1; i2 < nImpacts; i2++) {
                    distance[i1][i2] = mImpacts.get(i1).DistanceToBlow(mImpacts.get(i2), helper);
                    distance[i2][i1] = distance[i1][i2];
                }
            }
            // Ties go to the lower index. If every sum is 0, the impact at index 0 is removed.
            int worstOne = 0;
            float maxSum = 0;
            for (int i1 = 0; i1 < nImpacts; i1++) {
                float sum = 0;
                for (int i2 = 0; i2 < nImpacts; i2++) {
                    sum += distance[i1][i2];
                }
                if (sum > maxSum) {
                    maxSum = sum;
                    worstOne = i1;
                }
            }
            mImpacts.RemoveAt(worstOne);
            // Example: with 5 impacts and worst index 4, the length is now 4, so the removed
            // impact was the last one.
            if (worstOne == mImpacts.getLength())
                removed = true;
        } finally {
            mImpacts.unlock();
        }
        return removed;
    }


    private void NeedToCalcLengthMark() {
        mNeedToCalcLengthMark = true;
    }

    /**
     * Builds the status text from the impact count, the length and the battery voltage. Parts that
     * do not apply are left out: no impacts, a length of 0 or equal to the default, and an unknown
     * battery.
     */
    private String StatusLine(float length) {
        final String AVG_OF_N_IMPACTS_LABEL = "%17s | ";
        final String LENGTH_LABEL = "L:%5s | ";
        final String BATTERY_LABEL = "BAT:%3.1fV";

        // The count text is padded to 17 characters, so the separator stays in the same column.
        String impactsStr = (AvgOf() == 0) ? "" : String.format(AVG_OF_N_IMPACTS_LABEL,
                String.format(Locale.US, PETApplication.getResourceString(R.string.avg_of_n_impacts), AvgOf()));

        String lengthStr = "";
        if (!(length == 0.0f || length == Globals.DefaultLength_m)) {
            String valueStr = UnitsHelper.lengthString(length);
            lengthStr = String.format(LENGTH_LABEL, valueStr);
        }
        String batRemarks = "";
        if (mBatteryLevelMV != BATTERY_UNKNOWN) {
            batRemarks = String.format(Locale.US, BATTERY_LABEL, mBatteryLevelMV * 0.001);
        }
        return impactsStr + lengthStr + batRemarks;
    }


    /**
     * Every change notification goes through here: a new status hint with the current length mark,
     * then onPileChanged. The handler must be set first.
     */
    private void Invalidate() {
        Assert.assertNotNull(mPileEventsHandler);
        mPileEventsHandler.onPileHint(StatusLine(mLengthMark));
        mPileEventsHandler.onPileChanged();
    }

    /**
     * The impact count. Both save and the summary text use it.
     */
    int AvgOf() {
        return mImpacts.getLength();
    }

    float getSampleFrequency_Hz() {
        return mImpacts.getSampleRate_Hz();
    }

    IPETInterface.PETState getInterfaceState() {
        return getDataSource().getState();
    }

    /**
     * Checks a new impact and adds it if it passes: too-strong impacts are rejected, then, with
     * smart trigger on, bad triggers. After adding, while auto-sort is on and the count is above
     * its limit, the worst impact is removed. It returns true only when the new impact survives.
     */
    boolean checkImpactAndAddIfGood(Impact impact) {
        Assert.assertNotNull(mPileEventsHandler);

        if (impact.isTooStrong()) {
            mPileEventsHandler.onPileRejectedImpact(ImpactRejectionCode.TOO_STRONG);
            return false;
        }
        if (PreferencesUI.getUseSmartTrigger()) {
            // The rate passed to the trigger check is the reciprocal of the source's time per
            // sample.
            if (!impact.isGoodTrigger(1d / getDataSource().getTimePerSample_sec())) {
                mPileEventsHandler.onPileRejectedImpact(ImpactRejectionCode.SMART_TRIGGER);
                return false;
            }
        }
        // The first impact of a pile sets the start time.
        if (mImpacts.isEmpty()) {
            mTimeStarted = new GregorianCalendar();
        }
        mImpacts.Add(impact);
        // The stored rate follows the source on each accepted impact.
        mImpacts.setSampleRate_Hz(getDataSource().getSampleRate_Hz());
        boolean removed = false;
        // removed reflects only the last removal. Example: with a limit of 3 and 4 impacts, one
        // removal runs, and it is true if it took the newly added impact.
        while (PreferencesUI.getUseAutoSort() && mImpacts.getLength() > PreferencesUI.getAutoSort()) {
            removed = removeWorstImpact();
        }
        if (!removed) {
            // The finish time is updated only for impacts that stay in the list.
            Feedback.good_impact();
            mTimeFinish = new GregorianCalendar();
            NeedToCalcLengthMark();
            SetDirty();
            Invalidate();
            return true;
        }

        mPileEventsHandler.onPileRejectedImpact(ImpactRejectionCode.AUTO_SORTED);
        // The new impact was dropped, so the selection moves to the last impact left.
        mCurrentImpact = mImpacts.getLength() - 1;
        return false;
    }

    /**
     * Hit-tests a press in priority order: the planned-length marker, the amplification label, the
     * end of line, the bottom scale band, the length mark, then the impacts. The winner is stored
     * in mLastChangedProperty, and moves then change that value until the finger is lifted. The
     * tolerance is a third of the dpi, 160 px at 480 dpi. It returns true for every event.
     */
    boolean onTouch(View view, MotionEvent event, Rect clientRect, int dpi) {
        boolean handled = true;
        float x = event.getX();
        float y = event.getY();
        PointF pt = new PointF(x, y);
        int action = event.getAction();
        int selectError = dpi / 3;

        ImpactDrawHelper helper = getCurrentImpactHelper(clientRect);
        Rect rect = clientRect;
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                // we stay with a single behavior, so when setting plan length, when it picked up, it must be set.
                // this prevent the possible errors such as when touched the eol instead of color mark. etc.
                if (Utils.distance(x, y, helper.lengthToScreenX(getPlannedLength()), rect.top) < selectError) {
                    // The marker is matched by distance to its point on the top edge.
                    mLastChangedProperty = PileProperty.ePlanned;
                    Invalidate();
                } else if (mAmpLabelRect != null && Utils.distance(mAmpLabelRect.centerX(), mAmpLabelRect.centerY(), x, y) < selectError) {
                    // This branch sets no Invalidate. The label shows its tick scale on the next
                    // redraw.
                    mLastChangedProperty = PileProperty.eAmp;
                } else if (!isBlank() && Utils.distance(pt, mImpacts.GetAverage().getEOL()) < selectError) {
                    mLastChangedProperty = PileProperty.eEOL;
                } else if (y >= rect.bottom - selectError) {
                    // Remembers the distance under the finger, so a drag can rescale around it.
                    mLastChangedProperty = PileProperty.eScale;
                    mScaleWhenTouched = helper.screenXToLength_m(x);
                } else if ((Math.abs(helper.getLengthMark_x() - x) < selectError) && !isBlank()) {
                    // Only the x distance counts, because the mark is a vertical line.
                    mLastChangedProperty = PileProperty.eLength;
                    Invalidate();
                } else if (!isBlank()) {
                    mImpacts.lock();
                    try {
                        boolean currentChanged = false;
                        // Keeps the closest impact within the tolerance. setCurrentImpact runs
                        // each time a closer one is found.
                        float minDistance = selectError;
                        int i = 0;
                        while (i < mImpacts.getLength()) {
                            float distance = mImpacts.get(i).HitTest(x, y);
                            if (distance < minDistance) {
                                minDistance = distance;
                                setCurrentImpact(i);
                                currentChanged = true;
                            }
                            ++i;
                        }
                        if (currentChanged)
                            Invalidate();
                    } finally {
                        mImpacts.unlock();
                    }
                }
            }
            break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Ends any drag and removes the drag highlights from the next draw.
                mLastChangedProperty = PileProperty.eNone;
                break;
            case MotionEvent.ACTION_MOVE: {
                switch (mLastChangedProperty) {
                    case eScale: {
                        float m = helper.screenXToLength_m(x);
                        if (m > 0.0f) {
                            // Rescales so the anchored distance moves under the finger. Example:
                            // scale 20 m, anchor 10 m, finger now at the 5 m position gives 40 m,
                            // and the setter clamps it.
                            float meters = getLengthScale_m()
                                    * mScaleWhenTouched / m;
                            Tracker.reportFeatureUsed("setLengthScale_m");
                            setLengthScale_m((short) meters);
                        }
                    }
                    break;
                    case ePlanned: {
                        float meters = helper.screenXToLength_m(x);
                        Tracker.reportFeatureUsed("setPlannedLength");
                        setPlannedLength(meters);
                    }
                    break;
                    case eLength: {
                        float meters = helper.screenXToLength_m(x);
                        Tracker.reportFeatureUsed("setLengthMark_m");
                        setLengthMark_m(meters);
                    }
                    break;
                    case eEOL: {
                        float meters = helper.screenXToLength_m(x);
                        Tracker.reportFeatureUsed("setEndOfLine_m");
                        setEndOfLine_m(meters);
                    }
                    break;
                    case eAmp: {
                        Tracker.reportFeatureUsed("setAmplification");
                        // Maps the finger's y straight to an amplification level, independent of
                        // where the press began.
                        setAmplification(yToAmp(y, rect.height()));
                    }
                    break;
                }
            }
            break;
            default:
                break;
        }
        return handled;
    }

    /**
     * Drawing phases in the order draw steps through them. CLEAR is the state of a new or reset
     * lock, and draw leaves it unchanged.
     */
    enum DrawPhase {
        CLEAR,
        START,
        BASIC_ELEMENTS,
        CURRENT_IMPACT,
        OTHER_PROPERTIES,
        IMPACTS,
        CURRENT_IMPACT_2, AVERAGE_2, DONE
    }

    /**
     * What the user changed or is dragging. draw and onTouch check these values; the others only
     * record the last setter used.
     */
    enum PileProperty {
        eNone, eFilter, eVelocity, eScale, ePlanned, eLength,
        eSharp, eSelectImpact, eAmp, eEOL, eName, eSubSite, eRelRowHeight, eCoords, eDiameter
    }

    /**
     * Remembers the drawing phase, so drawing can continue phase by phase
     * instead of doing a complete re-draw each time.
     */
    class DrawPhaseLock {
        /**
         * Guards only the writes made in set. The getters read the fields directly.
         */
        private final ReentrantLock mLock = new ReentrantLock();
        private DrawPhase mPhase = DrawPhase.CLEAR;
        private int mImpactIndex = 0;

        /**
         * Phase and index are stored together under the lock, so the IMPACTS phase and its index
         * change in one step.
         */
        void set(DrawPhase phase, int impactIndex) {
            mLock.lock();
            try {
                mPhase = phase;
                mImpactIndex = impactIndex;
            } finally {
                mLock.unlock();
            }
        }

        DrawPhase getPhase() {
            return mPhase;
        }

        int getImpactIndex() {
            return mImpactIndex;
        }

        boolean isDone() {
            return mPhase == DrawPhase.DONE;
        }

        /**
         * Back to CLEAR with index 0, as in a new lock.
         */
        void reset() {
            set(DrawPhase.CLEAR, 0);
        }
    }


}
