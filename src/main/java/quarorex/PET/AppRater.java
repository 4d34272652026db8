/*
 * Decides on each app launch whether to ask the user for a store rating, keeping a launch count, a
 * reference launch time and an opt-out flag in the "apprater" shared preferences. app_launched()
 * updates those values and, once enough launches and days have passed, opens showRateDialog(),
 * which offers to open the store page, postpone, or decline. The dialog's rate and decline buttons
 * set the opt-out flag through the same editor that app_launched() commits, and once it is set,
 * later launches return at once.
 */
package quarorex.PET;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AppRater
{
    private final static String APP_PNAME = "quarorex.PET";

    private final static int DAYS_UNTIL_PROMPT = 3;
    private final static int LAUNCHES_UNTIL_PROMPT = 7;
    private final static int MIN_DAYS_BETWEEN_REQUESTS = 2;
    private final static int MS_IN_DAY = 24*60*60*1000;

    private final static String DONT_SHOW_AGAIN = "dontshowagain";
    private final static String LAUNCH_COUNT = "launch_count";
    private final static String DATE_FIRST_LAUNCH = "date_firstlaunch";
    private final static String APPRATER = "apprater";

    public static void app_launched(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(APPRATER, 0);
        // Once the user has rated or declined, nothing is counted or stored any more.
        if (prefs.getBoolean(DONT_SHOW_AGAIN, false))
            return;

        SharedPreferences.Editor editor = prefs.edit();

        // Increment launch counter
        long launchCount = prefs.getLong(LAUNCH_COUNT, 0) + 1;
        editor.putLong(LAUNCH_COUNT, launchCount);

        // Get date of first launch
        Long dateFirstLaunch = prefs.getLong(DATE_FIRST_LAUNCH, 0);
        // Zero means no launch time was stored yet, so the current time becomes the reference.
        if (dateFirstLaunch==0)
        {
            dateFirstLaunch = System.currentTimeMillis();
            editor.putLong(DATE_FIRST_LAUNCH, dateFirstLaunch);
        }

        // Wait at least n days before opening
        if (launchCount >= LAUNCHES_UNTIL_PROMPT)
        {
            // Both thresholds must hold: seven or more launches and at least three days
            // (259,200,000 ms) since the reference time. The launch count is never reset, so after
            // the seventh launch only the time check gates the prompt.
            if (System.currentTimeMillis() >= dateFirstLaunch + (DAYS_UNTIL_PROMPT * MS_IN_DAY))
            {
                showRateDialog(context, editor);
                // Moves the reference time one day into the past ((3 - 2) * -MS_IN_DAY), so the
                // three-day check passes again two days from now and a postponed prompt returns on
                // the first launch after MIN_DAYS_BETWEEN_REQUESTS days.
                editor.putLong(DATE_FIRST_LAUNCH, (System.currentTimeMillis()+(DAYS_UNTIL_PROMPT-MIN_DAYS_BETWEEN_REQUESTS)*-MS_IN_DAY));
            }
        }

        editor.commit();
    }

    public static void showMarketPage(final Context context)
    {
        context.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + APP_PNAME)));
    }

    private static void setDontShowAgain(SharedPreferences.Editor editor)
    {
        // Without an editor the choice is not stored and the dialog can appear again.
        if(editor == null) return;

        editor.putBoolean(DONT_SHOW_AGAIN, true);
        editor.commit();
    }

    public static void showRateDialog(final Context context, final SharedPreferences.Editor editor)
    {
        final Dialog dialog = new Utils.ThemedDialog(context);
        dialog.setTitle(R.string.ratePET);

        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, 0);
        layoutParams.setMargins(50,20,50,10);
        ll.setLayoutParams(layoutParams);

        TextView tv = new TextView(context);
        tv.setText(R.string.enjoyedThanRate);
        tv.setWidth(240);
        tv.setPadding(4, 0, 4, 10);
        ll.addView(tv);

        Button b1 = new Button(context);
        b1.setText(R.string.ratePET);
        b1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                showMarketPage(context);
                dialog.dismiss();
                setDontShowAgain(editor);
            }
        });
        ll.addView(b1);

        Button b2 = new Button(context);
        b2.setText(R.string.remindMeLater);
        b2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        ll.addView(b2);

        Button b3 = new Button(context);
        b3.setText(R.string.noThanks);
        b3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setDontShowAgain(editor);
                dialog.dismiss();
            }
        });
        ll.addView(b3);

        dialog.setContentView(ll);
        dialog.show();
    }
}
