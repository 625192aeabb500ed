/*
 * Drives the plug-in's receivers with host intents and checks their answers. A WeatherApp
 * registered before each test answers the weather requests. hostIntent builds a LOCALE action
 * carrying a period bundle. ordered() sends it ordered and drains the main looper, so Result holds
 * the final code and extras. lastSent reads Robolectric's record of broadcasts to check what the
 * plug-in sent on.
 */
package galvivex.aleph.weather_plugin.locale.receiver;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Set;

import galvivex.aleph.weather.WeatherApp;
import galvivex.aleph.weather_plugin.locale.bundle.PeriodBundles;
import galvivex.aleph.weather_plugin.locale.ui.EditActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
	private static final String LOCALE = "com.twofortyfouram.locale.intent.";
	private static final String TASKER = "net.dinglisch.android.tasker.extras.";
	/**
	 * Matches the string WeatherApp.coords() builds for Oslo, so requests naming it find that
	 * place.
	 */
	private static final String OSLO = "59.91,10.75";

	private final Application app = RuntimeEnvironment.getApplication();

	/** Keeps what an ordered broadcast ends with. */
	private static final class Result extends BroadcastReceiver {
		int code;
		Bundle extras;

		@Override
		public void onReceive(Context context, Intent intent) {
			code = getResultCode();
			// With false, extras stays null when the plug-in set none; variables() relies on that.
			extras = getResultExtras(false);
		}
	}

	@Before
	public void weatherApp() {
		// Paris is added first, which makes it the place a request for AUTO gets.
		app.registerReceiver(new WeatherApp().addPlace("Paris", 48.85, 2.35, 3, 9, "rain")
				.addPlace("Oslo", 59.91, 10.75, -4, 1, "snow"), WeatherApp.filter());
	}

	private Intent hostIntent(String action, String period, String place, int capabilities) {
		return new Intent(LOCALE + "action." + action).setPackage(app.getPackageName())
				.putExtra(LOCALE + "extra.BUNDLE", PeriodBundles.buildPeriodBundle(app, period, place))
				.putExtra(TASKER + "HOST_CAPABILITIES", capabilities);
	}

	private Result ordered(Intent intent) {
		Result result = new Result();
		// The initial code 0 remains the result if no receiver sets one.
		app.sendOrderedBroadcast(intent, null, result, null, 0, null, null);
		// Runs the plug-in's receiver, any weather request and reply, and finally Result.
		shadowOf(Looper.getMainLooper()).idle();
		return result;
	}

	private Result query(String period, String place, int capabilities) {
		return ordered(hostIntent("QUERY_CONDITION", period, place, capabilities));
	}

	private Intent lastSent(String action) {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Walks backward, so the most recent broadcast with that action is returned; null if none
		// was sent.
		for (int i = sent.size() - 1; i >= 0; i--)
			if (action.equals(sent.get(i).getAction()))
				return sent.get(i);
		return null;
	}

	private Bundle variables(Result result) {
		return result.extras == null ? null : result.extras.getBundle(TASKER + "VARIABLES");
	}

	@Test
	public void fireSettingSendsTheRequestForItsPeriod() {
		// Both fires go out before a single idle, so lastSent has to tell the two requests apart
		// by action.
		app.sendBroadcast(hostIntent("FIRE_SETTING", "today", OSLO, 0));
		app.sendBroadcast(hostIntent("FIRE_SETTING", "update_all", "AUTO", 0));
		shadowOf(Looper.getMainLooper()).idle();

		Intent request = lastSent("galvivex.aleph.weather.ACTION_GET_WEATHER");
		// For Oslo today, the data is geo:59.91,10.75?date=today&ver=1, and the tag joins period
		// and place with a bar.
		assertEquals("geo:" + OSLO + "?date=today&ver=1", request.getDataString());
		assertEquals("today|" + OSLO, request.getStringExtra("request_tag"));
		// An update period sends REFRESH with upd=all instead of a weather request.
		assertEquals("geo:AUTO?upd=all&ver=1", lastSent("galvivex.aleph.weather.ACTION_REFRESH_WEATHER").getDataString());
	}

	@Test
	public void weatherReplyFinishesAWaitingFire() {
		// Bit 32 plus a completion intent makes the fire wait: it answers 3, and the weather reply
		// later broadcasts host.COMPLETE.
		Intent fire = hostIntent("FIRE_SETTING", "current", "AUTO", 32)
				.putExtra(TASKER + "COMPLETION_INTENT", new Intent("host.COMPLETE").toUri(Intent.URI_INTENT_SCHEME));
		assertEquals(3, ordered(fire).code);

		Intent completion = lastSent("host.COMPLETE");
		// The values are Paris's, since AUTO resolves to the first place; 9 is Paris's tempMax.
		assertEquals(-1, completion.getIntExtra(TASKER + "RESULT_CODE", 0));
		Bundle vars = completion.getBundleExtra(TASKER + "VARIABLES");
		assertEquals("Paris", vars.getString("%weatherace_place_name"));
		assertEquals("9", vars.getString("%weatherace_temp"));
		assertNull(lastSent(LOCALE + "action.REQUEST_QUERY"));
	}

	@Test
	public void queryConditionAnswersFromTheStoredWeather() {
		// With no stored weather yet, the query answers 17, sends a request tagged
		// tomorrow|59.91,10.75, and sends a REQUEST_QUERY naming EditActivity.
		assertEquals(17, query("tomorrow", OSLO, 4).code);
		assertEquals("tomorrow|" + OSLO, lastSent("galvivex.aleph.weather.ACTION_GET_WEATHER").getStringExtra("request_tag"));
		assertEquals(EditActivity.class.getName(), lastSent(LOCALE + "action.REQUEST_QUERY").getStringExtra(LOCALE + "extra.ACTIVITY"));

		// The reply is now stored, so the condition answers 16 with Oslo's snow.
		Result stored = query("tomorrow", OSLO, 4);
		assertEquals(16, stored.code);
		assertEquals("snow", variables(stored).getString("%weatherace_weather_desc"));
		assertEquals("-1", variables(stored).getString("%weatherace_temp"));

		// Answers 17 again because the previous query took the stored reply. With capabilities 0,
		// the following 16 comes without variables.
		assertEquals(17, query("tomorrow", OSLO, 0).code);
		Result noVariables = query("tomorrow", OSLO, 0);
		assertEquals(16, noVariables.code);
		assertNull(variables(noVariables));
	}

	@Test
	public void queryOfAnotherBundleIsFalse() {
		Intent other = new Intent(LOCALE + "action.QUERY_CONDITION").setPackage(app.getPackageName())
				.putExtra(LOCALE + "extra.BUNDLE", new Bundle());
		// An empty bundle is not a period bundle, so the answer is 17, which the test name calls
		// false.
		assertEquals(17, ordered(other).code);
	}

	@Test
	public void queryWithCorruptExtrasIsLeftUnanswered() {
		// extras of one entry whose value has an unknown type
		Parcel extras = Parcel.obtain();
		extras.writeInt(16);
		extras.writeInt(0x4C444E42);
		extras.writeInt(1);
		extras.writeString("x");
		extras.writeInt(99);
		// Rewinds so readBundle starts from the first int written.
		extras.setDataPosition(0);
		Intent query = new Intent(LOCALE + "action.QUERY_CONDITION").setPackage(app.getPackageName());
		query.replaceExtras(extras.readBundle());
		// The answer stays 0, the initial code from ordered(), so the plug-in set no result.
		assertEquals(0, ordered(query).code);
	}

	@Test
	public void weatherErrorPassesOnlyTheErrorAndVersion() {
		// 1.0,2.0 matches no place, so the weather app replies with error_desc "Unknown place:
		// 1.0,2.0".
		assertEquals(17, query("today", "1.0,2.0", 4).code);
		Result error = query("today", "1.0,2.0", 4);
		assertEquals(16, error.code);
		// An error reply yields only the error description and the API version as variables.
		assertEquals(Set.of("%weatherace_error_desc", "%weatherace_api_version"), variables(error).keySet());
	}

	@Test
	public void updateFinishedAnswersItsConditionOnce() {
		// The weather app echoes the refresh request's upd value as the UPDATE_FINISHED data.
		app.sendBroadcast(hostIntent("FIRE_SETTING", "update_current", "AUTO", 0));
		shadowOf(Looper.getMainLooper()).idle();

		// update_all does not match the finished update and answers 17. update_current answers 16
		// once, then 17.
		assertEquals(17, query("update_all", "AUTO", 0).code);
		assertEquals(16, query("update_current", "AUTO", 0).code);
		assertEquals(17, query("update_current", "AUTO", 0).code);
	}
}
