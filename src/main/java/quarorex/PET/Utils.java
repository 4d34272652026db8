/*
 * Gathers small static helpers: linear and curved range mapping, conversion between calendars and
 * COM-style day counts, Euclidean distance, clamping, and picking the light or colourful app and
 * dialog theme from PreferencesUI.
 */
package quarorex.PET;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PointF;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class Utils {

    // maps a value which is in the range [valueMin, valueMax] to the range [mappedMin, mappedMax]
    public static float mapRange(float v, float valueMin, float valueMax, float mappedMin, float mappedMax, double exponent)
    {
        // The position of v within the source range is normalised to 0..1 and raised to exponent
        // before scaling: v=5 in 0..10 mapped to 0..100 with exponent 2 gives 0.25, and so 25.
        float c = (float)Math.pow((v-valueMin) / (valueMax - valueMin), exponent);
        return mappedMin + (mappedMax - mappedMin) * c;
    }

    public static float mapRange(float value, float srcMin, float srcMax, float targetMin, float targetMax){
        return (targetMax - targetMin) * (value - srcMin) / (srcMax - srcMin) + targetMin;
    }

    private static final long MS_IN_DAY = 24 * 60 * 60 * 1000;                // milliseconds in a 24 hours day
    private static final long DAYS_BETWEEN_UNIX_AND_COM_DATE = 25569;        // days between the COM date epoch and the Unix epoch

    public static GregorianCalendar DateFromDouble(double fd){

        GregorianCalendar ret = new GregorianCalendar();
        // Days past 25569 become milliseconds since the Unix epoch. Subtracting the default zone's
        // raw offset makes the day fraction read as local clock time, so 25569.5 is local noon on
        // the Unix epoch day. Daylight saving is not part of the raw offset.
        ret.setTimeInMillis((long)((fd - DAYS_BETWEEN_UNIX_AND_COM_DATE) * MS_IN_DAY) - ret.getTimeZone().getRawOffset());
        ret.setTimeZone(TimeZone.getDefault());
        return ret;
    }

    public static double doubleFromDate(GregorianCalendar date)
    {
        double ret;
        int year = date.get(Calendar.YEAR);
        // Years before 1899 map to 0.0; otherwise this is the inverse of DateFromDouble, adding
        // the raw offset back so that local time becomes the day fraction.
        if (year < 1899) ret = 0.0;
        else
            ret = DAYS_BETWEEN_UNIX_AND_COM_DATE+
                   (double)(date.getTimeInMillis() + date.getTimeZone().getRawOffset()) / (MS_IN_DAY);
        return ret;
    }

    public static float distance(float x1, float y1, float x2, float y2){
        float dX = x1 - x2;
        float dY = y1 - y2;
        return (float)Math.sqrt(dX * dX + dY * dY);
    }

    public static float distance(PointF p1, PointF p2){
        return distance(p1.x, p1.y, p2.x, p2.y);
    }

    public static float ensureRange(float value, float lower, float upper){
        // If lower exceeds upper, upper wins, since it is applied last.
        float ret = value < lower ? lower : value;
        ret = ret > upper ? upper : ret;
        return ret;
    }

    public static int ensureRange(int value, int lower, int upper){
        int ret = value > lower ? value : lower;
        ret = ret > upper ? upper : ret;
        return ret;
    }

    public static void setTheme( android.content.Context context){
        context.setTheme(PreferencesUI.getUseLightColors()? R.style.AppThemeContrast: R.style.AppThemeColorful);
    }

    public static int getDialogTheme(){
        return PreferencesUI.getUseLightColors()? R.style.AppThemeDialogContrast: R.style.AppThemeDialogColorful;
    }

    static class ThemedDialog extends Dialog {
        ThemedDialog(android.content.Context context) {
            super(context, PreferencesUI.getUseLightColors()? R.style.AppThemeDialogContrast: R.style.AppThemeDialogColorful);
        }
    }
}
