/*
 * Hidden tab that loads the bundled action page once prepared and keeps file navigation inside
 * that page's URL.
 */
package net.bradera.tampermonkey;

public class TabActions extends TabExtPage{

	public static String INTERNAL_PAGE_URL = "file:///android_asset/action.html";

	public TabActions(){
		_visible = false;
		_deferredUrl = INTERNAL_PAGE_URL;
		_tabId = ChromeEmulation.ACTIONS_ID;
		_origin = INTERNAL_PAGE_URL;
	}

}
