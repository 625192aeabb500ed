package locale.api.helper;

import android.content.Context;
import android.content.Intent;

import app.locale.ids.LocaleResourceIds;

public final class CaptionHelper
{
	/**
	 * The host's breadcrumb followed by the separator and the current screen's name; only the
	 * current name when the host sent no breadcrumb.
	 */
	public static String buildLabel(Context context, Intent intent, String current)
	{
		final String breadcrumb = intent.getStringExtra("com.twofortyfouram.locale.intent.extra.BREADCRUMB");
		// An empty breadcrumb is not null, so it still gets the separator.
		if (breadcrumb == null)
		{
			return current;
		}
		
		// The format gets breadcrumb, separator and current: "Host > Task", " > " and "Weather
		// plug-in" give "Host > Task > Weather plug-in".
		return context.getString(LocaleResourceIds.twofortyfouram_locale_breadcrumb_format, breadcrumb,
				context.getString(LocaleResourceIds.twofortyfouram_locale_breadcrumb_separator), current);
	}
}
