/*
 * The start: plays a Locale-protocol automation host under Robolectric, with the weather app's
 * stand-in from stubs/, and prints each step's input and what came back.
 * Run: mvn -q test -Dtest=HostExample
 */
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import galvivex.aleph.weather.WeatherApp;
import galvivex.aleph.weather_plugin.locale.R;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric supplies the Android framework here, so the plug-in's manifest, activities and
 * receivers run on the JVM, and the main looper runs only when idle() drains it.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
	private static final String LOCALE = "com.twofortyfouram.locale.intent.";
	private static final String TASKER = "net.dinglisch.android.tasker.extras.";
	/**
	 * This is 36, combining two capability bits. With bit 32, SyncSupport.isSyncEnabled treats the
	 * host as one that waits for settings. With bit 4, ReceiversTest shows a query answering with
	 * variables, which it leaves out when the bit is absent.
	 */
	private static final int CAPABILITIES = 4 | 32;

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void run() throws Exception {
		// Paris is added first, so a request for AUTO gets Paris. Oslo is found by its
		// coordinates, 59.91,10.75.
		app.registerReceiver(new WeatherApp().addPlace("Paris", 48.85, 2.35, 3, 9, "light rain")
				.addPlace("Oslo", 59.91, 10.75, -4, 1, "snow"), WeatherApp.filter());
		// Acts as the host's side of REQUEST_QUERY. The plug-in sends it after a condition query
		// that had to request weather.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				System.out.println("   host got REQUEST_QUERY from " + intent.getStringExtra(LOCALE + "extra.ACTIVITY"));
			}
		}, new IntentFilter(LOCALE + "action.REQUEST_QUERY"));
		// Receives the completion intent whose URI fire() put in the fire intent.
		// SyncSupport.setResult parses that URI and adds RESULT_CODE and VARIABLES before
		// broadcasting it.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				System.out.println("   host got its completion intent: code " + intent.getIntExtra(TASKER + "RESULT_CODE", 0)
						+ ", variables " + show(intent.getBundleExtra(TASKER + "VARIABLES")));
			}
		}, new IntentFilter("host.example.COMPLETE"));

		// Edits as a sync host (bit 32) choosing a period that fetches weather. Save therefore
		// asks for a timeout, and the ordered fire is finished later through the completion
		// intent.
		fire(edit("EDIT_SETTING", "Tomorrow", "Oslo"), true);
		Bundle condition = edit("EDIT_CONDITION", "Today", "Oslo");
		// Per ReceiversTest, the first query sends a weather request and answers 17. idle() lets
		// the reply be stored, so the second query answers 16 from it.
		query(condition);
		query(condition);
		// Sent without waiting. The weather app's UPDATE_FINISHED reply records the finished
		// update that the condition below reports.
		fire(edit("EDIT_SETTING", "Update current", "AUTO"), false);
		Bundle updated = edit("EDIT_CONDITION", "Current updated", "AUTO");
		// ReceiversTest expects 16 for the first query after the update and 17 for the second,
		// since a finished update is answered only once.
		query(updated);
		query(updated);
	}

	/** Opens the plug-in's edit screen as the manifest names it, picks a period and a place, and saves. */
	private Bundle edit(String action, String period, String place) throws Exception {
		// CaptionHelper.buildLabel joins the breadcrumb to the screen's name to form the action
		// bar's subtitle.
		Intent intent = new Intent(LOCALE + "action." + action)
				.putExtra(LOCALE + "extra.BREADCRUMB", "Example host > Morning task")
				.putExtra(TASKER + "HOST_CAPABILITIES", CAPABILITIES);
		// Found through the manifest's intent filters, the way a host finds the edit screen,
		// instead of naming the class.
		ResolveInfo editor = app.getPackageManager().resolveActivity(intent, 0);
		System.out.println("\n== " + action + " (breadcrumb, capabilities " + CAPABILITIES + ") opens " + editor.activityInfo.name);
		// setup() creates, starts, resumes and shows the activity, so the spinners and the options
		// menu exist before pick() and the menu click.
		Activity activity = Robolectric.buildActivity(Class.forName(editor.activityInfo.name).asSubclass(Activity.class), intent)
				.setup().get();
		// Delivers broadcasts posted during setup, such as the weather app's reply to the
		// activity's place request. EditActivityTest shows that reply rebuilds the open screen.
		idle();
		System.out.println("   title \"" + activity.getTitle() + "\", subtitle \"" + activity.getActionBar().getSubtitle() + "\"");
		pick(activity, R.id.ed_s_type, period);
		pick(activity, R.id.ed_s_places, place);

		// Clicking Save sets the activity's result. The bundle inside it is what fire() and
		// query() later hand back to the plug-in.
		shadowOf(activity).clickMenuItem(R.id.twofortyfouram_locale_menu_save);
		Intent result = shadowOf(activity).getResultIntent();
		Bundle bundle = result.getBundleExtra(LOCALE + "extra.BUNDLE");
		// REQUESTED_TIMEOUT is present only when a sync host saves a period that fetches weather;
		// EditActivityTest expects 5000 ms in that case.
		System.out.println("   Save: result " + shadowOf(activity).getResultCode() + ", blurb \"" + result.getStringExtra(LOCALE + "extra.BLURB")
				+ "\", bundle " + show(bundle) + ", timeout " + (result.hasExtra(TASKER + "REQUESTED_TIMEOUT")
						? result.getIntExtra(TASKER + "REQUESTED_TIMEOUT", 0) + " ms" : "none"));
		return bundle;
	}

	private static void pick(Activity activity, int spinnerId, String label) {
		Spinner spinner = activity.findViewById(spinnerId);
		List<Object> items = new ArrayList<>();
		// Each item is compared with the label by equals, so only a string item can match. A label
		// that matches nothing leaves the current selection, and the printed list shows what was
		// offered.
		for (int i = 0; i < spinner.getCount(); i++) {
			items.add(spinner.getItemAtPosition(i));
			if (label.equals(spinner.getItemAtPosition(i)))
				spinner.setSelection(i);
		}
		System.out.println("   offered " + items + ", picked " + spinner.getSelectedItem());
	}

	private void fire(Bundle bundle, boolean waits) {
		// setPackage limits the broadcast to this app's package, so only the plug-in's own
		// receiver gets it.
		Intent fire = new Intent(LOCALE + "action.FIRE_SETTING").setPackage(app.getPackageName())
				.putExtra(LOCALE + "extra.BUNDLE", bundle);
		System.out.println("\n== FIRE_SETTING " + show(bundle) + (waits ? ", ordered, with a completion intent" : ""));
		if (waits) {
			// The completion intent travels as a URI string, which SyncSupport.setResult parses
			// back with the same URI_INTENT_SCHEME flag.
			fire.putExtra(TASKER + "COMPLETION_INTENT", new Intent("host.example.COMPLETE").toUri(Intent.URI_INTENT_SCHEME));
			// Sent ordered so the plug-in can set a result code for the final receiver to read.
			// ReceiversTest expects 3 here, and the real answer arrives through
			// host.example.COMPLETE.
			app.sendOrderedBroadcast(fire, null, new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					System.out.println("   fire answered " + getResultCode());
				}
			}, null, 0, null, null);
		} else {
			// A plain broadcast carries no result code, so nothing prints an answer for this fire.
			app.sendBroadcast(fire);
		}
		// Delivers the fire and every broadcast it triggers, down to the weather app's reply and
		// any completion intent.
		idle();
	}

	private void query(Bundle bundle) {
		Intent query = new Intent(LOCALE + "action.QUERY_CONDITION").setPackage(app.getPackageName())
				.putExtra(LOCALE + "extra.BUNDLE", bundle)
				.putExtra(TASKER + "HOST_CAPABILITIES", CAPABILITIES);
		System.out.println("\n== QUERY_CONDITION " + show(bundle) + ", ordered");
		// The last receiver sees the code and extras the plug-in left. getResultExtras(false)
		// gives null instead of an empty Bundle when none were set, which ReceiversTest shows for
		// a host without bit 4.
		app.sendOrderedBroadcast(query, null, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Bundle extras = getResultExtras(false);
				System.out.println("   query answered " + getResultCode() + (extras == null ? ""
						: ", variables " + show(extras.getBundle(TASKER + "VARIABLES"))));
			}
		}, null, 0, null, null);
		idle();
	}

	/**
	 * Runs all pending main-looper work. Without it, sent broadcasts and posted callbacks stay
	 * queued.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String show(Bundle bundle) {
		TreeMap<String, Object> sorted = new TreeMap<>();
		// Keeps only the text after each key's last dot:
		// galvivex.aleph.weather.extra.STRING_PERIOD prints as STRING_PERIOD, while a key with no
		// dot, such as %weatherace_temp, stays whole. Keys that share a suffix overwrite each
		// other.
		for (String key : bundle.keySet())
			sorted.put(key.substring(key.lastIndexOf('.') + 1), bundle.get(key));
		return sorted.toString();
	}
}
