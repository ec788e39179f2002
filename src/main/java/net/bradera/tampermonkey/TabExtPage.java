/*
 * Base for extension-style tabs whose WebView talks to the background page's ChromeEmulation
 * through the tmCEinvoke bridge. prepare installs a chrome client whose wrapper forwards only
 * progress messages, and a view client that sends outside URLs to intents, then loads an empty
 * data page. That page starts the deferred URL; the first real page start loads the script, and
 * every later non-script start is reported as WHAT_NEW_URL_DONE and added to the history.
 */
package net.bradera.tampermonkey;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

@SuppressLint("SetJavaScriptEnabled")
public class TabExtPage extends Tab{
	protected ChromeEmulation _android_background = null;
	private Handler.Callback _progress = null;
	protected String _origin = null;
	
	public TabExtPage(){
		super();
	}

	@Override
	public void prepare(ChromeEmulation tmce,final int instance, final Handler.Callback callback ){

		try{

			_progress = callback;
			_android_background = tmce;
			_emu = new ChromeEmulation(this,_android_background,_tabId);

			WebSettings s = _view.getSettings();
			s.setJavaScriptEnabled(true);
			s.setCacheMode(WebSettings.LOAD_DEFAULT);
			s.setDomStorageEnabled(true);
			s.setAllowFileAccess(true);

			final String INJECTED= "_android_background = false;\n";
			final String NO_INCLUDE= "";
			final String js = Utils.getJSString( INJECTED , NO_INCLUDE );

			// Only progress messages reach the caller's callback. All others are dropped.
			final Handler.Callback progress = new Handler.Callback(){
				@Override
				public boolean handleMessage(Message msg) {
					
					Message m = new Message();
					m.what = msg.what;
					// Rewritten so arg1 carries the tab id and arg2 the progress value that the
					// chrome client put in arg1.
					m.arg1 = _tabId;
					if(m.what == TabManager.WHAT_PROGRESS){
						m.arg2 = msg.arg1;
						_progress.handleMessage(m);
					}
					
					return true;
				}
			};

			_view.setWebChromeClient(new TMChrome(progress,true));

			_view.setWebViewClient(new WebViewClient(){
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					boolean load = true;
					if(url.startsWith("data:") || url.startsWith("javascript:")){
						// loaded by the WebView itself
					}else if(url.startsWith("file:")){
						if(_origin != null && !url.startsWith(_origin)){
							Utils.sendIntent(url, true);
							load = false;
						}
					}else{
						Utils.sendIntent(url, true);
						load = false;
					}
					// True tells the WebView not to load; a null _origin lets every file URL
					// through, while http and other schemes always go to an intent.
					return !load;
				}

				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon){
					if(url.equals("data:text/html,")){
						if(_deferredUrl != null){
							_view.loadUrl(_deferredUrl);
							// The caller's callback is handed a null message here, so it must
							// accept null.
							_progress.handleMessage(null);
							_deferredUrl = null;
						}
					}else{
						if(!_prepared){
							Log.d(TAG,"Started to load URL: " + url);
							// Drops the blank data page from the WebView's back history before the
							// script is loaded.
							view.clearHistory();
							view.loadUrl(js);
							_prepared=true;
						}else if(url.startsWith("javascript:")){
							return;
						}

						Message m = new Message();
						m.what = TabManager.WHAT_NEW_URL_DONE;
						m.arg1 = _tabId;
						m.obj = url;
						_progress.handleMessage(m);
						_history.add(url);
					}
				}
				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					Log.d(TAG,errorCode + " "+description+failingUrl);
					if(failingUrl.startsWith("file:///android_asset/") ){
						if(failingUrl.startsWith("file:///android_asset/undefined")){
							Log.e(TAG,"error @ -> " + failingUrl);
						}else{
							// load the page without query/fragment first, then retry the full URL
							failingUrl = failingUrl.replace('?', '#');
							String[]su = failingUrl.split("#");
							view.loadUrl(su[0]);
							try {Thread.sleep(400);	} catch (InterruptedException e) {e.printStackTrace();	}
							view.clearHistory();
							view.loadUrl(failingUrl);
							
						}
					}
				}
			});
			_view.addJavascriptInterface( _emu.getInterface() ,"tmCEinvoke");
			_view.loadData("", "text/html", null);

		}catch(Exception e){
			Log.e(TAG,"Error: preparing intern page!");
			e.printStackTrace();
			// Even on failure the callback receives a null message.
			callback.handleMessage(null);
		}
	}

}
