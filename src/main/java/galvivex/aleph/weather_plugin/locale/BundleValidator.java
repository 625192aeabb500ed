package galvivex.aleph.weather_plugin.locale;

import android.os.Bundle;

public class BundleValidator {
	
	/**
	 * Delegates the check with a fixed second argument of 4.
	 */
	public static boolean isValid(Bundle bundle)
	{
		return BundleChecker.check(bundle, 4);       		
	}
}
