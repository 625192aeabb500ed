/*
 * Holds a broadcast Intent together with its creation time and a tag.
 */
package galvivex.aleph.weather_plugin.locale.cache;

import android.content.Intent;

public class PendingRequest {
	public Intent intent;
	public long createdAt;
	public String tag;
}
