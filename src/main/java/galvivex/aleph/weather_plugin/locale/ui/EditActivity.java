/*
 * Lets the user pick a weather request type and a location, and returns them to the host app as a
 * result bundle plus a blurb. The screen works as a setting or as a condition, depending on the
 * incoming action. onCreate fixes the mode and reads any period and location from the incoming
 * bundle. onResume fills both spinners from the place lists in shared preferences, registers a
 * PlacesObserver on the places URI and broadcasts a request for locations. finish reads the
 * spinners back. The place arrays and the location are shared with PlacesObserver, which rebuilds
 * the location spinner when places change.
 */
package galvivex.aleph.weather_plugin.locale.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import galvivex.aleph.weather_plugin.locale.R;
import galvivex.aleph.weather_plugin.locale.SyncSupport;
import galvivex.aleph.weather_plugin.locale.bundle.BundleSanitizer;
import galvivex.aleph.weather_plugin.locale.bundle.PeriodBundles;

public class EditActivity extends AbstractPluginActivity
{
    /**
     * Place changes are watched at this URI with "/places" appended.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://galvivex.aleph.weather_plugin.locale");

    private void setupViews()
    {
        // Labels and values are parallel arrays chosen by mode, and finish relies on the same
        // index mapping them to each other.
        final String[] typeArray = getResources().getStringArray(
                conditionMode ? R.array.typeConditionsListArray : R.array.typeSettingListArray);
        final String[] typeValues = getResources().getStringArray(
                conditionMode ? R.array.typeConditionsListValues : R.array.typeSettingsListValues);

        final Spinner s = (Spinner) this.findViewById(R.id.ed_s_type);
        s.setAdapter(new ArrayAdapter<String>(this, R.layout.spinner_item, R.id.spinner_item, typeArray));
        s.setPrompt("Select request");

        // If period matches no value, the first entry is selected.
        int index = 0;
        for (int i = 0; i < typeValues.length; i++) {
            if (typeValues[i].equals(period)) {
                index = i;
                break;
            }
        }
        s.setSelection(index);

        loadPlaces();
        final ArrayList<String> tmpArray = new ArrayList<String>(Arrays.asList(placeNames));
        // Position 0 is AUTO, so place i appears at position i + 1; for example, with coords
        // {"x","y"} and location "y", index becomes 2.
        tmpArray.add(0, "AUTO");
        final Spinner sl = (Spinner) this.findViewById(R.id.ed_s_places);
        sl.setAdapter(new ArrayAdapter<String>(this, R.layout.spinner_item, R.id.spinner_item, tmpArray
                .toArray(new String[tmpArray.size()])));
        sl.setPrompt(getString(R.string.text_Select_location));
        index = 0;
        if (!location.equals("AUTO")) {
            for (int i = 0; i < placeCoords.length; i++) {
                if (placeCoords[i].equals(location)) {
                    index = i + 1;
                    break;
                }
            }
        }
        sl.setSelection(index);

        final TextView tvd = (TextView) findViewById(R.id.ed_tv_text_desc);
        final TextView tv = (TextView) findViewById(R.id.ed_tv_text);

        // The sync description and extra text are shown when the incoming extras enable sync or a
        // condition is being edited.
        if ((SyncSupport.isSyncEnabled(getIntent().getExtras()) || getIntent().getAction().equals(
                "com.twofortyfouram.locale.intent.action.EDIT_CONDITION"))) {
            tvd.setText(R.string.desc_sync);
            tv.setVisibility(View.VISIBLE);
        } else {
            tvd.setText(R.string.desc_no_sync);
            tv.setVisibility(View.GONE);
        }
    }

    /**
     * True for any action other than EDIT_SETTING; it is set in onCreate, before onResume runs
     * setupViews.
     */
    private boolean conditionMode = false;

    /*
     * Unless the user chose not to save, stores the selected period and location as the
     * result bundle together with a blurb describing them.
     */
    @Override
    public void finish()
    {
        if (!isDontSave()) {
            final Spinner s = (Spinner) this.findViewById(R.id.ed_s_type);
            final String[] typeValues = getResources().getStringArray(
                    conditionMode ? R.array.typeConditionsListValues : R.array.typeSettingsListValues);

            // A position of -1 means nothing is selected, and it is clamped to the first entry.
            int typePos = s.getSelectedItemPosition();
            if (typePos < 0)
                typePos = 0;
            final String periodText = typeValues[typePos];

            String locationText = "AUTO";
            int placePos = 0;
            // In condition mode, a value starting with "update_" skips the location spinner, so
            // the location stays AUTO and placePos stays 0.
            if (!typeValues[typePos].startsWith("update_") || !conditionMode) {
                final Spinner sl = (Spinner) this.findViewById(R.id.ed_s_places);
                placePos = sl.getSelectedItemPosition();
                if (placePos < 0)
                    placePos = 0;
                if (placePos > 0) {
                    // This subtracts the AUTO offset; for example, position 2 maps to
                    // placeCoords[1].
                    locationText = placeCoords[placePos - 1];
                }
            }
            // If either text is empty, no result is set, so the host gets the Activity default of
            // RESULT_CANCELED.
            if (periodText != null && periodText.length() > 0 && locationText != null && locationText.length() > 0) {
                final String typeArray[] = getResources().getStringArray(
                        conditionMode ? R.array.typeConditionsListArray : R.array.typeSettingListArray);

                // The blurb is the type label followed by the for-text and the place name (or
                // AUTO), and the suffix is dropped for "update_" values in condition mode.
                final String blurb = typeArray[typePos]
                        + ((typeValues[typePos].startsWith("update_") && conditionMode) ? "" : " " + getString(R.string.text_for)
                                + " " + (placePos == 0 ? "AUTO" : placeNames[placePos - 1]));
                final Intent resultIntent = new Intent();

                final Bundle resultBundle = PeriodBundles.buildPeriodBundle(getApplicationContext(), periodText, locationText);
                resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", resultBundle);
                resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", blurb);

                // The sync timeout is added only for values that don't start with "update_", and
                // only when the incoming extras enable sync.
                if (!typeValues[typePos].startsWith("update_")) {
                    if (SyncSupport.isSyncEnabled(getIntent().getExtras()))
                        SyncSupport.putSyncTimeout(resultIntent, 5000);
                }

                setResult(RESULT_OK, resultIntent);
            }
        }

        // super.finish runs whether or not a result was set, including after don't-save.
        super.finish();
    }

    /**
     * These defaults stay in use when no recognized bundle arrives or when its keys are missing.
     */
    private String period = "current";
    String location = "AUTO";
    String[] placeNames = null;
    String[] placeCoords = null;

    @Override
    protected void onCreate(final Bundle icicle)
    {
        super.onCreate(icicle);

        setContentView(R.layout.edit_activity2);
        conditionMode = !getIntent().getAction().equals("com.twofortyfouram.locale.intent.action.EDIT_SETTING");

        /*
         * if savedInstanceState is null, then this is a new Activity instance. Otherwise we're being recreated
         * after a device orientation change or similar event.
         */
        final Bundle localeBundle = getIntent().getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
        if (null != localeBundle) {
            BundleSanitizer.isBundleCorrupt(localeBundle);
            // Values are taken only for a fresh instance (icicle null) with a recognized period
            // bundle, and null keys fall back to the defaults.
            if (null == icicle && PeriodBundles.isPeriodBundle(localeBundle)) {
                this.period = localeBundle.getString("galvivex.aleph.weather.extra.STRING_PERIOD");
                this.location = localeBundle.getString("galvivex.aleph.weather.extra.STRING_LOCATION");
                if (this.period == null)
                    this.period = "current";
                if (this.location == null)
                    this.location = "AUTO";
            }

            // The observer is created here only when a bundle was passed; onResume creates it
            // otherwise.
            this.placesObserver = new PlacesObserver(this);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Each resume reloads the places and rebuilds both spinners, before the observer is
        // registered.
        setupViews();
        if (this.placesObserver == null)
            this.placesObserver = new PlacesObserver(this);
        if (getContentResolver() != null)
            getContentResolver().registerContentObserver(Uri.withAppendedPath(CONTENT_URI, "places"), false, placesObserver);

        // The location request is sent only to the weather package and carries this package's
        // name.
        final Intent updateIntent = new Intent("galvivex.aleph.weather.ACTION_GET_LOCATIONS");
        updateIntent.putExtra("receiver_package", getPackageName());
        updateIntent.setData(Uri.parse("geo:" + "AUTO" + "?ver=1"));
        updateIntent.setPackage("galvivex.aleph.weather");
        sendBroadcast(updateIntent);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        getContentResolver().unregisterContentObserver(placesObserver);
    }

	private PlacesObserver placesObserver;

    /**
     * This is package-private so PlacesObserver can reload the arrays.
     */
    final void loadPlaces()
    {
        final SharedPreferences prefs = this.getSharedPreferences("galvivex.aleph.weather_plugin.locale.preferences",
                MODE_PRIVATE);
        final String places = prefs.getString("prefs_key_place_names", "");
        final String coords = prefs.getString("prefs_key_place_coords", "");
        // Names and coordinates are '|'-separated lists parallel by index, and an empty stored
        // string splits into one empty element.
        placeNames = places.split("\\|");
        placeCoords = coords.split("\\|");
        if (placeNames == null || placeCoords == null) {
            placeNames = new String[0];
            placeCoords = new String[0];
        }
    }
}
