/*
 * Opens EditActivity the way a host does, with a breadcrumb, capability bits and an optional saved
 * period bundle for Oslo. It then checks what the screen shows and what Save, Don't save and Up
 * return. Place names come either from preferences written by knownPlaces or from a registered
 * WeatherApp answering the activity's place request. save() presses Save and requires RESULT_OK
 * before returning the result intent.
 */
package galvivex.aleph.weather_plugin.locale.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import galvivex.aleph.weather.WeatherApp;
import galvivex.aleph.weather_plugin.locale.R;
import galvivex.aleph.weather_plugin.locale.bundle.PeriodBundles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditActivityTest
{
    private static final String LOCALE = "com.twofortyfouram.locale.intent.";
    private static final String OSLO = "59.91,10.75";

    private final Application app = RuntimeEnvironment.getApplication();

    private EditActivity open(final String action, final String period, final int capabilities)
    {
        final Intent intent = new Intent(LOCALE + "action." + action)
                .putExtra(LOCALE + "extra.BREADCRUMB", "Host > Task")
                .putExtra("net.dinglisch.android.tasker.extras.HOST_CAPABILITIES", capabilities);
        // With a null period, the screen opens without a saved bundle to restore.
        if (period != null)
            intent.putExtra(LOCALE + "extra.BUNDLE", PeriodBundles.buildPeriodBundle(app, period, OSLO));
        final EditActivity activity = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
        // Lets broadcasts sent during setup, such as the place request, be delivered and answered
        // before the test reads the views.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private void knownPlaces()
    {
        // Names and coordinates are stored as bar-joined lists in the same order, so Oslo is
        // second in both.
        app.getSharedPreferences("galvivex.aleph.weather_plugin.locale.preferences", 0).edit()
                .putString("prefs_key_place_names", "Paris|Oslo")
                .putString("prefs_key_place_coords", "48.85,2.35|" + OSLO).commit();
    }

    private static int selected(final Activity activity, final int spinner)
    {
        return ((Spinner) activity.findViewById(spinner)).getSelectedItemPosition();
    }

    private static String description(final Activity activity)
    {
        return ((TextView) activity.findViewById(R.id.ed_tv_text_desc)).getText().toString();
    }

    private static Intent save(final Activity activity)
    {
        final ShadowActivity shadow = shadowOf(activity);
        shadow.clickMenuItem(R.id.twofortyfouram_locale_menu_save);
        // Asserting here makes any saving test fail at the click if the result is not RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        return shadow.getResultIntent();
    }

    @Test
    public void editSettingShowsTheSavedChoicesAndSavesThem()
    {
        knownPlaces();
        // Bits 4 and 32, with a saved tomorrow bundle for Oslo.
        final EditActivity activity = open("EDIT_SETTING", "tomorrow", 4 | 32);

        assertEquals("Weather plug-in", activity.getTitle().toString());
        // The subtitle is the breadcrumb, the separator and the title, formatted by
        // CaptionHelper.buildLabel.
        assertEquals("Host > Task > Weather plug-in", activity.getActionBar().getSubtitle().toString());
        // Position 2 holds tomorrow in the period list and Oslo in the place list, after Paris at
        // 1; the saved bundle restores both.
        assertEquals(2, selected(activity, R.id.ed_s_type));
        assertEquals(2, selected(activity, R.id.ed_s_places));
        // Bit 32 selects the sync description and makes ed_tv_text visible.
        assertEquals(activity.getString(R.string.desc_sync),
                description(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ed_tv_text).getVisibility());
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.twofortyfouram_locale_menu_dontsave));

        final Intent result = save(activity);
        final Bundle bundle = result.getBundleExtra(LOCALE + "extra.BUNDLE");
        assertEquals("tomorrow", bundle.getString("galvivex.aleph.weather.extra.STRING_PERIOD"));
        assertEquals(OSLO, bundle.getString("galvivex.aleph.weather.extra.STRING_LOCATION"));
        assertEquals("Tomorrow for Oslo", result.getStringExtra(LOCALE + "extra.BLURB"));
        // A sync host saving a period that fetches weather gets a 5000 ms timeout request.
        assertEquals(5000, result.getIntExtra("net.dinglisch.android.tasker.extras.REQUESTED_TIMEOUT", 0));
    }

    @Test
    public void settingAsksForATimeoutOnlyFromASyncHostForAFetch()
    {
        knownPlaces();
        // With capabilities 0, the screen shows no sync description, hides ed_tv_text, and Save
        // adds no timeout.
        final EditActivity noSync = open("EDIT_SETTING", "today", 0);
        assertEquals(noSync.getString(R.string.desc_no_sync),
                description(noSync));
        assertEquals(View.GONE, noSync.findViewById(R.id.ed_tv_text).getVisibility());
        assertFalse(save(noSync).hasExtra("net.dinglisch.android.tasker.extras.REQUESTED_TIMEOUT"));

        // update_all does not fetch weather, so even with bit 32 there is no timeout. The blurb
        // joins the period's label and the place name.
        final Intent update = save(open("EDIT_SETTING", "update_all", 32));
        assertFalse(update.hasExtra("net.dinglisch.android.tasker.extras.REQUESTED_TIMEOUT"));
        assertEquals("Update all for Oslo", update.getStringExtra(LOCALE + "extra.BLURB"));
    }

    @Test
    public void dontSaveReturnsNoResultAndUpCloses()
    {
        final EditActivity activity = open("EDIT_SETTING", "today", 32);
        // Don't save finishes the screen with RESULT_CANCELED and no result intent.
        shadowOf(activity).clickMenuItem(R.id.twofortyfouram_locale_menu_dontsave);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertNull(shadowOf(activity).getResultIntent());

        final EditActivity up = open("EDIT_SETTING", "today", 32);
        // The Up button, android.R.id.home, also finishes the screen.
        shadowOf(up).clickMenuItem(android.R.id.home);
        assertTrue(up.isFinishing());
    }

    @Test
    public void updateConditionSavesAutoAndABlurbWithoutPlace()
    {
        knownPlaces();
        // A condition with capabilities 0 still shows the sync description; update_current sits at
        // period position 3.
        final EditActivity activity = open("EDIT_CONDITION", "update_current", 0);
        assertEquals(3, selected(activity, R.id.ed_s_type));
        assertEquals(activity.getString(R.string.desc_sync),
                description(activity));

        final Intent result = save(activity);
        // The saved bundle named Oslo, yet this update condition saves AUTO and a blurb without a
        // place.
        assertEquals("AUTO", result.getBundleExtra(LOCALE + "extra.BUNDLE")
                .getString("galvivex.aleph.weather.extra.STRING_LOCATION"));
        assertEquals("Current updated", result.getStringExtra(LOCALE + "extra.BLURB"));
    }

    @Test
    public void placeListFromTheWeatherAppRebuildsTheOpenScreen()
    {
        // knownPlaces is not called here, so the place list must come from the weather app's reply
        // to the activity's request.
        app.registerReceiver(new WeatherApp().addPlace("Paris", 48.85, 2.35, 3, 9, "rain")
                .addPlace("Oslo", 59.91, 10.75, -4, 1, "snow"), WeatherApp.filter());
        final EditActivity activity = open("EDIT_SETTING", "today", 0);

        // The reply's coordinates are stored in preferences in the weather app's order, Paris then
        // Oslo.
        assertEquals("48.85,2.35|" + OSLO, app.getSharedPreferences("galvivex.aleph.weather_plugin.locale.preferences", 0)
                .getString("prefs_key_place_coords", null));
        final Spinner places = activity.findViewById(R.id.ed_s_places);
        // There are three entries: one before the places, then Paris and Oslo. Oslo at 2 is
        // selected to match the saved bundle's OSLO coordinates.
        assertEquals(3, places.getCount());
        assertEquals("Oslo", places.getItemAtPosition(2));
        assertEquals(2, places.getSelectedItemPosition());
    }
}
