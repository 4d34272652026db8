package quarorex.PET;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toolbar;

/**
 * Base for activities that share the toolbar with the options menu; subclasses call
 * inflateToolBar() after setting their content view.
 */
public abstract class ActivityWithStandardMenu extends Activity
{
    protected final static int REQUEST_MENU_OPTIONS = 10;

    /**Makes sure that the color theme is set before the activity is created,
     * so the colors always get right.
      */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Utils.setTheme(this);
        super.onCreate(savedInstanceState);
    }

    /**Call this from onCreate() with the view ID of the toolbar.<br>
     * */
    protected void inflateToolBar(int id, String subTitle)
    {
        Toolbar tb = findViewById(id);
        tb.setTitle(R.string.app_name);
        tb.setSubtitle(subTitle);
        // The logo is picked to contrast with the current color theme.
        tb.setLogo(PreferencesUI.getUseLightColors() ? R.mipmap.logo_black : R.mipmap.logo_white);
        tb.setTitleMarginStart((int) getResources().getDimension(R.dimen.toolbar_logo_right_margin));
        tb.inflateMenu(R.menu.options);
        // Only the first menu item is promoted to the toolbar; the rest stay in the overflow.
        tb.getMenu().getItem(0).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        tb.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                if (item.getItemId()==R.id.menu_options)
                {
                    Intent intent = new Intent(ActivityWithStandardMenu.this, PreferencesUI.class);
                    startActivityForResult(intent, REQUEST_MENU_OPTIONS);
                    return true;
                }
                else
                    return onOptionsItemSelected(item);
            }
        });
    }

    /**
     * Returning from the preferences screen restarts this activity with its original intent, so
     * theme and settings changes take effect. The restarted activity sends its result to whoever
     * started this one.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_MENU_OPTIONS)
        {
            finish();
            startActivity(getIntent().addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
        }
    }
}
