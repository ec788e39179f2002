/*
 * Runs one chrome.* request end to end, from a page to the background and back, with Rhino
 * standing in for each tab's JavaScript engine. Each tab gets its own Rhino scope that is wired to
 * that tab's tmCEinvoke object. run replays the javascript: URLs that the app loaded into the tab,
 * so the emulation the app injects actually executes. The test then checks that a page's request
 * reaches the background listener and that the listener's answer arrives in the page's callback.
 */
package net.bradera.tampermonkey;

import static net.bradera.tampermonkey.Host.tabs;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/**
 * Both halves of the chrome.* emulation together: Rhino stands in for each WebView's JavaScript
 * engine and runs every javascript: URL that the app loaded into that WebView, in that page's scope.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BridgeTest.RecordingWebView.class)
public class BridgeTest
{
	/** The WebView, remembering every URL that the app loaded, not just the last. */
	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView
	{
		/**
		 * URLs in load order. ran is the index of the first URL that run has not evaluated yet, so
		 * each javascript: URL executes once.
		 */
		final List<String> loaded = new ArrayList<String>();
		int ran = 0;

		@Implementation
		protected void loadUrl(String url, Map<String, String> headers)
		{
			// The URL is recorded before delegating, so the shadow still tracks the last loaded
			// URL that Host reads.
			loaded.add(url);
			super.loadUrl(url, headers);
		}
	}

	Context cx;

	Scriptable page(Tab t)
	{
		Scriptable s = cx.initStandardObjects();
		s.put("window", s, s);
		s.put("document", s, cx.newObject(s));
		// Exposes the same Java bridge object that the app registered on this WebView, so script
		// calls go straight into the app's code.
		s.put("tmCEinvoke", s, Context.javaToJS(Shadow.<RecordingWebView>extract(t._view).getJavascriptInterface("tmCEinvoke"), s));
		// Rhino has no atob. This one decodes Base64 as ISO-8859-1, so each byte becomes exactly
		// one character.
		cx.evaluateString(s, "function atob(b) { return String(new java.lang.String(java.util.Base64.getDecoder().decode(b), 'ISO-8859-1')); }", "atob", 1, null);
		return s;
	}

	void run(Tab t, Scriptable s)
	{
		RecordingWebView v = Shadow.extract(t._view);
		// ran is kept on the shadow, so a later run on the same tab evaluates only the URLs loaded
		// since the previous run.
		for (; v.ran < v.loaded.size(); v.ran++) {
			String url = v.loaded.get(v.ran);
			if (url.startsWith("javascript:")) {
				cx.evaluateString(s, url.substring("javascript:".length()), url, 1, null);
			}
		}
	}

	@Test
	public void pageRequestReachesBackgroundAndItsAnswerComesBack()
	{
		Host h = new Host(new Intent());
		Tab bg = tabs().getBackgroundTab();
		Tab p = tabs().getSelectedPage();
		cx = Context.enter();
		try {
			// Without this, Java strings returned through the bridge would reach scripts as
			// wrapped Java objects rather than JavaScript strings.
			cx.getWrapFactory().setJavaPrimitiveWrap(false);
			Scriptable bgs = page(bg);
			Scriptable ps = page(p);
			// Each scope must run the injected emulation before the test's script uses
			// chrome.extension, so run comes first for each tab.
			run(bg, bgs);
			cx.evaluateString(bgs, "chrome.extension.onRequest.addListener(function (req, sender, send) { send({ answer: req.q + 1, from: sender.tab.id }); });", "bg", 1, null);
			run(p, ps);
			cx.evaluateString(ps, "var got; chrome.extension.sendRequest({ q: 41 }, function (r) { got = r.answer + ' from ' + r.from; });", "page", 1, null);
			// The first play turns the page's request into a javascript: URL in the background,
			// which run(bg, bgs) executes. The second play carries the listener's answer back to
			// the page. Worked example: q is 41, so the answer is 41 + 1 = 42, and the sender is
			// the first page, tab 100.
			h.play();
			run(bg, bgs);
			h.play();
			run(p, ps);
			assertEquals("42 from 100", Context.toString(ps.get("got", ps)));
		} finally {
			Context.exit();
		}
	}
}
