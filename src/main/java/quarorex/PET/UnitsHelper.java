/*
 * Formats lengths and velocities held in metres for display in the unit system chosen in
 * PreferencesUI, and converts between feet and metres with one shared factor.
 */
package quarorex.PET;

import java.util.Locale;

public class UnitsHelper {
    public enum UnitsSystem
    {
        Metric,
        English
    }

    private static final float FeetInMeter = 3.28084f;
    public static String lengthString(float value){
        return  lengthString(value, true);
    }
    public static String lengthString(float value, boolean addUnits)
    {
        String s = "";
        switch (PreferencesUI.getUnits())
        {
            case Metric:
                // Uses one decimal place, with Locale.US so the separator is always a dot: 10
                // gives "10.0m", and in English units 10 × 3.28084 gives "32.8ft".
                s = String.format(Locale.US,"%3.1f%s", value, addUnits?"m":"");
                break;
            case English:
                s = String.format(Locale.US, "%3.1f%s", value * FeetInMeter, addUnits?"ft":"");
                break;
            default:
                s = "error";
        }
        return s;
    }

    public static String velocityString(float v)
    {
        String s = "Error";
        switch (PreferencesUI.getUnits())
        {
            case Metric:
                // Truncates to a multiple of 50 m/s, or of 100 fps below: 3987 m/s shows as
                // "3950m/s", and as 13080.7 ft/s it shows as "13000fps".
                int d = (int)(v / 50) * 50;
                s = String.format(Locale.US,"%dm/s", d);
                break;
            case English:
                d = (int)(MetersToFeet(v) / 100) * 100;
                s = String.format(Locale.US, "%dfps", d);
                break;
        }
        return s;
    }

    public static float FeetToMeters(float feet)
    {
        return feet / FeetInMeter;
    }

    public static float MetersToFeet(float meters)
    {
        return meters * FeetInMeter;
    }
}
