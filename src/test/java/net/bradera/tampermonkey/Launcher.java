/*
 * Looks at the app without asserting anything: one Robolectric start, an optional typed input,
 * then a printout of the dialog, the address bar, each tab with its id and page, and the badge
 * text.
 */
package net.bradera.tampermonkey;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app under Robolectric, its host here; types -Dtype=TEXT into the address bar, if given,
 * and prints what the screen then shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher
{
	@Test
	public void start()
	{
		Host host = new Host(new Intent());
		// Without -Dtype the app is shown just as it started.
		if (System.getProperty("type") != null) {
			host.type(System.getProperty("type"));
		}
		Dialog d = ShadowDialog.getLatestDialog();
		System.out.println("loading dialog: " + (d != null && d.isShowing() ? "shown" : "gone"));
		System.out.println("address bar: " + host.search().getText());
		for (Tab t : Host.tabs().getTabs(Tab.class)) {
			// page gives null for a tab whose view never had a page played.
			System.out.println("tab " + t.getTabId() + (t == Host.tabs().getSelectedTab() ? " (selected)" : "") + ": " + host.page(t));
		}
		System.out.println("badge text: " + ((EditText) host.activity.findViewById(R.id.badgeText)).getText());
	}
}
