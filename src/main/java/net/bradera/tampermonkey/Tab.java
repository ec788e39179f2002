/*
 * Wraps one WebView per tab with a UrlHistory and holds the navigation shared by page, background,
 * options, actions and intern tabs. A URL set before the tab is prepared is stored in _deferredUrl
 * instead of loaded; the prepare methods shown set _prepared once their first real page starts.
 * Back and forward move the history cursor first and reload the view only when it yields a URL.
 */
package net.bradera.tampermonkey;

import android.content.Context;
import android.os.Handler;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class Tab {
	static final String REPLACE_KEY = "##REPLACE_KEY##";
	protected static String TAG= "TM_T";

	protected final boolean V = false;
	protected final boolean D = true;
	protected final boolean VV = false;

	/**
	 * Read when each Tab is constructed, so BrowserActivity.me must already be set before any tab
	 * is created, because the constructor builds the WebView from it.
	 */
	protected Context _context = BrowserActivity.me;
	protected WebView _view;
	protected boolean _prepared = false;
	protected ChromeEmulation _emu = null;
	protected Integer _tabId = null;
	protected String _deferredUrl = null;
	protected UrlHistory _history = null;
	protected boolean _visible = true;
	
	public Tab(){
		_view = new WebView(_context);
    	_history = new UrlHistory();
	}
	
	boolean isBackground(){return (this instanceof TabBackground);}
	boolean isOption(){return (this instanceof TabOptions);}
	boolean isAction(){return (this instanceof TabActions);}
	boolean isIntern(){return (this instanceof TabIntern);}
	/**
	 * A page tab is any tab that is none of the four special subclasses.
	 */
	boolean isPage(){return (!isBackground() && !isOption() && !isAction() && !isIntern());}
	
	void setUrl(String u){
		if(_prepared){
			_view.loadUrl(u);
			_history.add(u);
		}else
			_deferredUrl = u;
	}
	boolean canGoForward(){return _history.canGoForward();}
	boolean canGoBack(){return _history.canGoBack();}
	boolean goForward(){
		String u = _history.goForward();
		if(u != null){
			_view.clearView();
			_view.loadUrl(u);
			return true;
		}
		return false;
	}
	boolean goBack(){
		String u = _history.goBack();
		if(u != null){
			_view.clearView();
			_view.loadUrl(u);
			return true;
		}
		return false;
	}
	boolean isPrepared(){return _prepared;}
	boolean isVisible(){return _visible;}
	String getUrl(){return _history.getCurrent();}
	Integer getTabId(){return _tabId;}
	/**
	 * Fetches fresh content once, then leaves the cache mode at LOAD_CACHE_ELSE_NETWORK whatever
	 * mode the tab had before.
	 */
	void reload(){
		_view.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		_view.reload();
		_view.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
	}
	
	
	public void prepare(ChromeEmulation tmce,final int tabId, final Handler.Callback callback){
		// subclass for background , actions, options, pages
	}

}
