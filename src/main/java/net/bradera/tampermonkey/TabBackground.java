/*
 * Hosts the extension background page in a hidden WebView with its own ChromeEmulation bound to
 * the TabManager. prepare configures the view, adds the JavaScript bridge and loads an empty data
 * page. The client then redirects to the bundled background page, loads the script string on the
 * first real page start, and after each finished load calls the caller's callback one second
 * later.
 */
package net.bradera.tampermonkey;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

@SuppressLint("SetJavaScriptEnabled")
public class TabBackground extends Tab {
	protected static String TAG= "TM_BG";

	public static String INTERNAL_PAGE_URL = "file:///android_asset/background.html";


	private TabManager _tabman;

	/**
	 * Shared by every background tab; the delayed callback runs on this executor's thread, not on
	 * the thread that reported the page load.
	 */
	private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();


	public TabBackground(TabManager tabman){
		super();
		_visible = false;
		_tabman = tabman;
		_view.setVisibility(View.GONE);
		_tabId = ChromeEmulation.BACKGROUND_ID;
	}	

	/**
	 * Loads at once, without waiting for preparation and without recording the URL in the history.
	 */
	@Override
	void setUrl(String u){
		_view.loadUrl(u);
	}
	
	@Override
	public void prepare(ChromeEmulation tmce,int instance, final Handler.Callback callback ){
		Log.d(TAG,"prepare Background");

		WebSettings s = _view.getSettings();
		s.setJavaScriptEnabled(true);
		s.setSupportZoom(false);
		s.setCacheMode(WebSettings.LOAD_NO_CACHE);
		s.setDomStorageEnabled(true);
		s.setAllowFileAccess(true);
		s.setJavaScriptCanOpenWindowsAutomatically(true);

		_emu = new ChromeEmulation(_tabman,this);
		try{
			final String INJECTED= "_android_background = true;\n";
			final String NO_INCLUDE= "";
			final String js = Utils.getJSString( INJECTED , NO_INCLUDE );
			_view.setWebViewClient(new WebViewClient(){

				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon){
					// The empty page from loadData below serves only to trigger the load of the
					// bundled background page.
					if(url.equals("data:text/html,")){
						view.loadUrl(INTERNAL_PAGE_URL);
					}else{
						Log.d(TAG,"Started to load URL: " + url);
						if(!_prepared){
							view.loadUrl(js);
							_prepared=true;
						}
					}
				}
				@Override
				public void onPageFinished( WebView view,String url){
					if(url.equals("data:text/html,")){
					}else{
						Log.d(TAG,"Finished to load URL: " + url);
						// notify the callback after a delay of one second
						worker.schedule(new Runnable() {
						  @Override
						  public void run() {callback.handleMessage(null);}
						}, 1000, TimeUnit.MILLISECONDS);
					}
				}
				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					Log.e(TAG,errorCode + " "+description+failingUrl);
				}
			});
			
			_view.addJavascriptInterface( _emu.getInterface() ,"tmCEinvoke");
			// Starts the chain in onPageStarted; the interface is added before this load so the
			// pages it leads to can reach tmCEinvoke.
			_view.loadData("", "text/html", null);
		}catch(Exception e){
			Log.e(TAG,"Error: preparing background page!");
			e.printStackTrace();
		}

	}
	
	public ChromeEmulation getBackground(){ return _emu;	}

}
