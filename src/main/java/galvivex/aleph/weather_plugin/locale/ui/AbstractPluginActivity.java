/*
 * Base screen for the plugin's edit activities. onCreate sets the window title, using the calling
 * app's label on API 11 and later and otherwise a caption built from the intent. The options menu
 * adds help, save and don't-save items, with a subtitle and the caller's icon where the API level
 * allows. Choosing don't-save sets a flag that subclasses read through isDontSave when they
 * finish, to decide whether to return a result.
 */
package galvivex.aleph.weather_plugin.locale.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import locale.api.helper.CaptionHelper;
import galvivex.aleph.weather_plugin.locale.R;

public abstract class AbstractPluginActivity extends Activity
{

    /**
     * @return {@code true} if the user chose not to save the changes.
     */
    protected boolean isDontSave()
    {
        return mDontSave;
    }

    /**
     * Sets the title from the calling app's label on Honeycomb+, otherwise from a caption built from the intent.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The title branch depends on the API level because getActionBar and the caller-label path
        // need API 11; older devices get a caption from CaptionHelper, with the plugin name as
        // fallback text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setTitleFromCallerLabel();
        } else {
            setTitle(CaptionHelper.buildLabel(getApplicationContext(), getIntent(), getString(R.string.plugin_name)));
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setTitleFromCallerLabel()
    {
        CharSequence label = null;
        try {
            // If the calling package can't be resolved, label stays null and the default title is
            // kept.
            label = getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo(getCallingPackage(), 0));
        } catch (PackageManager.NameNotFoundException e) {
        }

        if (null != label) {
            this.setTitle(label);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.twofortyfouram_locale_help_save_dontsave, menu);

        // The subtitle needs the action bar from API 11, and the Up arrow and icon are only set
        // from API 14.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setSubtitleFromIntent();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            setupActionBarIcon();
        }

        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onMenuItemSelected(final int featureId, final MenuItem item)
    {
        switch (item.getItemId()) {
            // Up and Save both just finish; saving itself happens in the subclass's finish,
            // because mDontSave is still false here.
            case android.R.id.home: {
                finish();

                return true;
            }
            case R.id.twofortyfouram_locale_menu_dontsave: {
                // The flag must be set before finish, because the subclass's finish reads it
                // through isDontSave.
                mDontSave = true;
                finish();

                return true;
            }
            case R.id.twofortyfouram_locale_menu_save: {
                finish();

                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setSubtitleFromIntent()
    {
        final Intent intent = getIntent();

        getActionBar().setSubtitle(CaptionHelper.buildLabel(getApplicationContext(), intent, getString(R.string.plugin_name)));
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void setupActionBarIcon()
    {
        getActionBar().setDisplayHomeAsUpEnabled(true);

        try {
            // The action bar shows the calling app's icon instead of this app's icon.
            getActionBar().setIcon(getPackageManager().getApplicationIcon(getCallingPackage()));
        } catch (PackageManager.NameNotFoundException e) {
            /*
             * Do nothing. The Action Bar will fallback to the default application icon.
             */
        }
    }

    /**
     * Only the don't-save menu item sets this, and nothing in this class clears it.
     */
    private boolean mDontSave = false;
}
