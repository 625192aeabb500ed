package galvivex.aleph.weather_plugin.locale;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.net.URISyntaxException;

/**
 * Synchronous execution: a host with capability 32 waits for a setting until it is finished
 * through the completion intent it put in the fire intent.
 */
public class SyncSupport {
	
	public static boolean isSyncEnabled(Bundle extras)
	{
		// Only bit 32 counts; null extras give false.
		return BundleChecker.check(extras, 32);
	}
	
	public static void putSyncTimeout(Intent intent, int timeoutMs)
	{
		intent.putExtra("net.dinglisch.android.tasker.extras.REQUESTED_TIMEOUT", timeoutMs);
	}
	
	/**
	 * Finishes a fire that answered 3 (pending) by broadcasting the host's completion intent with
	 * the result code and the variables; a fire without a completion intent has no one waiting.
	 */
	public static void setResult(Context context, Intent fireIntent, int resultCode, Bundle vars)
	{
		String uri = fireIntent.getStringExtra("net.dinglisch.android.tasker.extras.COMPLETION_INTENT");
		if (uri == null)
		{
			return;
		}
		
		try
		{
			// The host encodes with toUri(Intent.URI_INTENT_SCHEME), so parsing needs the same
			// flag.
			Intent completion = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
			completion.putExtra("net.dinglisch.android.tasker.extras.RESULT_CODE", resultCode);
			completion.putExtra("net.dinglisch.android.tasker.extras.VARIABLES", vars);
			context.sendBroadcast(completion);
		}
		catch (URISyntaxException e)
		{
			// A malformed URI is only logged; no completion is sent.
			e.printStackTrace();
		}
	}
}
