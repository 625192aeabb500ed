package galvivex.aleph.weather_plugin.locale;

import android.content.Context;
import android.content.pm.PackageManager;

public class VersionInfo {
	
	/**
	 * The app's versionCode, or 0 when its package info can't be read.
	 */
	@SuppressWarnings("deprecation")
	public static int getVersionCode(Context context)
	{
		try
		{
			// Reads the int versionCode field, deprecated in newer Android, hence the suppression.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return 0;
		}
	}
}
