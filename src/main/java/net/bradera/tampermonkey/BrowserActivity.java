/*
 * The app's main and only shown activity builds the tab interface and a SQLite-backed config
 * store, then picks a start URL for the selected tab. The start URL comes from intent extras, else
 * the last restored history entry, else saved instance state. Later intents go through
 * onNewIntent, which turns search text or a bare host into a URL and routes it to the selected
 * tab, a new tab, or a reused single internal tab. The static fields me, _tabman and _config are
 * shared with the other classes. Both onNewIntent and showOptions reschedule themselves every 500
 * ms until the tab manager reports it is ready. The URL history is saved to the config store as a
 * JSON array on every pause and read back on create.
 */
package net.bradera.tampermonkey;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;

@SuppressLint("SetJavaScriptEnabled")
public class BrowserActivity extends Activity {
	public static final String	TAG = "TM_B";
	public static final String	TAG_ACT = "TM_B_AC";
	public static final String	TAG_INT = "TM_B_IN";
	public static final String	TAG_OPT = "TM_B_OP";
	public static final String	TAG_BG = "TM_B_BG";
	public static final boolean	G_V = false;
	private static final boolean	D = true;
	private static final boolean	V = false;
	private static final boolean	VV = true;
	public static final String	CONFIG_NAME = "config";
	public static final int		HISTORY_MAX_SIZE = 20;
	/**
	 * LocalStorage and TMChrome read this field in their constructors as their Context and owning
	 * activity, so it must be set before either is created.
	 */
	public static BrowserActivity me = null;
	private static TabManager _tabman = null;
	private static LocalStorage _config = null;
	/**
	 * One thread runs only the delayed retries. Each retry posts its real work back to the UI
	 * thread through runOnUiThread.
	 */
	private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();

	public final static String	UA = "Mozilla/5.0 (Windows NT 6.0; WOW64) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.45 Safari/535.19";
	public static final String	EXTRA_SEARCH = "search";
	public static final String	EXTRA_LAST_VIEWED = "lastviewed";
	public static final String	EXTRA_NEW_TAB = "newtab";
	/**
	 * The %s receives text that has already passed through Uri.encode, so spaces and reserved
	 * characters in a query cannot break the URL.
	 */
	static final String			GOOGLE_SEARCH = "http://www.google.com/search?q=%s";
	static final String			HTTP = "http://%s";


	// opt. items
	private MenuItem _opt_back = null;
	private MenuItem _opt_forward = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (D) { Log.d(TAG, "onCreate()"); }

		me = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);

		String url = "http://www.google.com";

		// EXTRA_LAST_VIEWED is checked after "query", so when an intent carries both, the
		// last-viewed URL wins.
		if (getIntent().getExtras() != null) {
			if (getIntent().getExtras().containsKey("query")) {
				url = String.format(GOOGLE_SEARCH, Uri.encode(getIntent().getStringExtra("query")));
			}
			if (getIntent().getExtras().containsKey(EXTRA_LAST_VIEWED)) {
				url = getIntent().getStringExtra(EXTRA_LAST_VIEWED);
			}
		}

		ViewFlipper tabhost = (ViewFlipper) findViewById(R.id.view_group);
		EditText search = (EditText) findViewById(R.id.searchv);
		ImageView badge = (ImageView) findViewById(R.id.badge);
		EditText badgeText = (EditText) findViewById(R.id.badgeText);
		ProgressBar progress = (ProgressBar) findViewById(R.id.progress);

		BrowserActivity._config = new LocalStorage(CONFIG_NAME);
        BrowserActivity._tabman = new TabManager(tabhost, search, progress, badge, badgeText);

        // remember the time of this start
        BrowserActivity._config.set("last_executed", String.valueOf(new Date().getTime()));

        // The history is trimmed to its newest entries. For example, 25 stored URLs give
        // subList(5, 25), which keeps the last 20.
        List<String> urls = getUrlHistory();
        if(urls.size() > 0) {
        	if(D) Log.d(TAG, "          -> restore "+ urls.size() +" history items");
        	if (urls.size() > HISTORY_MAX_SIZE)
        		urls = urls.subList(urls.size() - HISTORY_MAX_SIZE, urls.size());
        	Tab sel = BrowserActivity._tabman.getSelectedPage();
        	if (sel != null) {
        		((TabPage)sel).setUrlHistory(urls);
	        	// The restored last entry replaces the default only when the intent names no page,
	        	// so an explicit query or last-viewed URL still takes precedence.
	        	if (!getIntent().hasExtra("query") && !getIntent().hasExtra(EXTRA_LAST_VIEWED))
	        		url = urls.get(urls.size() - 1);
        	}
        } else {
        	// Saved instance state is consulted only when no URL history was stored.
        	if (savedInstanceState != null) {
        		if (savedInstanceState.containsKey(EXTRA_LAST_VIEWED)) {
        			url = savedInstanceState.getString(EXTRA_LAST_VIEWED);
        		}
        	}
        }
        BrowserActivity._tabman.getSelectedPage().setUrl(url);

	}

    @Override
    public void onResume() {
        if (D) { Log.d(TAG, "onResume()"); }
    	_tabman.onResume();
        super.onResume();
    }

    @Override
    public void onPause() {
        if (D) { Log.d(TAG, "onPause()"); }
        _tabman.onPause();
        Tab t = _tabman.getSelectedPage();
        if (t != null) {
        	// The history is written on every pause, so the next onCreate can restore it even if
        	// the process is killed.
        	setUrlHistory(((TabPage)t).getUrlHistory());
        }
        super.onPause();
    }

    @Override
    public void onNewIntent(final Intent intent) {
        if (D) { Log.d(TAG, "onNewIntent()"); }
        // Until the tab manager is ready, the same intent is redelivered every 500 ms on the UI
        // thread.
        if (!_tabman.isReady()) {
        	worker.schedule(new Runnable() {
				public void run() { runOnUiThread(new Runnable() { public void run() { onNewIntent(intent); } }); }
			}, 500, TimeUnit.MILLISECONDS);
        } else {
			// Look if there is something to do:
			String url = null;
			boolean newTab = false;
			boolean search = false;
			// The extras are read in order: query, search, then last-viewed, and a later one
			// overwrites url. The search flag is never cleared, so query plus last-viewed gives
			// the last-viewed value encoded as a search.
			if (intent.getExtras() != null) {
				if (intent.getExtras().containsKey("query")) {
					url = intent.getStringExtra("query");
					search = true;
				}
				if (intent.getExtras().containsKey(EXTRA_SEARCH)) {
					url = intent.getStringExtra(EXTRA_SEARCH);
					search = true;
				}
				if (intent.getExtras().containsKey(EXTRA_LAST_VIEWED)) {
					url = intent.getStringExtra(EXTRA_LAST_VIEWED);
				}
				if (intent.getExtras().containsKey(EXTRA_NEW_TAB)) {
					newTab = true;
				}
			}
			if (url != null) {

				if (search) {
					url = String.format(GOOGLE_SEARCH, Uri.encode(url));
				} else {
					if (!(url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file://"))) {
						Matcher m = Patterns.WEB_URL.matcher(url.trim());
						if (m.matches()) {
							url = String.format(HTTP, url.trim());
						} else {
							url = String.format(GOOGLE_SEARCH, Uri.encode(url));
						}
					}
				}

				Tab tab = null;
				// Action-page URLs create nothing. The options and internal pages keep at most one
				// tab each and reuse it. Ordinary URLs load in the selected tab unless the new-tab
				// extra was present.
				if (url.startsWith(TabActions.INTERNAL_PAGE_URL)) {
					// action pages open no tab
				} else if (url.startsWith(TabOptions.INTERNAL_PAGE_URL)) {
					tab = BrowserActivity._tabman.getTab(TabOptions.class);
					if (tab == null) {
						tab = new TabOptions();
					} else {
						_tabman.bringTabToForeground(tab);
						// Setting tab to null marks the reused tab as already handled, so addTab
						// below is skipped.
						tab = null;
					}
				} else if (url.startsWith(TabIntern.INTERNAL_PAGE_URL)) {
					tab = BrowserActivity._tabman.getTab(TabIntern.class);
					if (tab == null) {
						tab = new TabIntern(url);
					} else {
						_tabman.bringTabToForeground(tab);
						tab.setUrl(url);
						tab = null;
					}
				} else {
					if (!newTab) {
						tab = BrowserActivity._tabman.getSelectedPage();
						_tabman.bringTabToForeground(tab);
						tab.setUrl(url);
						tab = null;
					} else {
						tab = new TabPage();
						tab.setUrl(url);
					}
				}
				// Only tabs created in this call reach addTab. Reused tabs were already brought to
				// the foreground above.
				if (tab != null) {
					_tabman.addTab(tab);
				}
			}
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
		if(D) Log.d(TAG, "onSaveInstanceState()");
		// onCreate reads this value back only when no URL history exists.
		outState.putString(EXTRA_LAST_VIEWED, _tabman.getSelectedPage().getUrl());
		super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
    	if(D) Log.d(TAG, "onDestroy()");
    	_tabman.onDestroy();
    	super.onDestroy();
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
    	super.onMenuOpened(featureId, menu);
    	// update options icon
    	if (_opt_back != null) {
	    	_opt_back.setEnabled(_tabman.getSelectedTab().canGoBack());
	    	_opt_forward.setEnabled(_tabman.getSelectedTab().canGoForward());
    	}
    	return true;
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    super.onCreateOptionsMenu(menu);
		_opt_back = menu.add("<");
		_opt_back.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
    			// Unlike showOptions, navigation taps made before the tab manager is ready are
    			// dropped, not retried.
    			if (_tabman.isReady()) {
    				_tabman.getSelectedTab().goBack();
    			}
				return true;
			}
		});
		_opt_forward = menu.add(">");
		_opt_forward.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
    			if (_tabman.isReady()) {
    				_tabman.getSelectedTab().goForward();
    			}
				return true;
			}
		});
		MenuItem reload = menu.add("Refresh");
		reload.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
    			if (_tabman.isReady()) {
    				_tabman.getSelectedTab().reload();
    			}
				return true;
			}
		});
		MenuItem options = menu.add("Options");
		options.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				showOptions();
				return true;
			}
		});
		MenuItem exit = menu.add("Exit");
		exit.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				finish();
				return true;
			}
		});
	    return true;
	}

	/**
	 * This retries every 500 ms until the tab manager is ready, then opens the single options tab
	 * or brings the existing one to the front.
	 */
	private void showOptions() {
		if (!_tabman.isReady()) {
	    	worker.schedule(new Runnable() {
				public void run() { runOnUiThread(new Runnable() { public void run() { showOptions(); } }); }
			}, 500, TimeUnit.MILLISECONDS);
		} else {
			Tab o = _tabman.getTab(TabOptions.class);
			if (o == null) {
				o = new TabOptions();
				_tabman.addTab(o);
			} else {
				_tabman.bringTabToForeground(o);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key is consumed when the tab manager reports it handled the back step.
			// Otherwise the default Activity handling runs.
			if (_tabman.goBack()) {
				return true;
			}
		}
	    return super.onKeyDown(keyCode, event);
	}

	/**
	 * A missing key gives an empty list. On a JSONException the entries read before it are kept,
	 * so malformed JSON at the start also gives an empty list.
	 */
	private List<String> getUrlHistory() {
		final String his = _config.get("url_history");
		List<String> ret = new ArrayList<String>();
		if (his != null) {
			try {
				JSONArray jso = new JSONArray(his);
				for(int i = 0; i < jso.length(); i++) {
					ret.add(jso.getString(i));
				}
			} catch (JSONException e) {
				// unable to read history items ...
			}
		}
		return ret;
	}

	private void setUrlHistory(List<String> urls) {
		// The whole list is serialized as one JSON array string and replaces any earlier value
		// under "url_history".
		JSONArray jso = new JSONArray(urls);
		_config.set("url_history", jso.toString());
	}
}
