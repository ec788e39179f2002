/*
 * A WebViewClient for one TabPage. It reports load start, progress and finish to a
 * Handler.Callback and tells the tab's background emulator about the main-frame request and tab
 * status changes. It hands error pages and video links to intents. onPageStarted records _url and
 * clears _started, so the first resource loaded afterwards is treated as the main-frame request.
 * Finish notifications to the emulator go out 50 ms later on a shared background thread.
 */
package net.bradera.tampermonkey;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class TMClient extends WebViewClient {
	public static final String	TAG = "TM_CLT";
	private static final boolean	D = true;
	private static final boolean	V = false;
	private static final String	WEB_ERROR = "file:///android_asset/webkit/android-weberror.png";
	/**
	 * This single thread is shared by all instances, so delayed finish notifications from every
	 * tab run one at a time in the order they were scheduled.
	 */
	private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();

	TabPage _tab;
	TabManager _tabman;

	private static final String STATUS_LOADING = "{ status: \"loading\" }";
	private static final String STATUS_COMPLETE = "{ status: \"complete\" }";
	// urls of video files
	private static final String VIDEO_PATTERN = "([^\\s]+(\\.(?i)(flv|mpg|mkv|mp4|avi|mpeg|ogv|mov|mpe|m4v|rm|swf|wmv|3gp|asf))$)";

	/**
	 * This is reset in onPageStarted and set by the first onLoadResource, so only that first
	 * resource per page is examined.
	 */
	private boolean _started = false;
	private boolean _finished = false;

	Handler.Callback _progress;
	private String _url = "";


	public TMClient(TabPage tab, Handler.Callback progress) {
		_tab = tab;
		_progress = progress;
	}

	private void sendProgress(int p) {
		Message pm = new Message();
		pm.what = TabManager.WHAT_PROGRESS;
		pm.arg1 = p;
		_progress.handleMessage(pm);
	}

	private void sendProgress(String url) {
		Message pm = new Message();
		pm.what = TabManager.WHAT_NEW_URL_STARTED;
		pm.obj = url;
		_progress.handleMessage(pm);
	}

	private void sendProgress(String url, boolean redirect) {
		Message pm = new Message();
		pm.what = TabManager.WHAT_NEW_URL_DONE;
		pm.arg2 = ( redirect ? 1 : 0 );
		pm.obj = url;
		_progress.handleMessage(pm);
	}



    @Override
    public void onLoadResource(WebView view, String url) {

    	if (!_started) {
    		// A first resource equal to the WebView's error image means the page itself failed, so
    		// the page URL recorded in onPageStarted is sent out instead.
    		if (url.equals(WEB_ERROR)) {
    			// main content could not be fetched -> hand the page's url to an intent
        		Utils.sendIntent(_url);
    		} else {
    			// send events
				JSONObject o = new JSONObject();
				_tab.getBackground().getInterface().getEmu().callWebRequestOnBeforeRequest(_tab.getTabId(), "main_frame", url, o);
				_finished = false;
    		}
    	}

    	_started = true;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // host lookup of the current page failed -> hand the url to an intent
        if (errorCode == WebViewClient.ERROR_HOST_LOOKUP
        		&& failingUrl.equals(_url) ) {
        	Utils.sendIntent(failingUrl);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
    	_url = url;
    	// The order is: progress reset to 0, the new URL, then the "loading" status sent to the
    	// emulator.
    	sendProgress(0);
    	sendProgress(url);
    	_started = false;
    	_tab.getBackground().getInterface().getEmu().callOnUpdateListener(_tab.getTabId(), STATUS_LOADING, url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
		_finished = true;
    	// arg2 is 1 when the finished URL differs from the view's original URL, which the receiver
    	// treats as a redirect.
    	sendProgress(url, !url.equals(view.getOriginalUrl()));
    	sendProgress(100);

    	Runnable task = new Runnable() {
    		public void run() {
				// delayed notification about the finished page
				JSONObject o = new JSONObject();
				_tab.getBackground().getInterface().getEmu().callWebRequestOnBeforeSendHeaders(_tab.getTabId(), "main_frame", url, o);
		    	_tab.getBackground().getInterface().getEmu().callOnUpdateListener(_tab.getTabId(), STATUS_COMPLETE, url);
    		}
    	};
    	// The runnable runs on the worker thread, not the UI thread, about 50 ms after the page
    	// finished.
    	worker.schedule(task, 50, TimeUnit.MILLISECONDS);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
		boolean ret = false;

		// video codec -> send intent
        if (url.matches( VIDEO_PATTERN )) {
    		Utils.sendViewIntent(url);
        	ret = true;
        }

        return ret;
    }

}
