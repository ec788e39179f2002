/*
 * Opens the given bundled asset page once prepared, keeping any asset-folder file URL inside the
 * tab.
 */
package net.bradera.tampermonkey;

public class TabIntern extends TabExtPage{

	public static String INTERNAL_PAGE_URL = "file:///android_asset/";

	public TabIntern(String page){
		_deferredUrl = page;
		_tabId = ChromeEmulation.INTERN_PAGE_ID;
		_origin = INTERNAL_PAGE_URL;
	}

}
