/*
 * Installs a prepared adapter on a spinner, sets its prompt and selects the given position,
 * running on the UI thread; the selection comes after setAdapter so that it applies to the new
 * items.
 */
package galvivex.aleph.weather_plugin.locale.ui;

import android.widget.ArrayAdapter;
import android.widget.Spinner;

class SpinnerUpdater implements Runnable
{
    final PlacesObserver observer;
    final Spinner spinner;
    final ArrayAdapter<String> adapter;
    final int selection;

    SpinnerUpdater(final PlacesObserver observer, final Spinner spinner, final ArrayAdapter<String> adapter, final int selection)
    {
        this.observer = observer;
        this.spinner = spinner;
        this.adapter = adapter;
        this.selection = selection;
    }

    @Override
    public void run()
    {
        this.spinner.setAdapter(this.adapter);
        this.spinner.setPrompt("Select location");
        this.spinner.setSelection(this.selection);
    }

}
