/*
 * Opens the bundled options page as an extension tab under the fixed options id.
 */
package net.bradera.tampermonkey;

public class TabOptions extends TabExtPage
{
	public static String INTERNAL_PAGE_URL		= "file:///android_asset/options.html";
	
	public TabOptions() {
		_deferredUrl = INTERNAL_PAGE_URL;
		_tabId = ChromeEmulation.OPTIONS_ID;
		_origin = INTERNAL_PAGE_URL;
	}
}
