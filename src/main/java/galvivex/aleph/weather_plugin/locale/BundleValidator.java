package galvivex.aleph.weather_plugin.locale;

import android.os.Bundle;

public class BundleValidator {
	
	/**
	 * Whether the host takes variables back from a condition query: capability 4 in its extras.
	 */
	public static boolean hostAcceptsVariables(Bundle bundle)
	{
		return BundleChecker.check(bundle, 4);       		
	}
}
