package galvivex.aleph.weather_plugin.locale.bundle;

import android.content.Context;
import android.os.Bundle;

import galvivex.aleph.weather_plugin.locale.VersionInfo;

/**
 * Creates and checks the Bundles handed to the host app.
 */
public final class PeriodBundles {

	/**
	 * Creates a Bundle from the provided parameters, tagged with the app's version code.
	 * 
	 * @param context Application context.
	 * @param weatherPeriod one of the weather period types
	 * @param locationName not required; left out of the bundle if null
	 * @return a {@link Bundle} holding the period and, if given, the location.
	 */
	public static Bundle buildPeriodBundle(final Context context, final String weatherPeriod, final String locationName)
	{
		final Bundle result=new Bundle();
		result.putInt("galvivex.aleph.weather.extra.INT_VERSION_CODE", VersionInfo.getVersionCode(context));		
		result.putString("galvivex.aleph.weather.extra.STRING_PERIOD", weatherPeriod);
		
		if (locationName != null)		
			result.putString("galvivex.aleph.weather.extra.STRING_LOCATION", locationName);
		
		return result;
	}
	
	/**
	 * Method to verify the content of the bundle are correct.
	 * <p>
	 * This method will not mutate {@code bundle}.
	 * 
	 * @param bundle bundle to verify. May be null, which will always return false.
	 * @return true if the Bundle is valid, false if the bundle is invalid.
	 */
	public static boolean isPeriodBundle(final Bundle bundle)
	{
		if (bundle != null 
				&& bundle.containsKey("galvivex.aleph.weather.extra.STRING_PERIOD")
				&& bundle.containsKey("galvivex.aleph.weather.extra.INT_VERSION_CODE")
				&& bundle.keySet().size()>=2)
		{
			final String period=bundle.getString("galvivex.aleph.weather.extra.STRING_PERIOD");
			// Accepts "current" and "today" exactly, and any value starting with "tomorrow" or
			// "update_".
			if (period!=null && (period.equals("current") || period.equals("today") || period.startsWith("tomorrow") || period.startsWith("update_")))
			{
				// Reading with two different defaults only agrees when the key really holds an
				// int; a missing or wrongly typed value yields 0 versus 1 and fails the check.
				if (bundle.getInt("galvivex.aleph.weather.extra.INT_VERSION_CODE", 0)==bundle.getInt("galvivex.aleph.weather.extra.INT_VERSION_CODE", 1))
				{
					return true;
				}
			}				
		}
		
		return false;
	}
	
}
