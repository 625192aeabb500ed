/*
 * Checks the application's age limits on its two stores: weather replies kept by request tag, and
 * fires queued by tag. Each entry is backdated, then takeRequest or takeIntent shows whether it is
 * still handed out.
 */
package galvivex.aleph.weather_plugin.locale;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import galvivex.aleph.weather_plugin.locale.cache.WeatherData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class PluginApplicationTest {
	private final PluginApplication app = (PluginApplication) RuntimeEnvironment.getApplication();

	/**
	 * age is subtracted from the current time, so 31000 makes an entry 31 seconds old.
	 */
	private void add(String tag, String status, long age) {
		WeatherData data = new WeatherData();
		data.requestTag = tag;
		data.errorDesc = status;
		data.timestamp = System.currentTimeMillis() - age;
		app.addRequest(data);
	}

	@Test
	public void keepsGoodWeatherTwoMinutesAndFailedAnswersThirtySeconds() {
		// At 31 s, OK weather is still within its two minutes, while any other status is past 30
		// s; at 121 s, both are expired.
		add("good", "OK", 31000);
		add("failed", "Unknown place", 31000);
		add("old", "OK", 121000);

		assertNotNull(app.takeRequest("good"));
		assertNull(app.takeRequest("failed"));
		assertNull(app.takeRequest("old"));
	}

	@Test
	public void queuedFiresExpireAfterTwoMinutes() {
		app.queueIntent("old", new Intent("a"));
		app.queueIntent("new", new Intent("b"));
		// Index 0 is "old", queued first; moving createdAt back 121000 ms puts it past two
		// minutes.
		app.pendingIntents.get(0).createdAt -= 121000;

		assertNull(app.takeIntent("old"));
		assertEquals("b", app.takeIntent("new").getAction());
	}
}
