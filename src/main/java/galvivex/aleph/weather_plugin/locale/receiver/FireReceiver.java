/*
 * Handles the host's fire broadcast for a weather period setting and turns it into a request to
 * the separate weather app. For non-update periods delivered as an ordered broadcast, it marks the
 * result pending and queues a copy of the fire intent under the combined period-and-place key.
 * FromApiReceiver takes that intent back by the same key when the reply arrives. QueryReceiver
 * also calls sendRequest when it has no cached data.
 */
package galvivex.aleph.weather_plugin.locale.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import galvivex.aleph.weather_plugin.locale.PluginApplication;
import galvivex.aleph.weather_plugin.locale.bundle.BundleSanitizer;
import galvivex.aleph.weather_plugin.locale.bundle.PeriodBundles;

/**
 * This is the "fire" BroadcastReceiver for a Locale Plug-in.
 */
public final class FireReceiver extends BroadcastReceiver {
	/**
	 * Builds a geo: URI from the place and period and broadcasts it only to the weather app's
	 * package. Example: "current" with "Paris" gives ACTION_GET_WEATHER with
	 * geo:Paris?time=now&ver=1, while "update_all" with a null place gives ACTION_REFRESH_WEATHER
	 * with geo:AUTO?upd=all&ver=1.
	 */
	public static void sendRequest(Context context, String dataType, String place) {
		String placeEncoded;
		if (place == null || place.length() == 0)
			placeEncoded = "AUTO";
		else
			placeEncoded = place.replace(" ", "+");
		
		boolean update = dataType.startsWith("update_");
		String whenEncoded;
		if (update)
			if (dataType.equals("update_all"))
				whenEncoded = "upd=all";
			else
				whenEncoded = "upd=current";
		else if (dataType.equals("current"))
			whenEncoded = "time=now";
		else
			whenEncoded = "date=" + dataType;
		
		Intent intent = new Intent(update ?
				"galvivex.aleph.weather.ACTION_REFRESH_WEATHER" :
				"galvivex.aleph.weather.ACTION_GET_WEATHER");
		
		intent.setData(Uri.parse("geo:" + placeEncoded + "?" + whenEncoded + "&ver=1"));
		
		intent.putExtra("receiver_package", "galvivex.aleph.weather_plugin.locale");
		// Only non-update requests carry a tag. It equals the queue key, so the reply's
		// request_tag can find the queued fire intent.
		if (!update)
			intent.putExtra("request_tag", PluginApplication.combineKeys(dataType, place));
		
		intent.setPackage("galvivex.aleph.weather");
		
		context.sendBroadcast(intent);
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		/*
		 * always check the Intent's action first
		 */
		if ("com.twofortyfouram.locale.intent.action.FIRE_SETTING".equals(intent
				.getAction())) {
			/*
			 * Always be strict on input parameters!
			 * A malicious third-party app could send a malformed Intent.
			 */
			if (BundleSanitizer.isIntentCorrupt(intent))
				return;
			
			final Bundle bundle = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");

			/*
			 * Always make sure the Bundle is valid and sane
			 */
			BundleSanitizer.isBundleCorrupt(bundle);
			if (PeriodBundles.isPeriodBundle(bundle)) {
				String dataType = bundle.getString("galvivex.aleph.weather.extra.STRING_PERIOD");
				String place = bundle.getString("galvivex.aleph.weather.extra.STRING_LOCATION");
				
				if (!dataType.startsWith("update_")) {
					// The pending code and queue entry are set only for ordered broadcasts, since
					// only those carry a result back to the sender.
					if (isOrderedBroadcast()) {
						setResultCode(3);
						((PluginApplication) (context.getApplicationContext())).
								queueIntent(PluginApplication.combineKeys(dataType, place), (Intent) intent.clone());
					}
				}
				
				sendRequest(context, dataType, place);
			}
		}
	}
}
