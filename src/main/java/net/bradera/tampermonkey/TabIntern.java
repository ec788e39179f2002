package net.bradera.tampermonkey;

public class TabIntern extends TabExtPage{

	public static String INTERNAL_PAGE_URL = "file:///android_asset/";

	public TabIntern(String page){
		_deferredUrl = page;
		_tabId = 3;
		_origin = INTERNAL_PAGE_URL;
	}

}
