/*
 * Checks the helpers that the browser's jobs rest on: UrlHistory, I18nHelper,
 * ChromeEmulation.check and LocalStorage. Each is built directly rather than through the running
 * app. context sets BrowserActivity.me first, so the helpers have an activity available.
 */
package net.bradera.tampermonkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest
{
	@Before
	public void context()
	{
		BrowserActivity.me = Robolectric.buildActivity(BrowserActivity.class).get();
	}

	@Test
	public void urlHistoryReplacesRedirectsDropsForwardAndSkipsScripts()
	{
		UrlHistory u = new UrlHistory();
		// data: and javascript: URLs are skipped, and an immediate duplicate is stored once. add
		// with true replaces the current entry.
		u.add("data:text/html,");
		u.add("http://a/");
		u.add("javascript:x();");
		u.add("http://b/");
		u.add("http://b/");
		assertEquals(Arrays.asList("http://a/", "http://b/"), u.getUrlHistory());
		u.add("http://c/", true);
		assertEquals(Arrays.asList("http://a/", "http://c/"), u.getUrlHistory());
		assertEquals("http://a/", u.goBack());
		// Adding after goBack drops the forward entries.
		u.add("http://d/");
		assertFalse(u.canGoForward());
		assertEquals(Arrays.asList("http://a/", "http://d/"), u.getUrlHistory());
		u.goBack();
		// Replacing while back keeps the forward entry, so d is still ahead.
		u.add("http://e/", true);
		assertEquals("http://e/", u.getCurrent());
		assertEquals("http://d/", u.goForward());
	}

	@Test
	public void i18nFillsPlaceholdersAndFallsBackToTheName()
	{
		I18nHelper i = new I18nHelper("en");
		assertEquals("3 scripts running", i.getString("scriptsRunning", new String[] { "3" }));
		// A missing parameter leaves the placeholder. An unknown name comes back with its
		// parameters joined by spaces, and a one-argument lookup of an unknown name gives the name
		// itself.
		assertEquals("$count$ scripts running", i.getString("scriptsRunning", new String[0]));
		assertEquals("unknownName a b", i.getString("unknownName", new String[] { "a", "b" }));
		assertEquals("not json", i.getString("not json"));
	}

	@Test
	public void checkTrustsExtensionTabsAndWantsThePagesKey()
	{
		ChromeEmulation page = new ChromeEmulation(null, null, 100);
		// A page accepts only its own key: not key + 1, not text, not null. The extension's own
		// ids accept anything.
		assertTrue(page.check(String.valueOf(page.getKey())));
		assertFalse(page.check(String.valueOf(page.getKey() + 1)));
		assertFalse(page.check("abc"));
		assertFalse(page.check(null));
		for (int id : new int[] { ChromeEmulation.BACKGROUND_ID, ChromeEmulation.ACTIONS_ID, ChromeEmulation.OPTIONS_ID, ChromeEmulation.INTERN_PAGE_ID }) {
			assertTrue(new ChromeEmulation(null, null, id).check("abc"));
		}
	}

	@Test
	public void localStorageUpdatesAndFindsKeysByIndex()
	{
		LocalStorage s = new LocalStorage("rules");
		s.set("a", "1");
		s.set("b", "2");
		// Setting an existing key overwrites it without adding one. Keys are indexed in insertion
		// order, and an index past the end gives "".
		s.set("a", "3");
		assertEquals(2, s.getSize());
		assertEquals("3", s.get("a"));
		assertEquals("a", s.getKey(0));
		assertEquals("b", s.getKey(1));
		assertEquals("", s.getKey(2));
		s.delete("a");
		assertNull(s.get("a"));
	}
}
