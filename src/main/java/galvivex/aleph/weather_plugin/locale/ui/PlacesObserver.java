/*
 * Rebuilds an EditActivity's location spinner when the places content changes. It reloads the
 * place lists, prepends AUTO, finds the current location's position with the same offset of one as
 * setupViews, and hands the new adapter to a SpinnerUpdater on the UI thread.
 */
package galvivex.aleph.weather_plugin.locale.ui;

import android.database.ContentObserver;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;

import galvivex.aleph.weather_plugin.locale.R;

class PlacesObserver extends ContentObserver
{
    final EditActivity activity;

    public PlacesObserver(final EditActivity activity)
    {
        // With no Handler, onChange is delivered on a binder thread, which is why the spinner
        // update goes through runOnUiThread.
        super(null);
        this.activity = activity;
    }

    // This gets called each time our content provider changes (i.e. when we got the places)
    @Override
    public void onChange(final boolean selfChange)
    {
        super.onChange(selfChange);
        try {
            final Spinner sl = (Spinner) activity.findViewById(R.id.ed_s_places);
            // If the layout has no places spinner yet, nothing is done.
            if (sl == null)
                return;
            activity.loadPlaces();
            final ArrayList<String> tmpArray = new ArrayList<String>(Arrays.asList(activity.placeNames));
            tmpArray.add(0, "AUTO");
            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, R.layout.spinner_item, R.id.spinner_item,
                    tmpArray.toArray(new String[tmpArray.size()]));
            int index = 0;
            if (!activity.location.equals("AUTO")) {
                for (int i = 0; i < activity.placeCoords.length; i++) {
                    if (activity.placeCoords[i].equals(activity.location)) {
                        index = i + 1;
                        break;
                    }
                }
            }
            activity.runOnUiThread(new SpinnerUpdater(this, sl, adapter, index));
        } catch (final Throwable t) {
            // Any failure is only printed, and the spinner keeps its previous adapter.
            t.printStackTrace();
        }
    }

}
