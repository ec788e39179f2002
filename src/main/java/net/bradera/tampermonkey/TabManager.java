/*
 * Coordinates the browser's tabs inside one ViewFlipper. It keeps an ordered list of tab records
 * and tracks one selected page, with an optional extension page shown on top of it, and it drives
 * the URL field, progress bar and badge for whichever tab is on top. Tabs report back through one
 * shared Handler.Callback carrying WHAT_* messages whose arg1 is the sender's tab id. Only the
 * selected tab's progress and URL messages reach the widgets. Nothing is prepared until the
 * background tab's callback gets a null message, after which initialInit prepares queued tabs and
 * sets the ready flag; view changes are posted to the handler rather than applied in place.
 */
package net.bradera.tampermonkey;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.List;

public class TabManager
{
	/**
	 * Message codes read by the callback from getProgressCallback; arg1 carries the tab id, arg2
	 * the progress value and obj a URL, image name or badge text.
	 */
	static final int WHAT_PROGRESS		= 0;
	static final int WHAT_NEW_URL_STARTED	= 1;
	static final int WHAT_NEW_URL_DONE	= 2;
	static final int WHAT_SET_BADGE		= 3;
	static final int WHAT_SET_BADGE_TEXT	= 4;

	private static final boolean D = true;
	private static final boolean V = false;
	private static final boolean VV = true;
	public static final String TAG = "TM_M";
	public static final boolean G_V = false;

	@SuppressLint("UseSparseArrays")
	private List<TabInfo>		_tabs		= new ArrayList<TabInfo>();
	private static ProgressDialog	_dialog			= null;

	/**
	 * Next tab id handed out by initTab; it starts at 100 and advances by two per prepared tab.
	 */
	private int	_tabCnt		= 100;
	/**
	 * Set by onPause so the following onResume skips all setup.
	 */
	private boolean	_paused		= false;
	/**
	 * Becomes true at the end of initialInit; before that addTab only queues tabs without
	 * preparing or showing them.
	 */
	private boolean	_ready		= false;

	/**
	 * The page underneath; when _selectedExtPage is not null it is shown on top and counts as the
	 * selected tab.
	 */
	private TabPage		_selectedPage		= null;
	private TabExtPage	_selectedExtPage	= null;

	private Handler.Callback _progressCb		= null;
	private TabBackground	_background		= null;

	private ViewFlipper _tabhost		= null;
	private EditText    _search		= null;
	private ProgressBar _progress		= null;
	private ImageView   _badge		= null;
	private EditText    _badgeText		= null;
	private Handler     _handler		= null;

	private class TabInfo
	{
		private Tab		_tab	= null;
		/**
		 * Id of the tab that was selected when this one was added, or 0 when there was none.
		 */
		private Integer	_prev	= null;
		private String	_badge	= null;
		private String	_badgeText	= null;

		public TabInfo(Tab t, Integer prev)
		{
			_tab = t;
			_prev = prev;
		}

		public void setBadge(String img) { _badge = img; }
		public void setBadgeText(String text) { _badgeText = text; }
		public String getBadge() { return _badge; }
		public String getBadgeText() { return _badgeText; }
		public Tab getTab() { return _tab; }
		public Integer getPrev() { return _prev; }
	}

	public TabManager(ViewFlipper t, EditText s, ProgressBar p, ImageView b, EditText bt)
	{
		_tabhost	= t;
		_search		= s;
		_progress	= p;
		_badge		= b;
		_badgeText	= bt;
		_handler	= new Handler();

		// The loading dialog stays up until the background tab's callback gets its null ready
		// message in setBackground.
		_dialog	= ProgressDialog.show(BrowserActivity.me, "", "Loading....", true);
		_progressCb	= getProgressCallback();

		TabPage tp = new TabPage();
		// The first page is only queued here; initialInit prepares and shows it once the
		// background is ready.
		addTab(tp, 0, true, 0);
		_selectedPage = tp;
	}

	public boolean isReady() { return _ready; }

	/**
	 * Drops the tab's record, picks the next tab to show and posts removal of its view. Returns
	 * false only when the removed tab was the selected page with no previous tab and the list is
	 * now empty; every other path returns true.
	 */
	public boolean removeTab(final Tab tab)
	{
		final Integer idx = getTabInfoIdxById(tab.getTabId());

		if (idx == null) {
			Log.w(TAG, "tab not found!");
			setAnySelectedPage();
		} else {
			final TabInfo ti = _tabs.get(idx);
			// Looked up before the removal so the previous tab's record can still be found.
			Integer pidx = getTabInfoIdxById(ti.getPrev());
			_tabs.remove(idx.intValue());

			if (tab.getTabId() == _selectedPage.getTabId()) {
				/*
				 * deleting page..but skip focusing until last tab is gone
				 */

				if (pidx == null) {
					// With no previous tab, fall back to the last remaining page, unless nothing
					// is left.
					if (_tabs.size() == 0) {
						return false;
					} else {
						setAnySelectedPage();
						bringTabToForeground(_selectedPage);
					}
				} else {
					// The previous tab was an extension page, so a page is reselected underneath
					// and the extension page shown on top.
					Tab ot = _tabs.get(pidx).getTab();
					if (ot instanceof TabExtPage) {
						setAnySelectedPage();
						_selectedExtPage = (TabExtPage)ot;
						bringTabToForeground(_selectedExtPage);
					} else {
						_selectedPage = (TabPage)ot;
						bringTabToForeground(_selectedPage);
					}
				
				}

			} else if (_selectedExtPage != null && tab.getTabId() == _selectedExtPage.getTabId()) {
				/*
				 * deleting extPage from top
				 */
				if (pidx == null) {
					// Without a previous tab the extension layer is closed and the page underneath
					// shown again.
					_selectedExtPage = null;
					bringTabToForeground(_selectedPage);
				} else {
					Tab ot = _tabs.get(pidx).getTab();
					// An extension page opened from another extension page returns to it;
					// otherwise the page underneath comes back.
					if (TabExtPage.class.isInstance(ot)) {
						_selectedExtPage = (TabExtPage)ot;
						bringTabToForeground(_selectedExtPage);
					} else {
						_selectedExtPage = null;
						bringTabToForeground(_selectedPage);
					}
				}
			}

			_handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					_tabhost.removeView(tab._view);
				}
			});
		}

		_adjustFocus();

		return true;
	}

	/**
	 * A null tab means the selected page. The switch is posted, so _bringTabToForeground's field
	 * updates happen only when it runs.
	 */
	public void bringTabToForeground(final Tab _tab)
	{
		final Tab tab = (_tab == null ? _selectedPage : _tab);
					
		_handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				_bringTabToForeground(tab);
			}
		});
	}
	
	/**
	 * Pauses the view's timers; with all set it also stops loading and frees memory. Null is
	 * ignored and failures are only logged.
	 */
	private void _finishWebView(Tab t, boolean all)
	{
		try {
			if (t != null) {
				t._view.pauseTimers();

				if (all) {
					t._view.stopLoading();
					t._view.freeMemory();
				}
			}
		} catch (Exception e) {
			Log.w(TAG, "finishing tab failed: " + e.getMessage());
		}
	}

	/**
	 * Showing an extension page pauses the page underneath but keeps it, and fully stops any other
	 * extension page that was on top. Showing a page fully stops the old page and the extension
	 * page and clears the extension layer. The URL field, actions tab and badge then follow the
	 * new tab.
	 */
	private void _bringTabToForeground(Tab tab)
	{
		Integer tii = getTabInfoIdxById(tab.getTabId());
		TabInfo ti = (tii != null ? _tabs.get(tii) : null);

		_tabhost.setDisplayedChild(_tabhost.indexOfChild(tab._view));

		if (TabExtPage.class.isInstance(tab)) {
			_finishWebView(_selectedPage, false);

			if (_selectedExtPage != null && _selectedExtPage.getTabId() != tab.getTabId()) {
				_finishWebView(_selectedExtPage, true);
			}

			_selectedExtPage = (TabExtPage)tab;
			_selectedExtPage._view.resumeTimers();

		} else if (TabPage.class.isInstance(tab)) {
			if (_selectedPage != null && _selectedPage.getTabId() != tab.getTabId()) {
				_finishWebView(_selectedPage, true);
			}
			_finishWebView(_selectedExtPage, true);

			_selectedPage = (TabPage)tab;
			_selectedPage._view.resumeTimers();
			_selectedExtPage = null;
		} else {
			Log.e(TAG, "Unknow kind of tab selected!");
		}

		// An unprepared tab has no URL yet, so the field keeps its text.
		if (tab.isPrepared()) {
			_search.setText(tab.getUrl());
		}
		// Any other tab coming forward closes the actions tab.
		if (!TabActions.class.isInstance(tab)) {
			hideActions();
		}
		_adjustFocus();

		// Tabs without a record show the grey icon and empty text.
		if (ti != null) {
			setCurrentBadge(ti.getBadge());
			setCurrentBadgeText(ti.getBadgeText());
		} else {
			setCurrentBadge(null);
			setCurrentBadgeText(null);
		}

		if (VV) Log.v(TAG, "bringTabToForeground -> " + tab.getUrl());
	}

	/**
	 * Opens a user tab on top and records the current selection as its previous tab, so closing it
	 * returns there; background tabs are refused.
	 */
	public void addTab(Tab tab)
	{
		if (tab instanceof TabBackground) {
			Log.e(TAG, "bg tabs can not be added!");
			return;
		}

		Tab t = getSelectedTab();
		addTab(tab, null, true, (t == null) ? 0 : t.getTabId());
	}

	/**
	 * Appends the record and posts adding the view; once ready, the tab is prepared right away and
	 * shown if focus is set.
	 */
	public void addTab(final Tab tab, Integer pos, boolean focus, int prev)
	{
		final TabInfo ti = new TabInfo(tab, prev);

		if (VV) Log.v(TAG, "add view -> " + tab.getUrl());
		_tabs.add(ti);
		_handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				_tabhost.addView(tab._view);
			}
		});

		if (isReady()) {
			initTab(tab);

			if (focus) {
				bringTabToForeground(tab);
			}
		}
	}

	public Tab getSelectedPage()
	{
		return _selectedPage;
	}

	public Tab getSelectedTab()
	{
		return (_selectedExtPage != null ? _selectedExtPage : _selectedPage);
	}

	public Tab getBackgroundTab()
	{
		return _background;
	}

	/**
	 * First tab of the given class in list order, or null.
	 */
	public Tab getTab(Class<? extends Tab> c)
	{
		Tab ret = null;

		for (TabInfo i : _tabs) {
			Tab t = i.getTab();

			if (c.isInstance(t)) {
				ret = t;

				break;
			}
		}

		return ret;
	}
	
	public Tab getTabById(int tabId)
	{
		for (int i = 0; i < _tabs.size(); i++) {
			TabInfo t = _tabs.get(i);
			if (t.getTab().getTabId() == tabId) {
				return t.getTab();
			}
		}
		
		return null;
	}

	public List<Tab> getTabs(Class<? extends Tab> c)
	{
		List<Tab> ret = new ArrayList<Tab>();

		for (TabInfo i : _tabs) {
			Tab t = i.getTab();

			if (c.isInstance(t)) {
				ret.add(t);
			}
		}

		return ret;
	}

	/**
	 * Lets the selected tab step back in its own history; when it cannot, the tab is closed
	 * instead, so false means the last page was closed.
	 */
	public boolean goBack()
	{
		if (VV) Log.v(TAG, "goBack()");

		boolean ret = true;
		Tab t = getSelectedTab();

		if (!t.goBack()) {
			ret = removeTab(t);
		}

		return ret;
	}

	public void onDestroy()
	{
	}

	public void onPause()
	{
		Log.d(TAG, "onPause()");
		_paused = true;
	}

	/**
	 * A resume after a pause does nothing. The first resume creates the background tab, whose
	 * ready message later runs initialInit. Any other resume runs initialInit directly.
	 */
	public void onResume()
	{
		boolean initView = true;

		if (_paused) {
			Log.d(TAG, "onResume() after pause");
			_paused = false;
			initView = false;
		} else {

			Log.d(TAG, "onResume()");

			if (_background == null) {
				TabBackground bg = new TabBackground(this);
				setBackground(bg);
				initView = false;
			}
		}

		if (initView) {
			initialInit();
		}
	}

	/**
	 * Stores the image on the tab's record and shows it when that tab is selected. A null tabId
	 * touches no record but always updates the visible badge, which initBadge uses to reset it.
	 */
	public void setBadge(final String image, final Integer tabId)
	{
		Integer idx = getTabInfoIdxById(tabId);

		if (idx != null) {
			_tabs.get(idx).setBadge(image);
		}

		if (tabId == null || sameId(getSelectedTab().getTabId(), tabId)) {
			setCurrentBadge(image);
		}
	}

	public void setBadgeText(final String text, final Integer tabId)
	{
		// Null text is stored as empty, so a cleared badge also drops its red background.
		final String p = (text == null ? "" : text);

		Integer idx = getTabInfoIdxById(tabId);

		if (idx != null) {
			_tabs.get(idx).setBadgeText(p);
		}

		if (sameId(getSelectedTab().getTabId(), tabId)) {
			setCurrentBadgeText(p);
		}
	}

	/**
	 * A value equal to the maximum is shown as 0, so a finished load leaves the bar empty; with
	 * max 100, a progress of 100 displays 0.
	 */
	public void setMyProgress(int p)
	{
		if (p == _progress.getMax()) {
			p = 0;
		}

		if (_progress.getProgress() != p) {

			ShapeDrawable pgDrawable = new ShapeDrawable(new RoundRectShape(new float[] { 5, 5, 5, 5, 5, 5, 5, 5 }, null, null));
			pgDrawable.getPaint().setColor(Color.parseColor("#5db509"));

			ClipDrawable progress = new ClipDrawable(pgDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);

			_progress.setProgressDrawable(progress);
			_progress.setBackgroundDrawable(BrowserActivity.me.getResources().getDrawable(android.R.drawable.progress_horizontal));

			_progress.setProgress(p);
		}
	}

	public void setUrl(String url)
	{
		_search.setText(url);
	}

	public Handler.Callback getMessageHandler()
	{
		return _progressCb;
	}

	/**
	 * Takes the last page in list order; only if there is none and nothing was selected is a new
	 * page created and added.
	 */
	private void setAnySelectedPage()
	{
		List<Tab> tabs = getTabs(TabPage.class);

		if (tabs.size() > 0) {
			_selectedPage = (TabPage)tabs.get(tabs.size() - 1);
		}

		if (_selectedPage == null) {
			_selectedPage = new TabPage();
			addTab(_selectedPage, 0, true, 0);
			Log.e(TAG, "No page found! Should never happen!");
		}
	}

	// compares tab ids by value, boxed ids above 127 are distinct objects
	private static boolean sameId(Integer a, Integer b)
	{
		return (a == null ? b == null : a.equals(b));
	}

	/**
	 * Returns the list position, not the id, of the first matching record, or null when none
	 * matches.
	 */
	private Integer getTabInfoIdxById(Integer tabId)
	{
		for (int i = 0; i < _tabs.size(); i++) {
			TabInfo t = _tabs.get(i);
			if (sameId(t.getTab().getTabId(), tabId)) {
				return i;
			}
		}

		return null;
	}

	private Handler.Callback getProgressCallback()
	{
		// Ignores a null message and always reports it handled. Progress and URL messages act only
		// when arg1 is the selected tab's id; badge messages are stored for any tab.
		return new Handler.Callback()
		{

			@Override
			public boolean handleMessage(Message msg)
			{
				if (msg != null) {
					// if not current view -> skip other messages!

					Tab s = getSelectedTab();

					if (msg.what == WHAT_PROGRESS) {
						if (s.getTabId() == msg.arg1) {
							setMyProgress(msg.arg2);
						}
					} else if (msg.what == WHAT_NEW_URL_STARTED) {
						if (s.getTabId() == msg.arg1 && msg.obj != null) {
							_search.setText((String)msg.obj);
							// A new page load clears that tab's badge to the grey icon.
							setBadge(null, s.getTabId());
							_adjustFocus();
						}
					} else if (msg.what == WHAT_NEW_URL_DONE) {
						if (s.getTabId() == msg.arg1) {
							_search.setText((String)msg.obj);
							_adjustFocus();

							// A finished load closes the actions tab unless the message came from
							// it.
							if (msg.arg1 != ChromeEmulation.ACTIONS_ID) {
								hideActions();
							}
						}
					} else if (msg.what == WHAT_SET_BADGE) {
						setBadge((String)msg.obj, msg.arg1);
					} else if (msg.what == WHAT_SET_BADGE_TEXT) {
						setBadgeText((String)msg.obj, msg.arg1);
					}
				}

				return true;
			}
		};
	}

	private void hideActions()
	{
		Tab ta = getTab(TabActions.class);
		if (ta != null) {
			Log.v(TAG, "close action cause of selected tab or URL change");
			removeTab(ta);
		}
	}

	private void _adjustFocus()
	{
		_tabhost.requestFocus();
		_search.setSelection(0, 0);
	}

	private void initProgress()
	{
		_progress.setMax(100);
	}

	private void initBadge()
	{
		_badge.setClickable(true);
		
		// One listener serves both icon and text: the first click opens the actions tab, later
		// clicks bring it forward and reload it.
		View.OnClickListener cl = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Tab ta = getTab(TabActions.class);
				if (ta == null) {
					ta = new TabActions();
					addTab(ta);
				} else {
					bringTabToForeground(ta);
					ta.reload();
				}
			}
		};
		
		_badgeText.setOnClickListener(cl);
		_badge.setOnClickListener(cl);
		
		setBadge(null, null);
	}

	private void initSearch()
	{
		_search.setSelectAllOnFocus(true);
		_search.setImeOptions(EditorInfo.IME_ACTION_DONE);
		_search.setInputType(InputType.TYPE_TEXT_VARIATION_URI);

		_search.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				boolean handled = false;

				// A null event counts as a key press; a hardware event counts only when Enter goes
				// down.
				boolean key = ((event == null) || ((event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)));

				if (key || (event == null && 
						(actionId == EditorInfo.IME_NULL) || (actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_GO))) {

					Utils.sendIntent(_search.getText().toString(), false);
					handled = true;
				}

				return handled;
			}
		});
	}

	/**
	 * Sets up the widgets, prepares tabs queued before readiness, and chooses and shows a page.
	 * Only then is the ready flag set, so later addTab calls prepare tabs at once.
	 */
	private void initialInit()
	{
		initSearch();
		initProgress();
		initBadge();

		for (TabInfo i : _tabs) {
			Tab t = i.getTab();

			if (!t.isPrepared()) {
				initTab(t);
			}
		}

		setAnySelectedPage();
		bringTabToForeground(_selectedPage);
		_ready = true;
	}

	/**
	 * Each tab gets the background's ChromeEmulation and the counter value as its id; the first
	 * tab gets 100 and the next 102.
	 */
	private void initTab(final Tab tab)
	{
		tab.prepare(_background.getBackground(), _tabCnt++, _progressCb);
		_tabCnt++;
	}

	/**
	 * The background is prepared with id 0 and no emulation. Its callback takes a null message as
	 * ready, dismisses the dialog once and posts initialInit.
	 */
	private void setBackground(TabBackground t)
	{
		_background = t;

		_background.prepare(null, 0, new Handler.Callback()
		{
			@Override
			public boolean handleMessage(Message msg)
			{
				if (msg == null) {
					if (_dialog != null) {
						_dialog.dismiss();
						_dialog = null;

						_handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								initialInit();
							}
						});
					} else {
						Log.w(TAG, "dialog already hidden!");
					}
				}

				return true;
			}
		});
	}

	private void setCurrentBadge(String image)
	{
		// A null image shows the grey icon; other names are read from the images asset folder.
		Bitmap bitmapImg = Utils.getImageBitmap("images/" + (image == null ? "icon_grey.png" : image));
		_badge.setImageBitmap(bitmapImg);
	}

	private void setCurrentBadgeText(String text)
	{
		// Empty or null text clears the label and its background; any other text shows on red.
		if (text == null || text.length() == 0) {
			_badgeText.setText("");
			_badgeText.setBackgroundColor(Color.TRANSPARENT);
		} else {
			_badgeText.setText(text);
			_badgeText.setBackgroundColor(Color.RED);
		}
		_badgeText.requestLayout();
	}
}
