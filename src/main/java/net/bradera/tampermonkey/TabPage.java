/*
 * A web tab that runs the page and injects content scripts after each finished load. prepare
 * builds a ChromeEmulation for the tab and wraps page events in a callback that stamps them with
 * the tab id before forwarding them to the manager. It then applies any held history and URL and
 * sends a null message as its ready signal. History set before prepare is held aside until then.
 */
package net.bradera.tampermonkey;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.WebSettings;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("SetJavaScriptEnabled")
public class TabPage extends Tab
{
	private TMClient		_client			= null;
	private TMChrome		_chrome			= null;
	private ChromeEmulation	_android_background	= null;

	private Handler.Callback _progress			= null;
	private List<String>	_deferredHistory	= null;

	public TabPage()
	{
		super();
	}

	public ChromeEmulation getBackground()
	{
		return _android_background;
	}

	/**
	 * Before prepare, the list is held and later applied by prepare.
	 */
	public void setUrlHistory(List<String> urls)
	{
		if (_prepared) {
			_history.setUrlHistory(urls);
		} else {
			_deferredHistory = urls;
		}
	}

	public List<String> getUrlHistory()
	{
		// Until prepare applies it, the held list is returned.
		return (_deferredHistory == null ? _history.getUrlHistory() : _deferredHistory);
	}

	/**
	 * Builds one script: the xpath library, then each content script asset in order. prepare.js is
	 * skipped where it appears and instead inserted right after registry.js with the emulation key
	 * filled in. For example, [a, registry.js, prepare.js, b] yields xpath, a, registry, prepare
	 * with key, b.
	 */
	private void injectContent()
	{
		Log.d(TAG, "injectContent -> " + _view.getUrl());
		try {
			ArrayList<String> scripts = _emu.getContentScripts();
			
			String prepare	= "prepare.js";
			String registry = "registry.js";
			StringBuilder content = new StringBuilder(128000);

			for (String s : scripts) {
				/*
				 * prepare.js is not added as a content script on its own
				 */
				if (!prepare.equals(s)) {
					content.append(Utils.getAssetFileString(s) + "\n\n");
				}

				/*
				 * after the registry, add prepare.js together with the emulation key
				 */
				if (registry.equals(s)) {
					StringBuilder android_emu = new StringBuilder();
					android_emu.append(Utils.getAssetFileString(prepare).replace(REPLACE_KEY, String.valueOf(_emu.getKey())));
					android_emu.append("\nchrome.key = \"" + _emu.getKey() + "\";");
					
					content.append(android_emu + "\n\n");
				}
			}
			
		   // xpath library, installed only where document.evaluate is missing
	        String xpath_src = Utils.getRawString(_context.getResources(), R.raw.xpath);
	        String xpath_preinstall = "window.jsxpath = { exportInstaller : true };";
	        String xpath_install    = "if (!window.document.evaluate) {window.install(window);}";
	        String xpath = xpath_preinstall + xpath_src + xpath_install;
	        
			String script = Utils.getJSString("_android_background = false;", xpath + content);

			_view.loadUrl(script);
		} catch (Exception e) {
			Log.e(TAG, "Error: preparing page! " + e.getMessage());
		}
	}

	@SuppressWarnings("deprecation")
	private void prepareView()
	{
		WebSettings settings = _view.getSettings();

		settings.setJavaScriptEnabled(true);
		settings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
		settings.setBuiltInZoomControls(true);

		settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

		settings.setUserAgentString(BrowserActivity.UA);

		settings.setPluginState(WebSettings.PluginState.ON);

		_view.setWebViewClient(_client);
		_view.setWebChromeClient(_chrome);
		_view.addJavascriptInterface(_emu.getInterface(), "tmCEinvoke");

		// From here on, setUrlHistory writes straight to the history.
		_prepared = true;
	}
	
	@Override
	public void prepare(ChromeEmulation back, int tabId, Handler.Callback cb)
	{
		Log.d(TAG, "initialized View -> " + _view.getUrl());

		_android_background = back;
		_progress = cb;

		_tabId = tabId;
		// Must exist before prepareView, which registers its interface.
		_emu = new ChromeEmulation(this, _android_background, _tabId);

		Handler.Callback pr = new Handler.Callback()
		{
			@Override
			public boolean handleMessage(Message msg)
			{
				// Incoming messages carry progress in arg1; the copy puts the tab id in arg1 and
				// moves progress to arg2, the layout TabManager reads.
				Message m = new Message();
				m.what = msg.what;
				m.arg1 = _tabId;

				if (msg.what == TabManager.WHAT_PROGRESS) {
					m.arg2 = msg.arg1;

					_progress.handleMessage(m);

				} else if (msg.what == TabManager.WHAT_NEW_URL_STARTED) {
					String url = (String)msg.obj;

					m.obj = url;
					_progress.handleMessage(m);

				} else if (msg.what == TabManager.WHAT_NEW_URL_DONE) {
					// Scripts are injected on every finished load before the manager is told; arg2
					// of 1 marks the load as a redirect for the history.
					injectContent();

					String url = (String)msg.obj;

					m.obj = url;
					_progress.handleMessage(m);

					_history.add(url, (msg.arg2 == 1));
				}

				return true;
			}
		};

		_client = new TMClient(this, pr);
		_chrome = new TMChrome(pr);

		prepareView();
		
		if (_deferredHistory != null) {
			_history.setUrlHistory(_deferredHistory);
			_deferredHistory = null;
		}

		if (_deferredUrl != null) {
			_view.loadUrl(_deferredUrl);
			_deferredUrl = null;
		}
		
		// A null message signals that this tab is ready.
		_progress.handleMessage(null);
	}

}
