/*
 * Answers the host's condition query for a weather period setting. buildResultBundle turns cached
 * WeatherData into variables. Update periods report whether a refresh finished since the last
 * query and then clear that flag. Other periods read the cached reply for the period-and-place
 * key. If none exists, a request is sent and the query answers 17, and FromApiReceiver prompts a
 * fresh query once the reply arrives.
 */
package galvivex.aleph.weather_plugin.locale.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import galvivex.aleph.weather_plugin.locale.BundleExtras;
import galvivex.aleph.weather_plugin.locale.BundleValidator;
import galvivex.aleph.weather_plugin.locale.PluginApplication;
import galvivex.aleph.weather_plugin.locale.bundle.BundleSanitizer;
import galvivex.aleph.weather_plugin.locale.bundle.PeriodBundles;
import galvivex.aleph.weather_plugin.locale.cache.WeatherData;

/**
 * This is the "query" BroadcastReceiver for a Locale Plug-in condition.
 *
 */
public final class QueryReceiver extends BroadcastReceiver {
	/**
	 * Error description, API version and the place fields (when present) are always set. Weather
	 * fields are added only when isOk, and every value is a string.
	 */
	public static Bundle buildResultBundle(WeatherData data) {
		Bundle result = new Bundle();

		result.putString("%weatherace_error_desc", data.errorDesc);
		result.putString("%weatherace_api_version", Integer.toString(data.apiVersion));
		
		if (data.hasPlace) {
			result.putString("%weatherace_place_name", data.placeName);
			result.putString("%weatherace_place_lon", Double.toString(data.placeLon));
			result.putString("%weatherace_place_lat", Double.toString(data.placeLat));
		}
		
		if (data.isOk) {
			result.putString("%weatherace_type", data.type);
			result.putString("%weatherace_datetime", Long.toString(data.datetime));
			result.putString("%weatherace_updated", Long.toString(data.updated));
			result.putString("%weatherace_sunrise", Long.toString(data.sunrise));
			result.putString("%weatherace_sunset", Long.toString(data.sunset));
			result.putString("%weatherace_weather_desc", data.weatherDesc);
			result.putString("%weatherace_weather_id", Integer.toString(data.weatherId));
			// Daily entries report the integer mean of min and max, so 10 and 15 give 12. Other
			// types report the max.
			result.putString("%weatherace_temp", Integer.toString(data.type.equals("daily") ? (data.tempMax + data.tempMin) / 2 : data.tempMax));
			result.putString("%weatherace_temp_min", Integer.toString(data.tempMin));
			result.putString("%weatherace_temp_max", Integer.toString(data.tempMax));
			result.putString("%weatherace_feelslike", Integer.toString(data.type.equals("daily") ? (data.feelsLikeMax + data.feelsLikeMin) / 2 : data.feelsLikeMax));
			result.putString("%weatherace_feelslike_min", Integer.toString(data.feelsLikeMin));
			result.putString("%weatherace_feelslike_max", Integer.toString(data.feelsLikeMax));
			result.putString("%weatherace_dewpoint_min", Integer.toString(data.dewpointMin));
			result.putString("%weatherace_dewpoint_max", Integer.toString(data.dewpointMax));
			result.putString("%weatherace_pressure", data.pressure);
			result.putString("%weatherace_humidity", data.humidity);
			result.putString("%weatherace_windspeed", data.windspeed);
			result.putString("%weatherace_windspeed_gusts", data.windspeedGusts);
			result.putString("%weatherace_wind_direction", data.windDegree);
			result.putString("%weatherace_pop", Integer.toString(data.pop));
			// Amounts of 0.1 or less are reported as "0": 0.05 gives "0", while 0.3 gives "0.3".
			result.putString("%weatherace_precipitation", data.precipitation > 0.1 ? Double.toString(data.precipitation) : "0");
			result.putString("%weatherace_cloudiness", data.cloudiness);
			result.putString("%weatherace_visibility", data.visibility);
			result.putString("%weatherace_uvi", Integer.toString(data.uvi));
		}
		
		return result;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		/*
		 * always check the Intent's action first
		 */
		if ("com.twofortyfouram.locale.intent.action.QUERY_CONDITION".equals(intent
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
				PluginApplication app = (PluginApplication) context.getApplicationContext();
				
				// Because the flag is read and then cleared, only the first query after a finished
				// refresh answers 16.
				if (dataType.startsWith("update_")) {
					boolean current = !dataType.equals("update_all");
					boolean done = app.isUpdated(current);
					
					app.setUpdated(current, false);
					
					setResultCode(done ? 16 : 17);
				} else {
					String place = bundle.getString("galvivex.aleph.weather.extra.STRING_LOCATION");
					
					// This is the same combined key FireReceiver uses for its queue and request
					// tag.
					WeatherData data = app.takeRequest(PluginApplication.combineKeys(dataType, place));
					
					// With no cached reply yet, a request is sent and 17 is answered for now.
					if (data == null) {
						FireReceiver.sendRequest(context, dataType, place);
						setResultCode(17);
					} else {
						setResultCode(16);
						// Variables are added only if the host's extras say it accepts them. The
						// result code is set either way.
						if (BundleValidator.hostAcceptsVariables(intent.getExtras())) {
							Bundle result = buildResultBundle(data);
							BundleExtras.putAll(getResultExtras(true), result);
						}
					}
				}
			} else {
				// Any other bundle kind answers 17.
				setResultCode(17);
			}
		}
	}
}
