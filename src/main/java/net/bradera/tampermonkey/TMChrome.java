/*
 * A WebChromeClient that forwards page-load percentages to a Handler.Callback as WHAT_PROGRESS
 * messages and logs page console output under TAG_S. It shows JavaScript alerts as modal Ok/Cancel
 * dialogs on the activity captured at construction. The callback is invoked directly on the
 * calling thread, not posted through a Handler.
 */
package net.bradera.tampermonkey;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class TMChrome extends WebChromeClient {
	public static final String	TAG = "TM_CHR";
	public static final String	TAG_S = "TM_S";
	private static final boolean	D = true;
	private static final boolean	V = false;

	/**
	 * The activity is captured once, from BrowserActivity.me, when this client is constructed. If
	 * it is null, alerts show no dialog but are still reported as handled.
	 */
	private BrowserActivity _activity = null;
	boolean _isExtPage = false;
	private Handler.Callback _progress = null;

	public TMChrome(Handler.Callback progress) {
		_activity = BrowserActivity.me;
		_progress = progress;
	}

	public TMChrome(Handler.Callback progress, boolean isExtPage) {
		_activity = BrowserActivity.me;
		_isExtPage = isExtPage;
		_progress = progress;
	}

	private void sendProgress(int p) {
		Message pm = new Message();
		pm.what = TabManager.WHAT_PROGRESS;
		pm.arg1 = p;
		// handleMessage runs synchronously here, so the callback executes on whatever thread
		// delivered the WebView event.
		_progress.handleMessage(pm);
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		sendProgress(newProgress);
	}

	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // For asset URLs, ? is first turned into #, the part before the first # is loaded, and
        // after 400 ms the full string is loaded. For example, "page.html?a=1" loads "page.html",
        // then "page.html#a=1".
        if (failingUrl.startsWith("file:///android_asset/")) {
        	String s = failingUrl.replace('?', '#');
        	view.loadUrl(s.split("#")[0]);
        	try {
				Thread.sleep(400);
			} catch (InterruptedException e) { e.printStackTrace(); }
        	view.loadUrl(s);
        }
	}

	@Override
	public boolean onConsoleMessage(ConsoleMessage cm) {
		// Returning true tells the WebView the message was handled here.
		Log.d(TAG_S, cm.message() + " src:" + cm.sourceId() + ':' + cm.lineNumber());
		return true;
	}

	@Override
	public void onConsoleMessage(String m, int line, String source) {
		Log.d(TAG_S, m + " src:" + source + ':' + line);
	}

	@Override
	public void onReceivedTitle(WebView view, String title) {
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Ok confirms the JsResult and any other button cancels it, so every button press
				// resolves the pending alert.
				switch (which){
				case DialogInterface.BUTTON_POSITIVE:
					// Yes button clicked
					result.confirm();
					break;
	
				default:
					result.cancel();
					break;
				}
			}
		};

		if (_activity != null) {
			// setCancelable(false) blocks dismissing with Back, which leaves Ok or Cancel as the
			// only way to close the dialog and resolve the result.
			new AlertDialog.Builder(_activity)
				.setMessage(message)
				.setPositiveButton("Ok", dialogClickListener)
				.setNegativeButton("Cancel", dialogClickListener)
				.setCancelable(false)
				.show();
		}
		return true;
	}
}
