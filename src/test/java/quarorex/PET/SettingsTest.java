package quarorex.PET;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceActivity;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class SettingsTest {
    @Test
    public void lightColorsApplyToTheRestartedScreen() throws Exception {
        Activity list = Robolectric.setupActivity(ProjectsListUI.class);
        ((Toolbar) list.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_options, 0);
        PreferenceActivity settings = (PreferenceActivity) StartApp.startNext();
        User.tapPreference(settings, "LightTheme");
        settings.finish();
        StartApp.returnResult(list, settings);
        assertTrue(list.isFinishing());

        Activity restarted = StartApp.startNext();
        TypedValue background = new TypedValue();
        restarted.getTheme().resolveAttribute(android.R.attr.windowBackground, background, true);
        assertEquals(0xFFFFFFFF, background.data);
        Toolbar toolbar = restarted.findViewById(R.id.toolbar);
        assertEquals(R.mipmap.logo_black, shadowOf(toolbar.getLogo()).getCreatedFromResId());
        assertEquals(0xFFFFFFFF, PreferencesUI.getColors().background);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void englishUnitsShowLengthsInFeet() throws Exception {
        Activity opening = Robolectric.setupActivity(OpeningScreen.class);
        User.click(opening, R.id.settingsBtn);
        PreferenceActivity settings = (PreferenceActivity) StartApp.startNext();
        User.tapPreference(settings, "Units");
        User.tapRow(ShadowAlertDialog.getLatestAlertDialog().getListView(), 1);
        assertFalse(PreferencesUI.isMetric());

        User.click(opening, R.id.existingProjectsBtn);
        Activity list = StartApp.startNext();
        User.tapRow(list.findViewById(R.id.projects_list), 1);
        ListView piles = StartApp.startNext().findViewById(R.id.pilesList);
        String length = ((Map<String, String>) piles.getAdapter().getItem(0)).get("Length");
        assertTrue(length, length.matches("29\\.\\dft"));
    }

    private static Dialog launchList() {
        Dialog before = ShadowDialog.getLatestDialog();
        Robolectric.setupActivity(ProjectsListUI.class);
        Dialog after = ShadowDialog.getLatestDialog();
        return after == before ? null : after;
    }

    private static Button button(View view, int text) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(view.getContext().getString(text)))
            return (Button) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    private static void tap(Dialog dialog, int text) {
        button(dialog.getWindow().getDecorView(), text).performClick();
        User.idle();
    }

    @Test
    public void ratePromptComesAfterSevenLaunchesAndThreeDays() {
        SharedPreferences rater = RuntimeEnvironment.getApplication().getSharedPreferences("apprater", 0);
        Runnable threeDaysPass = () -> rater.edit()
                .putLong("date_firstlaunch", System.currentTimeMillis() - 3 * 86400000L - 60000).commit();
        for (int launch = 1; launch <= 7; launch++)
            assertNull(launchList());
        threeDaysPass.run();
        Dialog prompt = launchList();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.ratePET), shadowOf(prompt).getTitle());
        tap(prompt, R.string.remindMeLater);
        assertFalse(prompt.isShowing());
        assertNull(launchList());

        threeDaysPass.run();
        tap(launchList(), R.string.noThanks);
        threeDaysPass.run();
        assertNull(launchList());

        rater.edit().clear().putLong("launch_count", 7).commit();
        threeDaysPass.run();
        tap(launchList(), R.string.ratePET);
        Intent market = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=quarorex.PET", market.getDataString());
        threeDaysPass.run();
        assertNull(launchList());
    }
}
