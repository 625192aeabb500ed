/*
 * Receives replies from the weather app and routes them by action: weather data, the list of known
 * places, and the end of a refresh. A weather reply either completes a queued fire intent or asks
 * the host to query again, and is then cached in PluginApplication. A place list goes into shared
 * preferences followed by a change notification. A finished refresh raises a flag that
 * QueryReceiver reads on its next query.
 */
package galvivex.aleph.weather_plugin.locale.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import galvivex.aleph.weather_plugin.locale.PluginApplication;
import galvivex.aleph.weather_plugin.locale.SyncSupport;
import galvivex.aleph.weather_plugin.locale.cache.WeatherData;
import galvivex.aleph.weather_plugin.locale.ui.EditActivity;

public class FromApiReceiver extends BroadcastReceiver {
	/**
	 * Used as the default for the temperature and feels-like extras, so a missing value reads as
	 * -300 rather than 0.
	 */
	public static int defaultTemp = -300;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null || intent.getAction() == null)
			return;
		
		if (intent.getAction().equals("galvivex.aleph.weather.WEATHER_DATA")) {
			handleWeatherData(context, intent);
		} else if (intent.getAction().equals("galvivex.aleph.weather.LOCATIONS_DATA")) {
			handleLocationsData(context, intent);
		} else if (intent.getAction().equals("galvivex.aleph.weather.UPDATE_FINISHED")) {
			handleUpdateFinished(context, intent);
		}
	}
	
	/**
	 * Copies the extras into a fresh WeatherData stamped with the local receive time. Missing
	 * pressure, humidity, wind direction and cloudiness fall back to "NA", and missing wind speeds
	 * to "0", so those fields are never null.
	 */
	private void handleWeatherData(Context context, Intent message) {
		WeatherData data = new WeatherData();
		
		data.timestamp = System.currentTimeMillis();
		data.requestTag = message.getStringExtra("request_tag");
		data.errorDesc = message.getStringExtra("error_desc");
		// A null or any other description marks the reply as an error.
		data.isOk = data.errorDesc != null && data.errorDesc.equals("OK");
		data.placeName = message.getStringExtra("place_name");
		data.hasPlace = data.placeName != null;
		data.placeLon = message.getDoubleExtra("place_lon", 0);
		data.placeLat = message.getDoubleExtra("place_lat", 0);
		data.type = message.getStringExtra("type");
		data.datetime = message.getLongExtra("datetime", 0);
		data.updated = message.getLongExtra("updated", 0);
		data.sunrise = message.getLongExtra("sunrise", 0);
		data.sunset = message.getLongExtra("sunset", 0);
		data.weatherDesc = message.getStringExtra("weather_desc");
		data.weatherId = message.getIntExtra("weather_id", 0);
		data.tempMin = message.getIntExtra("temp_min", defaultTemp);
		data.tempMax = message.getIntExtra("temp_max", defaultTemp);
		data.pressure = message.getStringExtra("pressure");
		if (data.pressure == null)
			data.pressure = "NA";
		data.humidity = message.getStringExtra("humidity");
		if (data.humidity == null)
			data.humidity = "NA";
		data.windspeed = message.getStringExtra("windspeed");
		if (data.windspeed == null)
			data.windspeed = "0";
		data.windspeedGusts = message.getStringExtra("windspeed_gusts");
		if (data.windspeedGusts == null)
			data.windspeedGusts = "0";
		data.windDegree = message.getStringExtra("wind_degree");
		if (data.windDegree == null)
			data.windDegree = "NA";
		data.cloudiness = message.getStringExtra("cloudiness");
		if (data.cloudiness == null)
			data.cloudiness = "NA";
		// If a read here throws, the stack trace is printed and the remaining fields of this block
		// keep their zero defaults, so the reply is still delivered.
		try {
			data.dewpointMin = message.getIntExtra("dewpoint_min", 0);
			data.dewpointMax = message.getIntExtra("dewpoint_max", 0);
			data.pop = message.getIntExtra("POP", 0);
			data.precipitation = message.getDoubleExtra("precipitation", 0);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		// The same guard applies here. An exception can leave feels-like at 0 instead of -300 and
		// visibility null.
		try {
			data.feelsLikeMin = message.getIntExtra("feelslike_min", defaultTemp);
			data.feelsLikeMax = message.getIntExtra("feelslike_max", defaultTemp);
			data.uvi = message.getIntExtra("uvi", -1);
			data.visibility = message.getStringExtra("visibility");
			if (data.visibility == null)
				data.visibility = "NA";
		} catch (Throwable t) {
			t.printStackTrace();
		}
		
		PluginApplication app = ((PluginApplication) context.getApplicationContext());
		
		// The tag is the period-and-place key FireReceiver queued under. A waiting fire intent
		// gets its result directly. Without one, the host is asked to re-query, so QueryReceiver
		// can pick up the cached data.
		Intent intent = app.takeIntent(data.requestTag);
		if (intent != null)
			SyncSupport.setResult(context, intent, Activity.RESULT_OK,
					QueryReceiver.buildResultBundle(data));
		else
			context.sendBroadcast(new Intent("com.twofortyfouram.locale.intent.action.REQUEST_QUERY")
					.putExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY", EditActivity.class.getName()));
		
		// The reply is cached in both cases so a later query can read it.
		app.addRequest(data);
	}
	
	private void handleLocationsData(Context context, Intent message) {
		String names = message.getStringExtra("names");
		String coords = message.getStringExtra("coords");
		
		if (names == null || coords == null)
			return;
		
		SharedPreferences.Editor editor = context.getSharedPreferences("galvivex.aleph.weather_plugin.locale.preferences", Context.MODE_PRIVATE).edit();
		// A space is added after each comma for display, so "A,B" becomes "A, B". The coords
		// string is stored unchanged.
		editor.putString("prefs_key_place_names", names.replace(",", ", "));
		editor.putString("prefs_key_place_coords", coords);
		// commit writes synchronously, so the notification below fires only after the new values
		// are stored.
		editor.commit();
		
		context.getContentResolver().notifyChange(Uri.withAppendedPath(EditActivity.CONTENT_URI, "places"), null);
	}
	
	private void handleUpdateFinished(Context context, Intent message) {
		String data = message.getStringExtra("data");
		// Anything other than "all", including a missing extra, counts as a current-only update.
		boolean current = data == null || !data.equals("all");
		PluginApplication app = ((PluginApplication) context.getApplicationContext());
		
		// Set true here and cleared by QueryReceiver on its next update query, so each finished
		// refresh satisfies one query.
		app.setUpdated(current, true);
		
		context.sendBroadcast(new Intent("com.twofortyfouram.locale.intent.action.REQUEST_QUERY")
				.putExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY", EditActivity.class.getName()));
	}
}
