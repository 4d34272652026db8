/*
 * Defines the one-byte codes that label each kind of data stored in a pile file: site and pile
 * identity, GPS coordinates, test timing, signal-processing settings, report layout, impact
 * records and IDs. The constants are plain values with no behaviour. Code that reads or writes a
 * pile file compares against them to decide what the data that follows means.
 */
package quarorex.PET;

/**
 * TAGS is a collection of known data descriptors used in pile files
 */
public class TAGS
{

    // general info
    public final static byte Nothing = 0;
    public final static byte SubSiteName = 1;
    public final static byte PileName = 2;
    public final static byte Remarks = 3;
    public final static byte LoggedBy = 4;
    public final static byte Longitude = 5;
    public final static byte Latitude = 6;
    public final static byte CoordsAccuracy = 7;
    public final static byte CoordsStatus = 8;

    public final static byte Diameter = 9;
    public final static byte LengthTag = 10;
    public final static byte VisitNumber = 11;
    public final static byte IsCopy = 12;
    public final static byte ReTest = 13;
    public final static byte compressed = 14;
    public final static byte TimeStarted = 15;

    public final static byte TimeFinish = 16;
    public final static byte Normalize = 17;
    public final static byte Linear = 18;
    public final static byte WaveSpeed = 19;
    public final static byte FilterPasses = 20;
    public final static byte Sharpening = 21;
    public final static byte Amplification = 22;

    public final static byte PlannedLength = 23;
    public final static byte LengthScale = 24;
    public final static byte EndOfLine = 25;
    public final static byte LengthMark = 26;
    public final static byte ShowDefectMark = 27;
    public final static byte DefectLength = 28;
    public final static byte SampleInterval = 29;

    public final static byte AvgOf = 30;
    public final static byte RelRowheight = 31;
    public final static byte PageBreak = 32;
    public final static byte ReadOnly = 33;
    public final static byte NItems = 34;
    public final static byte Impact = 35;
    public final static byte DeletedImpact = 36;
    /**
     * Codes 37 and 38 are not assigned in this list; ID and ProjectID continue at 39 and 40.
     */
    public final static byte ID = 39;
    public final static byte ProjectID = 40;
    /**
     * End is an int because 255 lies outside the signed Java byte range of -128 to 127.
     */
    public final static int End = 255;
}
