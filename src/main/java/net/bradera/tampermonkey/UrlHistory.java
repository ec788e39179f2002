/*
 * A back and forward list of visited URLs, with the cursor pos on the current entry and -1 when
 * empty.
 */
package net.bradera.tampermonkey;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class UrlHistory
{
	protected static String TAG		= "TM_H";
	protected final boolean VV	= true;

	protected List<String>	_history	= new ArrayList<String>();
	protected Integer	pos		= -1;

	public void add(String url, boolean redirect)
	{
		// data: and javascript: URLs are never recorded.
		if (url.startsWith("data:") || url.startsWith("javascript:")) {
			return;
		}

		// Re-adding the current URL is ignored. A redirect replaces the current entry: [a,b] at
		// pos 1 plus redirect c gives [a,c]. A normal add after going back drops the forward
		// entries: [a,b,c] at pos 0 plus d gives [a,d].
		if (pos < _history.size() && pos >= 0) {
			if (url.equals(_history.get(pos))) {
				return;
			} else if (redirect) {
				Log.v(TAG, "remove from history(" + pos + ") due to redirect");
				_history.remove(pos.intValue());
				pos = pos - 1;
			} else if (pos < _history.size() - 1) {
				List<String> n = _history.subList(0, pos + 1);
				_history = new ArrayList<String>();
				_history.addAll(n);
			}
		}

		pos = pos + 1;
		_history.add(pos, url);
		if (VV) Log.v(TAG, "add to history(" + pos + "/" + _history.size() + "): " + url);
	}

	public String getCurrent()
	{
		String u = null;
		if (pos < _history.size() && pos >= 0) {
			u = _history.get(pos);
		}

		return u;
	}

	public void add(String url)
	{
		this.add(url, false);
	}

	public boolean canGoForward()
	{
		return pos < _history.size() - 1;
	}

	public String goForward()
	{
		String s = null;

		if (canGoForward()) {
			pos = pos + 1;
			if (VV) Log.v(TAG, "pos(" + pos + ") -> return " + _history.get(pos));
			s = _history.get(pos);
		}

		return s;
	}

	public boolean canGoBack()
	{
		return (pos - 1 >= 0);
	}

	public String goBack()
	{
		String s = null;

		if (canGoBack()) {
			pos = pos - 1;
			if (VV) Log.v(TAG, "pos(" + pos + ") -> return " + _history.get(pos));
			s = _history.get(pos);
		}

		return s;
	}

	public void setUrlHistory(List<String> urls)
	{
		// The list is taken as given, with the cursor on its last entry.
		_history = urls;
		pos = _history.size() - 1;
	}

	public List<String> getUrlHistory()
	{
		// Only the entries up to the cursor; a single entry gives an empty list because canGoBack
		// needs pos of at least 1.
		return (canGoBack() ? _history.subList(0, pos + 1) : new ArrayList<String>());
	}
}
