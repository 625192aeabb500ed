package galvivex.aleph.weather_plugin.locale;

import android.os.Bundle;

public class BundleChecker {
	
	/**
	 * Whether the host's capability flags in the extras hold the given bit; null extras hold none.
	 */
	public static boolean check(Bundle extras, int capability)
	{
		// Any shared bit counts: with capability 4 | 32, either bit is enough.
		return extras != null
				&& (extras.getInt("net.dinglisch.android.tasker.extras.HOST_CAPABILITIES", 0) & capability) != 0;
	}
}
