/*
 * Drives BrowserActivity through Host the way a user would: launch intents, address bar input, the
 * options menu, the back key and the WebView callbacks. It then checks the URL each tab shows, the
 * address bar text, the stored history and the intents handed out. Every step ends in Host.play,
 * so queued loads, intents and worker callbacks have settled before anything is asserted. intent,
 * beforeReady, click and back wrap these steps for the tests and for ExtensionTest.
 */
package net.bradera.tampermonkey;

import static net.bradera.tampermonkey.Host.tabs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.ViewFlipper;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** The browser's jobs, each through BrowserActivity as a user meets it. */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest
{
	/**
	 * The home page a fresh tab starts on. It is also the base of the search URLs built for
	 * address bar input that is not taken as a URL.
	 */
	static final String GOOGLE = "http://www.google.com";

	@Test
	public void startShowsLoadingThenFirstTab()
	{
		Host h = new Host(new Intent().putExtra("lastviewed", "http://example.org/"));
		// The loading dialog exists but has already been dismissed by the time the first play
		// returns.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// The background tab is always created alongside the first page and shows its internal
		// URL.
		assertEquals(TabBackground.INTERNAL_PAGE_URL, h.page(tabs().getBackgroundTab()));
		assertEquals("http://example.org/", h.page(tabs().getSelectedPage()));
		assertEquals("http://example.org/", h.search().getText().toString());
	}

	@Test
	public void historyIsStoredAndRestored() throws Exception
	{
		Host h = new Host(new Intent());
		h.type("example.com");
		// Pausing is what writes the history. Its first entry is the home page that the tab
		// started on.
		h.controller.pause();
		JSONArray stored = new JSONArray(new LocalStorage("config").get("url_history"));
		// JSONArray escapes slashes as \/, so they are unescaped before comparing.
		assertEquals("[\"" + GOOGLE + "\",\"http://example.com\"]", stored.toString().replace("\\/", "/"));

		// A new Host reads the stored history back: the tab shows the last entry and can still go
		// back.
		h = new Host(new Intent());
		assertEquals("http://example.com", h.page(tabs().getSelectedPage()));
		assertTrue(tabs().getSelectedPage().goBack());
		// A query extra becomes a search, with the space encoded as %20.
		h = new Host(new Intent().putExtra("query", "two words"));
		assertEquals(GOOGLE + "/search?q=two%20words", h.page(tabs().getSelectedPage()));
	}

	@Test
	public void restoreKeepsTheLastTwenty()
	{
		JSONArray urls = new JSONArray();
		for (int i = 0; i < 25; i++) {
			urls.put("http://example.com/" + i);
		}
		// LocalStorage needs the activity before any Host exists, so me is set by hand.
		BrowserActivity.me = Robolectric.buildActivity(BrowserActivity.class).get();
		new LocalStorage("config").set("url_history", urls.toString());
		Host h = new Host(new Intent());
		TabPage p = (TabPage) tabs().getSelectedPage();
		assertEquals("http://example.com/24", h.page(p));
		// Only the last 20 of 25 entries are kept: 25 - 20 = 5, so index 0 is /5 and the current
		// page is /24.
		assertEquals(20, p.getUrlHistory().size());
		assertEquals("http://example.com/5", p.getUrlHistory().get(0));
	}

	@Test
	public void addressBarLoadsUrlInCurrentTab()
	{
		Host h = new Host(new Intent());
		h.type("example.com");
		assertEquals(1, tabs().getTabs(Tab.class).size());
		assertEquals("http://example.com", h.page(tabs().getSelectedPage()));
		assertEquals("http://example.com", h.search().getText().toString());
	}

	@Test
	public void addressBarChoosesBetweenUrlAndSearch()
	{
		Host h = new Host(new Intent());
		// Input containing a space is searched for. Input with a scheme is loaded as typed.
		h.type("two words");
		assertEquals(GOOGLE + "/search?q=two%20words", h.page(tabs().getSelectedPage()));
		h.type("https://example.com/a");
		assertEquals("https://example.com/a", h.page(tabs().getSelectedPage()));
	}

	@Test
	public void intentsOpenTabs()
	{
		Host h = new Host(new Intent());
		intent(h, "http://example.net/", true);
		// The new page tab opened by the intent gets id 102.
		assertEquals(102, (int) tabs().getSelectedPage().getTabId());
		assertEquals("http://example.net/", h.page(tabs().getSelectedPage()));
		intent(h, TabOptions.INTERNAL_PAGE_URL, false);
		// Opening options twice reuses the existing options tab instead of adding a second one.
		intent(h, TabOptions.INTERNAL_PAGE_URL, false);
		assertEquals(1, tabs().getTabs(TabOptions.class).size());
		assertEquals(TabOptions.INTERNAL_PAGE_URL, h.page(tabs().getSelectedTab()));
		intent(h, "file:///android_asset/registry.js", false);
		assertEquals("file:///android_asset/registry.js", h.page(tabs().getTab(TabIntern.class)));
		// The actions URL coming from an intent creates no tab. The four tabs are the two pages,
		// options and the asset tab, so the background is not counted.
		intent(h, TabActions.INTERNAL_PAGE_URL, false);
		assertNull(tabs().getTab(TabActions.class));
		assertEquals(4, tabs().getTabs(Tab.class).size());
		// An intent that arrives before the tab manager is ready is still carried out once it
		// becomes ready.
		beforeReady(h, () -> h.controller.newIntent(new Intent().putExtra("lastviewed", "http://example.com/late").putExtra("newtab", true)));
		assertEquals("http://example.com/late", h.page(tabs().getSelectedPage()));
	}

	@Test
	public void menuMovesReloadsOpensOptionsAndExits()
	{
		Host h = new Host(new Intent());
		h.type("example.com");
		Tab p = tabs().getSelectedPage();
		RoboMenu m = new RoboMenu(h.activity);
		h.activity.onCreateOptionsMenu(m);
		// onMenuOpened sets the enabled states: back is on because the home page lies behind, and
		// forward is off.
		h.activity.onMenuOpened(Window.FEATURE_OPTIONS_PANEL, m);
		assertTrue(m.getItem(0).isEnabled());
		assertFalse(m.getItem(1).isEnabled());
		click(h, m, "<");
		assertEquals(GOOGLE, h.page(p));
		// The menu is opened again so that ">" is enabled after going back.
		h.activity.onMenuOpened(Window.FEATURE_OPTIONS_PANEL, m);
		click(h, m, ">");
		assertEquals("http://example.com", h.page(p));
		click(h, m, "Refresh");
		// Refresh reloads exactly once and switches the cache mode to LOAD_CACHE_ELSE_NETWORK.
		assertEquals(1, shadowOf(p._view).getReloadInvocations());
		assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, p._view.getSettings().getCacheMode());
		beforeReady(h, () -> m.findMenuItem("Options").click());
		assertTrue(tabs().getSelectedTab() instanceof TabOptions);
		click(h, m, "Exit");
		assertTrue(h.activity.isFinishing());
	}

	@Test
	public void backKeyGoesBackThenClosesTabThenLeaves()
	{
		Host h = new Host(new Intent());
		h.type("example.com");
		Tab first = tabs().getSelectedPage();
		// Three back presses: the first closes the second tab and shows the first tab's view
		// again, the second goes back in history, and only the third finishes the activity.
		intent(h, "http://example.net/", true);
		back(h);
		assertEquals(1, tabs().getTabs(Tab.class).size());
		assertEquals(first._view, ((ViewFlipper) h.activity.findViewById(R.id.view_group)).getCurrentView());
		back(h);
		assertEquals(GOOGLE, h.page(first));
		assertFalse(h.activity.isFinishing());
		back(h);
		assertTrue(h.activity.isFinishing());
	}

	@Test
	public void loadingMovesProgressAndAddressBar()
	{
		Host h = new Host(new Intent());
		h.type("example.com");
		Tab p = tabs().getSelectedPage();
		ProgressBar bar = (ProgressBar) h.activity.findViewById(R.id.progress);
		// Progress from any tab's chrome client drives the one shared progress bar.
		shadowOf(p._view).getWebChromeClient().onProgressChanged(p._view, 40);
		assertEquals(40, bar.getProgress());

		WebViewClient c = shadowOf(p._view).getWebViewClient();
		c.onPageStarted(p._view, "http://example.com", null);
		c.onPageFinished(p._view, "http://www.example.com/");
		assertEquals("http://www.example.com/", h.search().getText().toString());
		assertEquals("http://www.example.com/", p.getUrl());
		assertTrue(p.goBack());
		assertFalse(p.canGoBack());

		// The options tab also updates the address bar and the progress bar.
		intent(h, TabOptions.INTERNAL_PAGE_URL, false);
		Tab o = tabs().getSelectedTab();
		assertEquals(TabOptions.INTERNAL_PAGE_URL, h.search().getText().toString());
		shadowOf(o._view).getWebChromeClient().onProgressChanged(o._view, 30);
		assertEquals(30, bar.getProgress());
	}

	@Test
	public void videosAndUnknownHostsAreHandedOn()
	{
		Host h = new Host(new Intent());
		Tab p = tabs().getSelectedPage();
		WebViewClient c = shadowOf(p._view).getWebViewClient();
		// Ordinary pages stay in the WebView, which gives false. A .mp4 URL is handed out as an
		// ACTION_VIEW intent that Host leaves queued.
		assertFalse(c.shouldOverrideUrlLoading(p._view, "http://example.com/a.html"));
		assertTrue(c.shouldOverrideUrlLoading(p._view, "http://example.com/clip.mp4"));
		Intent view = shadowOf(h.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://example.com/clip.mp4", view.getDataString());

		h.type("nohost.invalid");
		// A failed host lookup turns into a search for the whole URL, percent-encoded.
		c.onReceivedError(p._view, WebViewClient.ERROR_HOST_LOOKUP, "", "http://nohost.invalid");
		h.play();
		assertEquals(GOOGLE + "/search?q=http%3A%2F%2Fnohost.invalid", h.page(p));

		c.onPageStarted(p._view, "http://down.example/", null);
		// Loading the WebView's own error image after a page start is treated as a failure of the
		// started URL.
		c.onLoadResource(p._view, "file:///android_asset/webkit/android-weberror.png");
		h.play();
		assertEquals(GOOGLE + "/search?q=http%3A%2F%2Fdown.example%2F", h.page(p));
	}

	@Test
	public void alertsShowAndConsoleGoesToLog()
	{
		Host h = new Host(new Intent());
		Tab p = tabs().getSelectedPage();
		final boolean[] done = { false };
		// The receiver sets done once the dialog has settled the result.
		JsResult r = new JsResult(new JsResult.ResultReceiver() {
			public void onJsResultComplete(JsResult result) { done[0] = true; }
		});
		shadowOf(p._view).getWebChromeClient().onJsAlert(p._view, GOOGLE, "hello", r);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("hello", shadowOf(d).getMessage());
		assertEquals("Cancel", d.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		h.play();
		// The positive button confirms the alert, so the result reads true once play has run the
		// callbacks.
		assertTrue(done[0] && r.getResult());

		shadowOf(p._view).getWebChromeClient().onConsoleMessage(new ConsoleMessage("m1", "s.js", 3, ConsoleMessage.MessageLevel.LOG));
		// Page console lines are logged under TM_S as message, then src:, file and line. The
		// background's log call uses TM_S_BG.
		assertEquals("m1 src:s.js:3", ShadowLog.getLogsForTag("TM_S").get(0).msg);
		Host.call(tabs().getBackgroundTab(), "log", "from bg");
		assertEquals("from bg", ShadowLog.getLogsForTag("TM_S_BG").get(0).msg);
	}

	static void intent(Host h, String url, boolean newTab)
	{
		// Sends the URL the way another app would. play then delivers the intent and loads the
		// page.
		Utils.sendIntent(url, newTab);
		h.play();
	}

	/** Runs a step while the tab manager is not ready yet, then lets it become ready. */
	static void beforeReady(Host h, Runnable step)
	{
		// While _ready is false the tab manager holds the step back. Each 600 ms sleep gives the
		// app's worker threads time to see one value of the flag before play settles what
		// followed.
		ReflectionHelpers.setField(tabs(), "_ready", false);
		step.run();
		Host.sleep(600);
		ReflectionHelpers.setField(tabs(), "_ready", true);
		Host.sleep(600);
		h.play();
	}

	static void click(Host h, RoboMenu m, String title)
	{
		m.findMenuItem(title).click();
		h.play();
	}

	static void back(Host h)
	{
		// The activity gets a whole back press, key down then key up.
		h.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		h.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		h.play();
	}
}
