/*
 * Writes usage and error notices to the Android log under one tag; nothing is sent elsewhere, and
 * report has an empty body, so calls to it have no effect.
 */
package quarorex.PET;

import android.util.Log;

/**
 * This class is responsible for giving statistical info about the app usage.
 */
public class Tracker
{
    private static final String TAG = "Quarorex.Tracker";

    public static void reportFeatureUsed(String feature)
    {
        Log.i(TAG, "Using feature " + feature);
    }

    public static void reportMetric(String metricName, float value)
    {
        Log.i(TAG, "Reporting matric " + Float.toString(value));
    }

    public static void report(String category, String action, String label){

    }

    public static void reportError(String message, Exception ex)
    {
        Log.e(TAG, "Error " + ex + "\n" + ex.getMessage());
    }
}
