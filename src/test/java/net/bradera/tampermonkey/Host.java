/*
 * Hosts BrowserActivity under Robolectric and acts out what a real WebView would do. The
 * constructor starts the activity and plays. play loops: it idles the main looper, fires start and
 * finish callbacks for each view's new loads, feeds intents aimed at BrowserActivity back into the
 * controller, and sleeps while the tab manager is not ready. The three maps record, per view, what
 * was already played, so each load fires its callbacks once. call and last let tests talk to a
 * tab's bridge and read what it loaded.
 */
package net.bradera.tampermonkey;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part under Robolectric, whose WebView fires no callbacks and runs no JavaScript: starts
 * BrowserActivity as Android does, plays each WebView's page loads, waits out the app's worker
 * threads and hands the intents that the app starts for itself back to it.
 */
public class Host
{
	public final ActivityController<BrowserActivity> controller;
	public final BrowserActivity activity;
	/**
	 * _data holds the last loadData object played, compared by identity. _seen holds the last URL
	 * handled, javascript: included. _page holds the last URL that was not javascript:.
	 */
	private final Map<WebView, Object> _data = new HashMap<WebView, Object>();
	private final Map<WebView, String> _seen = new HashMap<WebView, String>();
	private final Map<WebView, String> _page = new HashMap<WebView, String>();

	public Host(Intent intent)
	{
		// a new process: no storage opened in an earlier activity's context
		ReflectionHelpers.setStaticField(ChromeEmulation.class, "_storage", null);
		controller = Robolectric.buildActivity(BrowserActivity.class, intent).setup();
		activity = controller.get();
		play();
	}

	public static TabManager tabs()
	{
		// Reads the activity's static tab manager directly, since the tests have no other way to
		// reach it.
		return ReflectionHelpers.getStaticField(BrowserActivity.class, "_tabman");
	}

	public EditText search()
	{
		return (EditText) activity.findViewById(R.id.searchv);
	}

	/** The last page (not javascript:) that the view loaded and the host played. */
	public String page(Tab t)
	{
		return _page.get(t._view);
	}

	/** What the view loaded last, javascript: URLs included. */
	public static String last(Tab t)
	{
		return shadowOf(t._view).getLastLoadedUrl();
	}

	/** A page's call through its tmCEinvoke bridge, as json.js makes it; gives what came back under "ret". */
	public static Object call(Tab t, String method, Object... params)
	{
		try {
			JSONObject p = new JSONObject();
			for (int i = 0; i < params.length; i++) {
				// Parameters are keyed by position, "0", "1" and so on.
				p.put(String.valueOf(i), params[i]);
			}
			ChromeEmulation.EmulationInterface bridge = (ChromeEmulation.EmulationInterface) shadowOf(t._view).getJavascriptInterface("tmCEinvoke");
			return new JSONObject(bridge.invoke(method, new JSONObject().put("params", p).toString())).opt("ret");
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	/** Types into the address bar and confirms it with Done. */
	public void type(String text)
	{
		search().setText(text);
		search().onEditorAction(EditorInfo.IME_ACTION_DONE);
		play();
	}

	/**
	 * Runs until nothing is left to do: page loads, intents, and the workers' delayed calls (up to
	 * 10 s for the background page to report ready, 200 ms for anything else).
	 */
	public void play()
	{
		boolean waited = false;
		// wait counts only the sleeps spent not ready: 50 × 200 ms = 10 s at most.
		for (int wait = 0; wait < 50; ) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean moved = false;
			List<Tab> all = tabs().getTabs(Tab.class);
			if (tabs().getBackgroundTab() != null) {
				// getTabs leaves out the background tab, so it is added first and its loads play
				// before the pages'.
				all.add(0, tabs().getBackgroundTab());
			}
			for (Tab t : all) {
				moved |= play(t._view);
			}
			Intent i;
			// Only intents addressed to BrowserActivity are fed back. Others, such as an
			// ACTION_VIEW, stay queued for the test to inspect.
			while ((i = shadowOf(activity).peekNextStartedActivity()) != null
					&& i.getComponent() != null && i.getComponent().getClassName().equals(BrowserActivity.class.getName())) {
				controller.newIntent(shadowOf(activity).getNextStartedActivity());
				moved = true;
			}
			// Once the manager is ready, a quiet pass sleeps 200 ms once. play returns only if the
			// next pass is quiet too.
			if (moved) {
				waited = false;
			} else if (!tabs().isReady()) {
				sleep(200);
				wait++;
			} else if (waited) {
				return;
			} else {
				sleep(200);
				waited = true;
			}
		}
	}

	private boolean play(WebView v)
	{
		ShadowWebView s = shadowOf(v);
		// New loadData is played as an empty data: page with start and finish callbacks.
		if (s.getLastLoadData() != null && s.getLastLoadData() != _data.get(v)) {
			_data.put(v, s.getLastLoadData());
			load(v, "data:text/html,");
			return true;
		}
		String url = s.getLastLoadedUrl();
		// A URL equal to the last one handled is not played again, even if it was loaded anew.
		if (url == null || url.equals(_seen.get(v))) {
			return false;
		}
		_seen.put(v, url);
		// javascript: URLs are only marked as seen. They get no page callbacks and do not change
		// page().
		if (url.startsWith("javascript:")) {
			return false;
		}
		_page.put(v, url);
		load(v, url);
		return true;
	}

	private static void load(WebView v, String url)
	{
		shadowOf(v).getWebViewClient().onPageStarted(v, url, null);
		shadowOf(v).getWebViewClient().onPageFinished(v, url);
	}

	public static void sleep(long ms)
	{
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
