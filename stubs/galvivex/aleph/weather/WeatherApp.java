/*
 * Stand-in for the separate weather app (package galvivex.aleph.weather), which can't be had here. It
 * holds the places it is given, each with one reading, and answers the plug-in's broadcast requests from
 * them to the package in the request's receiver_package extra. Register it with filter().
 */
package galvivex.aleph.weather;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;

public class WeatherApp extends BroadcastReceiver {
	private final List<Place> places = new ArrayList<>();

	private static final class Place {
		String name;
		double lat;
		double lon;
		int tempMin;
		int tempMax;
		String desc;

		String coords() {
			return lat + "," + lon;
		}
	}

	/** The plug-in's requests carry geo: URIs, so the filter needs that scheme to match them. */
	public static IntentFilter filter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("galvivex.aleph.weather.ACTION_GET_LOCATIONS");
		filter.addAction("galvivex.aleph.weather.ACTION_GET_WEATHER");
		filter.addAction("galvivex.aleph.weather.ACTION_REFRESH_WEATHER");
		filter.addDataScheme("geo");
		return filter;
	}

	/** The first place is the device's own, the one a request for AUTO gets. */
	public WeatherApp addPlace(String name, double lat, double lon, int tempMin, int tempMax, String desc) {
		Place place = new Place();
		place.name = name;
		place.lat = lat;
		place.lon = lon;
		place.tempMin = tempMin;
		place.tempMax = tempMax;
		place.desc = desc;
		places.add(place);
		return this;
	}

	@Override
	public void onReceive(Context context, Intent request) {
		// geo:PLACE?key=value&key=value
		String[] uri = request.getData().getSchemeSpecificPart().split("\\?", 2);
		String when = uri.length > 1 ? uri[1] : "";
		Intent answer;

		if (request.getAction().equals("galvivex.aleph.weather.ACTION_GET_LOCATIONS")) {
			List<String> names = new ArrayList<>();
			List<String> coords = new ArrayList<>();
			for (Place place : places) {
				names.add(place.name);
				coords.add(place.coords());
			}
			answer = new Intent("galvivex.aleph.weather.LOCATIONS_DATA")
					.putExtra("names", String.join("|", names))
					.putExtra("coords", String.join("|", coords));
		} else if (request.getAction().equals("galvivex.aleph.weather.ACTION_REFRESH_WEATHER")) {
			answer = new Intent("galvivex.aleph.weather.UPDATE_FINISHED")
					.putExtra("data", param(when, "upd"));
		} else {
			answer = new Intent("galvivex.aleph.weather.WEATHER_DATA")
					.putExtra("request_tag", request.getStringExtra("request_tag"));
			Place place = find(uri[0]);
			if (place == null) {
				answer.putExtra("error_desc", "Unknown place: " + uri[0]);
			} else {
				answer.putExtra("error_desc", "OK")
						.putExtra("place_name", place.name)
						.putExtra("place_lat", place.lat)
						.putExtra("place_lon", place.lon)
						.putExtra("type", param(when, "time") != null ? "current" : "daily")
						.putExtra("temp_min", place.tempMin)
						.putExtra("temp_max", place.tempMax)
						.putExtra("weather_desc", place.desc);
			}
		}

		answer.setPackage(request.getStringExtra("receiver_package"));
		context.sendBroadcast(answer);
	}

	private Place find(String name) {
		if (name.equals("AUTO"))
			return places.isEmpty() ? null : places.get(0);
		for (Place place : places)
			if (place.coords().equals(name))
				return place;
		return null;
	}

	private static String param(String query, String key) {
		for (String pair : query.split("&"))
			if (pair.startsWith(key + "="))
				return pair.substring(key.length() + 1);
		return null;
	}
}
