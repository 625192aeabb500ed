/*
 * Checks which bundles PeriodBundles.isPeriodBundle accepts, starting from bundles that
 * buildPeriodBundle makes for place AUTO.
 */
package galvivex.aleph.weather_plugin.locale.bundle;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PeriodBundlesTest {
	private static final String VERSION = "galvivex.aleph.weather.extra.INT_VERSION_CODE";

	private static Bundle bundle(String period) {
		return PeriodBundles.buildPeriodBundle(RuntimeEnvironment.getApplication(), period, "AUTO");
	}

	@Test
	public void rejectsAnUnknownPeriodAndAMissingOrNonIntVersion() {
		assertTrue(PeriodBundles.isPeriodBundle(bundle("tomorrow")));
		assertFalse(PeriodBundles.isPeriodBundle(bundle("yesterday")));

		// Another key is added after the version is removed, so the rejection is tied to that
		// missing key and not to the bundle's size.
		Bundle noVersion = bundle("today");
		noVersion.remove(VERSION);
		noVersion.putString("other", "x");
		assertFalse(PeriodBundles.isPeriodBundle(noVersion));

		// The version must be stored as an int; the string "1" is rejected.
		Bundle textVersion = bundle("today");
		textVersion.putString(VERSION, "1");
		assertFalse(PeriodBundles.isPeriodBundle(textVersion));
	}
}
