/*
 * Static helpers that build and show themed Android alert dialogs, a text input dialog, a toast
 * and a snackbar. Each alert dialog uses Utils.getDialogTheme(), can be cancelled, and has a
 * single button. It shows the info icon for DIALOG_TYPE_INFO and the alert icon for any other
 * type. The input dialog stores the confirmed text in a static field before calling the caller's
 * listener, so the listener reads it back with getText().
 */
package quarorex.PET;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;

public class Dialogs
{
    /**
     * Shows an alert with no action attached to its OK button.
     */
    public static void show(Context activity, int titleId, String body, DialogType type)
    {
        show(activity,titleId,body,type,null);
    }
    /**
     * The title comes from a string resource id. The OK button closes the dialog first and then
     * runs onOK, if one is given, on the UI thread.
     */
    public static void show(Context activity, int titleId, String body, DialogType type, final Runnable onOK)
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity, Utils.getDialogTheme());
        builder
                .setTitle(titleId)
                .setMessage(body)
                .setCancelable(true)
                .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.cancel();
                        if (onOK!=null)
                            onOK.run();
                    }
                })
                .setIcon(type == DialogType.DIALOG_TYPE_INFO ? android.R.drawable.ic_dialog_info : android.R.drawable.ic_dialog_alert)
                .show();
    }
    public static void showInfo(Context activity, int titleId, String body)
    {
        show(activity,titleId,body, DialogType.DIALOG_TYPE_INFO);
    }
    public static void showError(Context activity, int titleId, String body)
    {
        show(activity,titleId,body, DialogType.DIALOG_TYPE_ERROR);
    }


    /**
     * Same as the resource-id variant, but it takes a literal title and has no OK callback.
     */
    public static void show(Context activity, String title, String body, DialogType type) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity, Utils.getDialogTheme());
        builder
                .setTitle(title)
                .setMessage(body)
                .setCancelable(true)
                .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.cancel();
                    }
                })
                .setIcon(type == DialogType.DIALOG_TYPE_INFO ? android.R.drawable.ic_dialog_info : android.R.drawable.ic_dialog_alert)
                .show();
    }
    public static void showInfo(Context activity, String title, String body)
    {
        show(activity,title,body, DialogType.DIALOG_TYPE_INFO);
    }
    public static void showError(Context activity, String title, String body)
    {
        show(activity,title,body, DialogType.DIALOG_TYPE_ERROR);
    }

    /**
     * Last text confirmed in an input dialog. All input dialogs share it, and it stays unchanged
     * when a dialog is dismissed without OK.
     */
    private static String m_Text="";
    public  static String getText() {return m_Text;}
    public static void showInput(Context activity, String title, String body, String default_text, DialogInterface.OnClickListener onOKClick)
    {
        // Set up the input
        DisplayMetrics displayMetrics =  PETApplication.getContext().getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;

        final EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        // Padding is a tenth of the screen width on the left and right and a twentieth of its
        // height on the top and bottom; on a 1080x1920 screen that is 108 and 96 pixels.
        int padH = width/10, padV = height/20;
        input.setPadding(padH,padV,padH,padV);
        // The field opens with default_text already filled in.
        input.setText(default_text);

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity, Utils.getDialogTheme());
        builder
                .setTitle(title)
                .setMessage(body)
                .setCancelable(true)
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Saved before the callback runs, so onOKClick can read it through
                        // getText().
                        m_Text = input.getText().toString();
                        onOKClick.onClick(dialog, which);
                    }
                });
        // show() builds the dialog, displays it and returns it, so focus, keyboard and window size
        // are all applied to the dialog already on screen.
        AlertDialog dialog = builder.show();
        input.requestFocus();
        InputMethodManager imm = (InputMethodManager) PETApplication.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forces the soft keyboard open for the focused input field.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        // Width is six sevenths of the screen, for example 1080*6/7 = 925 pixels after integer
        // division; the height wraps the content.
        int target_width = width*6/7, target_height = LinearLayout.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setLayout(target_width, target_height);

    }

    public static void showException(Context activity, Exception exception)
    {
        // The exception goes to Tracker.reportError before the dialog appears. Its message becomes
        // the dialog body under the generic error title.
        Tracker.reportError("Exception",exception);
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity, Utils.getDialogTheme());
        builder
                .setTitle(R.string.error)
                .setMessage(exception.getMessage())
                .setCancelable(true)
                .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }
    /**
     * duration is passed straight to Toast.makeText, for example Toast.LENGTH_SHORT.
     */
    public static void showToast(Context activity, String msg, int duration)
    {
        Toast.makeText(activity,msg,duration).show();
    }
    public static void showSnackbar(View root, String msg, int duration)
    {
        Snackbar.make(root, msg, duration).show();
    }

    /**
     * Only the info/other split matters here: every value except DIALOG_TYPE_INFO gets the alert
     * icon.
     */
    enum DialogType
    {
        DIALOG_TYPE_INFO,
        DIALOG_TYPE_ERROR,
    }
}
