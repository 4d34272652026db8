package quarorex.PET;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** What the user does on the screens, for the tests. */
class User {
    /** Types text key by key, as a hardware keyboard does. */
    static void type(EditText edit, String text) {
        for (KeyEvent event : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray()))
            edit.dispatchKeyEvent(event);
    }

    /** Answers the input dialog shown last with text and OK. */
    static void answerInput(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static void tapRow(ListView list, int position) {
        list.performItemClick(list, position, position);
        idle();
    }

    static void longPressRow(ListView list, int position) {
        list.getOnItemLongClickListener().onItemLongClick(list, list, position, position);
        idle();
    }

    /** Taps the preference with the key on the settings screen. */
    @SuppressWarnings("deprecation")
    static void tapPreference(android.preference.PreferenceActivity screen, String key) {
        Object preference = screen.findPreference(key);
        ListView list = screen.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) == preference)
                tapRow(list, i);
    }

    static void click(android.app.Activity screen, int id) {
        click(screen.getWindow().getDecorView(), id);
    }

    static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** On the project screen: a new pile from the FAB, named and saved without testing it. */
    static void addPile(android.app.Activity project, String name) throws Exception {
        click(project, R.id.newPileFab);
        android.app.Activity pile = StartApp.startNext();
        click(pile, R.id.name_btn);
        answerInput(name);
        click(pile, R.id.save_btn);
        StartApp.returnResult(project, pile);
    }

    /** A blank pile, saved by the app into the folder. */
    static File savedPile(File folder, String name, String subSite) throws Exception {
        folder.mkdirs();
        Pile pile = new Pile();
        pile.setPileName(name);
        pile.setSubSiteName(subSite);
        pile.save(folder);
        return pile.getFile();
    }
}
