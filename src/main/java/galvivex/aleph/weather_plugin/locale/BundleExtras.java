package galvivex.aleph.weather_plugin.locale;

import android.os.Bundle;

public class BundleExtras {
	
	/**
	 * Hands the variables to the host in the result extras, where it reads a condition's variables.
	 */
	public static void putAll(Bundle resultExtras, Bundle vars)
	{
		// Overwrites any VARIABLES bundle already in the result extras.
		resultExtras.putBundle("net.dinglisch.android.tasker.extras.VARIABLES", vars);
	}
}
