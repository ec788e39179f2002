/*
 * Checks what ChromeEmulation passes between the background tab and the page tabs. Each test calls
 * the tmCEinvoke bridge through Host.call and reads the javascript: URL that a tab loaded last.
 * start gives every test a fresh Host, the background tab, the first page (tab 100) and that
 * page's key. Calls from a page must carry the key, while calls from the background pass an empty
 * string. Answers arrive as window.chrome.runResponse calls whose payload response decodes.
 */
package net.bradera.tampermonkey;

import static net.bradera.tampermonkey.Host.call;
import static net.bradera.tampermonkey.Host.last;
import static net.bradera.tampermonkey.Host.tabs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The hosted extension's jobs: what reaches the pages through ChromeEmulation. */
@RunWith(RobolectricTestRunner.class)
public class ExtensionTest
{
	Host h;
	Tab bg;
	Tab page;
	String key;

	@Before
	public void start()
	{
		h = new Host(new Intent());
		bg = tabs().getBackgroundTab();
		page = tabs().getSelectedPage();
		// The key that page calls must present. Background calls pass "".
		key = String.valueOf(page._emu.getKey());
	}

	@Test
	public void finishedPagesGetEmulationAndContentScripts()
	{
		String js = last(page);
		assertTrue(js.startsWith("javascript:(function() {if (window && window.tampermonkey == undefined)"));
		int at = 0;
		// The parts must appear in this order. Each search starts at the previous match and must
		// land strictly after it.
		for (String part : new String[] { "w.chrome = w.chrome", "_android_background = false;",
				"window.jsxpath = { exportInstaller : true };/* Stand-in for the XPath", "if (!window.document.evaluate) {window.install(window);}",
				"script registry", "window.chrome.key = \"" + key + "\";", "\nchrome.key = \"" + key + "\";" }) {
			assertTrue(part, js.indexOf(part, at) > at);
			at = js.indexOf(part, at);
		}
	}

	@Test
	public void pageEventsReachBackgroundAndItsRedirectsComeBack()
	{
		h.type("example.com");
		WebViewClient c = shadowOf(page._view).getWebViewClient();
		// Each WebView event becomes a javascript: call in the background: a loading update, a
		// main_frame webRequest, then a complete update.
		c.onPageStarted(page._view, "http://example.com/", null);
		h.play();
		assertTrue(last(bg).contains("window.chrome.callOnUpdateListener(100, { status: \"loading\" }, {\"url\""));
		c.onLoadResource(page._view, "http://example.com/");
		h.play();
		assertTrue(last(bg).contains("window.chrome.callWebRequestOnBeforeRequest({\"tabId\":100,\"type\":\"main_frame\""));
		c.onPageFinished(page._view, "http://example.com/");
		h.play();
		assertTrue(last(bg).contains("window.chrome.callOnUpdateListener(100, { status: \"complete\" }"));

		call(bg, "onWebRequestOnBeforeRequestResponse", "", 100, "{\"redirectUrl\":\"http://example.net/\"}");
		// The answer for the unknown tab 999 is dropped. Only tab 100's redirect reaches the page,
		// as a location change.
		call(bg, "onWebRequestOnBeforeRequestResponse", "", 999, "{\"redirectUrl\":\"http://example.org/\"}");
		h.play();
		assertTrue(last(page).startsWith("javascript: try{window.location.href = 'http://example.net/'}"));
		// A javascript:history.back() redirect takes effect only after a delay. After the 1.1 s
		// wait the page is back on the home page.
		call(bg, "onWebRequestOnBeforeRequestResponse", "", 100, "{\"redirectUrl\":\"javascript:history.back()\"}");
		Host.sleep(1100);
		h.play();
		assertEquals(BrowserTest.GOOGLE, h.page(page));
	}

	@Test
	public void requestsAndPortsAreRoutedAndWrongKeysRefused() throws Exception
	{
		// Arguments are the key, the request JSON and callback id 7. The background receives
		// runRequestHandlers with sender tab 100, the id and the tab id.
		call(page, "sendExtensionRequest", key, "{\"q\":1}", 7);
		h.play();
		assertTrue(last(bg).matches("javascript: try\\{window.chrome.runRequestHandlers\\(\\{\"q\":1\\}, \\{ tab:\\{.*\"id\":100.*\\}\\}, 7, 100\\)\\}.*"));
		// The background's answer for tab 100 and id 7 reaches the page as runResponse for id 7.
		call(bg, "onResponse", "", 100, 7, "{\"a\":2}");
		h.play();
		assertEquals(2, response(last(page), 7).getInt("a"));

		call(page, "sendExtensionConnect", key, "{\"name\":\"n\"}", 9);
		h.play();
		assertTrue(last(bg).matches(".*runPortConnectHandlers\\(\\{\"name\":\"n\"\\}, \\{ tab:.*\\}, 9, 100\\).*"));
		// A port message from the background names port 9 and tab 100. A message from the page
		// passes 0 as its last argument and reaches the background.
		call(bg, "sendExtensionPortMessage", "", "{\"m\":1}", 9, 100);
		h.play();
		assertTrue(last(page).contains("window.chrome.runPortMessageHandlers({\"m\":1}, 9)"));
		call(page, "sendExtensionPortMessage", key, "{\"m\":2}", 9, 0);
		h.play();
		assertTrue(last(bg).contains("window.chrome.runPortMessageHandlers({\"m\":2}, 9)"));

		// With the wrong key nothing reaches the background, so its last URL is still the port
		// message from before.
		call(page, "sendExtensionRequest", key + "1", "{\"q\":3}", 8);
		h.play();
		assertTrue(last(bg).contains("{\"m\":2}"));
	}

	@Test
	public void tabsAreCreatedUpdatedSelectedAndClosed() throws Exception
	{
		// createTab opens the new page as tab 102 and selects it.
		call(bg, "createTab", "", "{\"url\":\"http://example.net/\"}");
		h.play();
		Tab t = tabs().getSelectedPage();
		assertEquals("http://example.net/", h.page(t));
		call(bg, "updateTab", "", 102, "{\"url\":\"http://example.org/\"}");
		h.play();
		assertTrue(last(t).startsWith("javascript: try{window.location.href = 'http://example.org/'}"));
		call(bg, "getSelected", "", "null", 5);
		h.play();
		assertEquals(102, response(last(bg), 5).getInt("id"));
		// Closing the unknown tab 999 changes nothing. Closing 102 returns the selection to the
		// first page.
		call(bg, "closeTab", "", 999);
		call(bg, "closeTab", "", 102);
		h.play();
		assertEquals(1, tabs().getTabs(Tab.class).size());
		assertEquals(page, tabs().getSelectedTab());
		BrowserTest.intent(h, TabOptions.INTERNAL_PAGE_URL, false);
		Tab o = tabs().getSelectedTab();
		// Asked from the options tab, getSelected answers the last selected page, 100, not the
		// options tab.
		call(o, "getSelected", "", "null", 6);
		h.play();
		assertEquals(100, response(last(o), 6).getInt("id"));
	}

	@Test
	public void badgeFollowsTheSelectedTabAndOpensActions()
	{
		EditText text = (EditText) h.activity.findViewById(R.id.badgeText);
		ImageView icon = (ImageView) h.activity.findViewById(R.id.badge);
		// The icon starts out grey. The later check reads a different color after the icon calls.
		assertEquals(Color.rgb(128, 128, 128), badgeColor(icon));
		call(bg, "setBadgeText", "", "{\"text\":\"3\",\"tabId\":100}");
		call(bg, "setBadgeIcon", "", "{\"path\":\"file:///android_asset/images/icon.png\",\"tabId\":100}");
		call(bg, "setBadgeIcon", "", "{\"path\":\"http://example.com/a/images/icon_grey.png\",\"tabId\":100}");
		h.play();
		assertEquals("3", text.getText().toString());
		assertEquals(Color.rgb(46, 139, 87), badgeColor(icon));
		// Badge text is kept per tab: the new tab shows none, and going back shows "3" again.
		BrowserTest.intent(h, "http://example.net/", true);
		assertEquals("", text.getText().toString());
		assertTrue(tabs().goBack());
		h.play();
		assertEquals("3", text.getText().toString());

		// Clicking the badge opens the actions tab. Navigating from the address bar closes it
		// again.
		icon.performClick();
		h.play();
		assertEquals(TabActions.INTERNAL_PAGE_URL, h.page(tabs().getSelectedTab()));
		h.type("example.com");
		assertNull(tabs().getTab(TabActions.class));
	}

	@Test
	public void backgroundStoragePersistsAndPagesAreRefused()
	{
		call(bg, "storageSetItem", "", "k", "v1");
		call(bg, "storageSetItem", "", "k2", "v2");
		// Background storage is written through to the default LocalStorage. storageKey with "1"
		// gives the second key.
		assertEquals(2, call(bg, "storageLength", ""));
		assertEquals("k2", call(bg, "storageKey", "", "1"));
		assertEquals("v1", call(bg, "storageGetItem", "", "k"));
		assertEquals("v1", new LocalStorage(null).get("k"));
		call(bg, "storageRemoveItem", "", "k");
		assertEquals(1, call(bg, "storageLength", ""));

		// Even with its valid key, a page can neither write to nor read from that storage.
		call(page, "storageSetItem", key, "p", "x");
		assertNull(call(page, "storageGetItem", key, "k2"));
		assertNull(new LocalStorage(null).get("p"));
	}

	@Test
	public void messagesAreTranslatedAndUrlsGiven()
	{
		// getMessage fills the $count$ placeholder. getUrl resolves relative to the asset root.
		assertEquals("3 scripts running", call(bg, "getMessage", "", "{\"msg\":\"scriptsRunning\",\"params\":[\"3\"]}"));
		assertEquals("file:///android_asset/images/icon.png", call(bg, "getUrl", "", "images/icon.png"));
		// A wrong key gives "" where the right key gives the translation.
		assertEquals("", call(page, "getMessage", "1", "{\"msg\":\"extName\"}"));
		assertEquals("Userscript manager", call(page, "getMessage", key, "{\"msg\":\"extName\"}"));
	}

	@Test
	public void extensionPagesMakeHttpRequests() throws Exception
	{
		// Port 0 lets the system pick a free port, which is read back below.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> {
			x.getResponseHeaders().add("X-Test", "yes");
			x.sendResponseHeaders(200, 5);
			x.getResponseBody().write("hello".getBytes());
			x.close();
		});
		server.createContext("/missing", x -> {
			x.sendResponseHeaders(404, 4);
			x.getResponseBody().write("gone".getBytes());
			x.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
			JSONObject r = request(url, 5);
			assertEquals(200, r.getInt("status"));
			assertEquals("hello", r.getString("responseText"));
			// Header lines come through as name:value with no space.
			assertTrue(r.getString("responseHeaders").contains("X-test:yes"));
			r = request(url + "missing", 7);
			assertEquals(404, r.getInt("status"));
			assertEquals("gone", r.getString("responseText"));
			// A page tab calling xmlHttpRequest, even with its key, makes the bridge call throw.
			assertThrows(Error.class, () -> call(page, "xmlHttpRequest", key, "{\"method\":\"GET\",\"url\":\"" + url + "\"}", 6));
		} finally {
			server.stop(0);
		}
	}

	/** The background's request through the app, waited for and decoded. */
	JSONObject request(String url, long id) throws Exception
	{
		call(bg, "xmlHttpRequest", "", "{\"method\":\"GET\",\"url\":\"" + url + "\"}", id);
		// The request runs on a worker, so this plays up to 50 times and stops once a runResponse
		// for this id has been loaded.
		for (int i = 0; i < 50 && !last(bg).contains("runResponse(" + id + ","); i++) {
			h.play();
		}
		return response(last(bg), id);
	}

	/** The answer that a window.chrome.runResponse call carries, decoded as json.js does. */
	static JSONObject response(String js, long id) throws Exception
	{
		// The call has two spaces after the comma. The quoted payload is Base64 of UTF-8 JSON.
		Matcher m = Pattern.compile("window\\.chrome\\.runResponse\\(" + id + ",  \"([^\"]*)\"\\)").matcher(js);
		assertTrue(js, m.find());
		return new JSONObject(new String(Base64.decode(m.group(1), Base64.DEFAULT), "UTF-8"));
	}

	static int badgeColor(ImageView icon)
	{
		// Pixel (5, 5) serves as the icon's color, so the bitmap must be at least 6 by 6.
		return ((BitmapDrawable) icon.getDrawable()).getBitmap().getPixel(5, 5);
	}
}
