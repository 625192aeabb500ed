/*
 * Integer resource identifiers for the breadcrumb format and separator and for the save,
 * don't-save and help menu entries, as compile-time constants.
 */
package app.locale.ids;

public final class LocaleResourceIds
{
	public static final int twofortyfouram_locale_breadcrumb_format = 2131165193;
	
	public static final int twofortyfouram_locale_breadcrumb_separator = 2131165194;
	
	public static final int twofortyfouram_locale_menu_dontsave = 2131165195;
	
	public static final int twofortyfouram_locale_menu_help = 2131165196;
	
	public static final int twofortyfouram_locale_menu_save = 2131165197;
}
