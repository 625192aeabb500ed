/*
 * Detects extras whose contents cannot be read, clears such a bundle and reports it as corrupt; a
 * null intent or bundle counts as not corrupt.
 */
package galvivex.aleph.weather_plugin.locale.bundle;

import android.content.Intent;
import android.os.Bundle;

public final class BundleSanitizer
{	
	public static boolean isIntentCorrupt(Intent intent)
	{
		if (intent==null)
		{
			return false;
		}
		else
		{
			return BundleSanitizer.isBundleCorrupt(intent.getExtras());
		}
	}
	
	public static boolean isBundleCorrupt(Bundle bundle)
	{
		if (bundle != null)
		{
			try
			{
				/*
				 * Throws if the bundle's contents cannot be read
				 */
				bundle.containsKey(null);
			}
			catch (Exception e)
			{
				bundle.clear();
				return true;
			}
		}
		
		return false;
	}
}
