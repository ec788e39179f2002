/*
 * Bridges JavaScript running in browser tabs to native Android services by emulating part of a
 * browser-extension API. Each page gets its own instance. One background instance owns the tab
 * manager and the shared local storage, and page instances hold a reference to it and resolve tabs
 * through it. Calls arrive as a method name plus JSON through JsInterface.invoke and are gated by
 * the per-instance key in check. Replies go back as JavaScript snippets that the handler loads
 * into the target tab as javascript: URLs, HTTP requests run on an AsyncTask, and delayed
 * back-navigation runs on a single-thread scheduler.
 */
package net.bradera.tampermonkey;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The anonymous Handler below is an inner class holding a reference to this instance, and this
 * annotation silences the lint warning about that.
 */
@SuppressLint("HandlerLeak")
public final class ChromeEmulation
{
  private static final boolean   D=true;
  private static final boolean   V=false&&D;
  private static final boolean   EV=false&&V;
  private static final boolean   SV=false&&V;
  public static final String     TAG="TM_E";
  public static final String     TAG_S="TM_S";
  public static final int        BACKGROUND_ID=-1;
  public static final int        ACTIONS_ID=1;
  public static final int        OPTIONS_ID=2;
  public static final int        INTERN_PAGE_ID=3;
  
  
  /**
   * Builds a page instance that is tied to the given background instance. _tabman stays null here,
   * so tab lookups made from JsInterface on a page instance go through _background. The manifest
   * and the i18n helper are static and are created only by the first instance that finds them
   * null.
   */
  public ChromeEmulation(Tab tab, ChromeEmulation background, int tabid) {
    _tabId=tabid;
    _tab=tab;
    _background=background;
    _isBackground=false;
    // A fresh random long per instance. Callers that are not internal pages must pass it back as a
    // decimal string for check to accept them.
    _key=new SecureRandom().nextLong();
    _interface=new EmulationInterface();
    if (_manifest==null)
      try {
        _manifest=new JSONObject(Utils.getAssetFileString("manifest.json"));  
      } catch (Exception e) {
        Log.e(getTag(),e.getMessage());
        _manifest=new JSONObject();
      }
    if (_i18n==null) _i18n=new I18nHelper("en");
  }
  
  /**
   * Builds the background instance, which always has id BACKGROUND_ID (-1) and is the only kind
   * that gets a TabManager. Because _isBackground was just set to true, the storage condition
   * reduces to _storage==null, so the first background instance creates the shared storage.
   */
  public ChromeEmulation(TabManager man, Tab tab) {
    _background=null;
    _tab=tab;
    _tabman=man;
    _tabId=BACKGROUND_ID;
    _isBackground=true;
    _key=new SecureRandom().nextLong();
    _interface=new EmulationInterface();
    if (_isBackground && _storage==null) _storage=new LocalStorage(null);
    if (_i18n==null) _i18n=new I18nHelper("en");
  }

  /**
   * Picks a suffix from the tab id. For example, TAG with OPTIONS_ID gives "TM_E_OP", and any
   * ordinary page id gives the plain tag with no suffix.
   */
  private String getTag(String t) {
    String s="";
    if (_tabId==BACKGROUND_ID) s="_BG"; else 
      if (_tabId==OPTIONS_ID) s="_OP"; else
      if (_tabId==ACTIONS_ID)  s="_AC"; else
      if (_tabId==INTERN_PAGE_ID)  s="_IN";
    return t+s;
  }
  
  private String getTag() {
    return getTag(TAG);
  }

  private String getTagS() {
    return getTag(TAG_S);
  }
  
  /**
   * Frame 0 of a fresh Throwable is this method itself, so frame 1 is the method that called it,
   * rendered as class, method and source position.
   */
  public String getCurrentMethodName(){
      return new Throwable()
         .getStackTrace()[1]
         .toString();
  }

  
  /**
   * _storage is static, so closing it from any instance closes the storage used by every instance.
   */
  public void dispose() {
    _storage.close();
  }
  
  static public boolean isV() {
    return V;
  }
  
  public ChromeEmulation getBackground() {
    return _isBackground?this:_background;
  }
  
  public EmulationInterface getInterface() {
    return _interface;
  }
  
  /**
   * The background instance asks the tab manager for its tab instead of using the stored _tab.
   */
  public Tab getTab() {
    return _isBackground?_tabman.getBackgroundTab():_tab;
  }
  
  public long getKey() {
    return _key;
  }
  
  /**
   * Collects the emulation objects of all TabExtPage tabs. It reads _tabman, which only the
   * background constructor sets.
   */
  public List<ChromeEmulation> getExtPages() {
    List<Tab> l=_tabman.getTabs(TabExtPage.class);
    List<ChromeEmulation> e=new ArrayList<ChromeEmulation>();
    for (Tab t:l) {
      e.add(t._emu);
    }
    return e;
  }


  /**
   * Same as getExtPages, but for TabPage tabs. sendExtensionPortMessage uses it to find or
   * broadcast to ordinary pages.
   */
  public List<ChromeEmulation> getTabs() {
    List<Tab> l=_tabman.getTabs(TabPage.class);
    List<ChromeEmulation> e=new ArrayList<ChromeEmulation>();
    for (Tab t:l) {
      e.add(t._emu);
    }
    return e;
  }
  
  /**
   * The cast throws ClassCastException if the selected page is not a TabPage.
   */
  public TabPage getSelectedTabPage() {
    return (TabPage)_tabman.getSelectedPage();
  }

    
  public Tab getTabById(int id) {
    // Id -1 resolves to the background tab through getBackground. Any other id is looked up in the
    // tab manager.
    return id==BACKGROUND_ID?getBackground().getTab():_tabman.getTabById(id);
  }

  public void removeTab(Tab tab) {
    // "Closing" first tries to navigate back. The tab is removed only when goBack reports false.
    if (!tab.goBack())
     _tabman.removeTab(tab);
  }
  
  // Internal pages are trusted; any other tab has to present this instance's key.
  public boolean check(String key) {
    if (_tabId==BACKGROUND_ID || _tabId==OPTIONS_ID || _tabId==INTERN_PAGE_ID || _tabId==ACTIONS_ID) return true;
    try {
      // A null key fails. A non-numeric key throws NumberFormatException, which the catch below
      // turns into false. For example, "42" passes only when _key is 42.
      if (key==null || _key!=Long.parseLong(key)) {
        Log.e(getTag(),"Key from caller doesn't match, so we might have a malicious caller.\n(" +key +" != "+_key+")");
        return false;
      }
    } catch (Exception e) {
      Log.e(getTag(),"Key parse error.");      
      return false;
    }
    return true;    
  }
 
  /**
   * Stays null for the background instance, which acts as its own background through
   * getBackground.
   */
  private ChromeEmulation _background=null;
  private Tab             _tab;
  private boolean         _isBackground;
  /**
   * Every script aimed at a tab is funnelled through this handler, so setUrl runs on the looper of
   * the thread that created this instance.
   */
  protected Handler _handler = new Handler() { @Override 
    public void handleMessage(Message msg) {
      myMessage mm=(myMessage)msg.obj;
      String d;      
      // Keeps a preview of at most 120 characters for the warning text. For example, a
      // 300-character script contributes only its first 120 characters.
      if (mm.getScript().length()>120) d=mm.getScript().substring(0,120); else d=mm.getScript();
      // The preview is embedded in a single-quoted JavaScript string inside INJECT_JS, so single
      // quotes become double quotes and backslashes are doubled.
      d=d.replace("'", "\"").replace("\\","\\\\");
      try {
        mm.getTab().setUrl(String.format(INJECT_JS,mm.getScript(),d));
      } catch (Exception e) {
        String m=e.getMessage();
        Log.w(getTag(),"Error setting URL! "+(m==null?"":m));
      }
    }      
  }; 
  
  /**
   * Pairs a target tab with the script to run in it. It travels as Message.obj to the handler.
   */
  private class myMessage {
    Tab    _tab;
    String _script;
    public myMessage(Tab wv, String script) {
      _tab=wv;
      _script=script;
    }
    public String getUrl() {
      return _url;
    }
    public String getScript() {
      return _script;
    }
    public Tab getTab() {
      return _tab;
    }
  }
  
  private long    _key;
  /**
   * The default of -1 equals BACKGROUND_ID, but both constructors assign it explicitly.
   */
  private int     _tabId=-1;   
      
  /**
   * Set only by the background constructor.
   */
  private TabManager _tabman=null;
  /**
   * Thin holder for a single JsInterface. Its invoke only delegates.
   */
  public class EmulationInterface {
    
    private JsInterface _emu=null;
    
    public EmulationInterface() {
      _emu=new JsInterface();
    }

    public String invoke(String method, String arg1) {
      return _emu.invoke(method,arg1);
    }
    
    public JsInterface getEmu() {
      return _emu;
    }
  };
  
  public ArrayList<String> getContentScripts() {
    ArrayList<String> al=new ArrayList<String>();
    try {
      // Reads the "js" list of the first content_scripts entry. A missing key throws
      // JSONException, which is logged below while the still-empty list is returned.
      JSONArray a=_manifest.getJSONArray("content_scripts").getJSONObject(0).getJSONArray("js");
      for (int i=0;i<a.length();i++) {
        al.add(a.getString(i));
      }
      return al;
    } catch (Exception e) {
      Log.e(getTag(),e.getMessage());      
    }
    return al;
  }
  
  /**
   * Fills gaps in order: the URL comes from the own tab, then from the value last given to setUrl.
   * The title defaults to "" and the id to this instance's id. For example, tab 5 at url x with
   * all arguments null gives {"url":"x","id":5,"index":5,"title":""}, because id and index are
   * both the tab id.
   */
  private String getJsonTab(String url, Integer tabId, String title) {
    if (url==null) 
      url = _tab.getUrl();
    if (url==null) 
      url = _url;
    if (title==null) 
      title="";
    if (tabId==null) 
      tabId=getTabId();
    JSONObject o = new JSONObject();
    try {
      o.put("url", url);
      o.put("id", tabId);
      o.put("index", tabId);
      o.put("title", title);
    } catch (JSONException e) {
      Log.w(getTag(),"getJsonTab: "+e);
    }
    return o.toString();
  }
  
  /**
   * Static and shared by all instances. It is loaded once by the first page instance.
   */
  private static JSONObject _manifest=null;
  public void setUrl(String url) {
    _url=url;
  }
  
  public int getTabId() {
    return _tabId;
  }
  
  private String _url=null;
  /**
   * Shared by all instances. It is created by the first background instance and reachable only
   * through the checkStorage-guarded methods.
   */
  static private LocalStorage _storage=null;
  static private I18nHelper  _i18n=null;

  /**
   * Single static thread shared by all instances. It runs the delayed goBack in
   * onWebRequestOnBeforeRequestResponse.
   */
  static private final ScheduledExecutorService worker =
                          Executors.newSingleThreadScheduledExecutor();

  /**
   * The first %s is the script to run. The second is the escaped preview that goes into the
   * console warning if the script throws.
   */
  private static String INJECT_JS="javascript: try{%s}catch(ee){console.warn('hd:(' + window.location.href + ') %s'+ee.message);}";
  /**
   * The methods reachable from page JavaScript through invoke. Each one validates the caller with
   * check or checkStorage before acting.
   */
  public class JsInterface {
    
    public void verbose(String text)
    {
      // All four logging methods use the TAG_S-based tag, which keeps script output apart from
      // native log lines tagged with TAG.
      Log.v(getTagS(),text);
    }
    
    public void log(String text)
    {
      Log.d(getTagS(),text);
    }
    
    public void warn(String text)
    {
      Log.w(getTagS(),text);
    }

    public void error(String text)
    {
      Log.e(getTagS(),text);
    }

    private void runRequestHandler(Tab ba, int srcTabId, String req, long responseId) {
      // The sender is described by this instance's own tab, so receivers see which page sent the
      // request.
      String tab = getJsonTab(null, null, null);
      String sender = String.format("{ tab:%s}", tab); 
      // req is inserted verbatim, so it must already be a valid JavaScript expression such as JSON
      // text. The numbers are formatted as decimal literals.
      String l = String.format("window.chrome.runRequestHandlers(%s, %s, %s, %s)", req, sender, responseId, srcTabId);
      try {
        Message msg=new Message();
        msg.obj=new myMessage(ba, l);
        _handler.sendMessage(msg);
      } catch (Exception e) {
        Log.w(getTag(),"runRequestHandler: "+e);
      }
    }
    
    /**
     * Same flow as runRequestHandler, but it calls the port-connect dispatcher with the port id in
     * the responseId slot.
     */
    private void runPortConnectHandler(Tab ba, int srcTabId, String json, long responseId) {
      String tab = getJsonTab(null, null, null);
      String sender = String.format("{ tab:%s}", tab); 
      String l = String.format("window.chrome.runPortConnectHandlers(%s, %s, %s, %s)", json, sender, responseId, srcTabId);
      try {
        Message msg=new Message();
        msg.obj=new myMessage(ba, l);
        _handler.sendMessage(msg);
      } catch (Exception e) {
        Log.w(getTag(),"runPortConnectHandler: "+e);
      }
    }
    
    private void runPortMessageHandler(Tab ba, String req, long responseId) {
      // Unlike the other two helpers, this one passes no sender and no source tab id.
      String l = String.format("window.chrome.runPortMessageHandlers(%s, %s)", req, responseId);
      try {
        Message msg=new Message();
        msg.obj=new myMessage(ba, l);
        _handler.sendMessage(msg);
      } catch (Exception e) {
        Log.w(getTag(),"runRequestHandler: "+e);
      }
    }

    /**
     * Acts on the redirect decision returned by the background's onBeforeRequest listeners. JSON
     * without "redirectUrl" is ignored silently.
     */
    public void onWebRequestOnBeforeRequestResponse(String key, int dstTabId, String json) {
      if (check(key)) {
        String url;
        try {
          JSONObject obj=new JSONObject(json);
          url=obj.getString("redirectUrl");
        } catch (JSONException e1) {
          return;
        }

        Tab resp;
        // Page instances have no tab manager, so the destination tab is resolved through the
        // background instance.
        if (!_isBackground)
          resp = _background.getTabById(dstTabId);
        else
          resp = getTabById(dstTabId);
        if (resp != null) {
          // A redirect value containing "history.back()" is treated as a request to go back, which
          // is done one second later on the worker thread. Any other value is loaded by assigning
          // window.location.href.
          if (url.contains("history.back()")) {
            final Tab tab=resp;
            Runnable task = new Runnable() {
              @Override
              public void run() {
                tab.goBack();
              }
            };
            worker.schedule(task, 1000, TimeUnit.MILLISECONDS);            
          } else {
            String l = String.format("window.location.href = '%s'", url);
            try {
              Message msg=new Message();
              msg.obj=new myMessage(resp, l);
              _handler.sendMessage(msg);
            } catch (Exception e) {
              Log.w(getTag(),"onWebRequestOnBeforeRequestResponse: "+e);
            }
          }
        }
      }
    }
    
    /**
     * Delivers a reply for responseId to the tab with the given id, looked up through the
     * background when called on a page instance.
     */
    public void onResponse(String key, int tabId, long responseId, String json) {
      if (check(key)) {
        String j="";
        
        try {
          // Base64 without line wrapping uses only letters, digits, '+', '/' and '=', so the
          // result can sit inside the double-quoted JavaScript string below without escaping. For
          // example, "{}" becomes "e30=". If encoding fails, j stays "".
          j=Base64.encodeToString(json.getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
        }
          
        Tab resp;
        if (!_isBackground)
          resp = _background.getTabById(tabId);
        else
          resp = getTabById(tabId);
        
        if (resp!=null) {
          String l=String.format("window.chrome.runResponse(%s,  \"%s\")",responseId,j);
          try {
            Message msg=new Message();
            msg.obj=new myMessage(resp, l);
            _handler.sendMessage(msg);
          } catch (Exception e) {
            Log.w(getTag(),"onResponse: "+e);
          }
        } else {
          Log.w(getTag(),"onResponse: tab "+tabId+" not found!");
        }
      }
    }
    
    public void onRequest() {
    }
    
    /**
     * check(null) succeeds only for the background, options, actions and internal-page ids,
     * because a null key fails for every other tab. Other tabs get an Error instead of a request.
     */
    public void xmlHttpRequest(final String key, final String details, final long responseId) {
      if (!check(null)) throw new Error("Only extensions tabs support this!");
      // Carries the key, the request details and the response id into the background task and
      // carries the result list back out.
      final class asyncRes {
        List<String> _results;
        String _key;
        String _details;
        long   _responseId;
        public asyncRes(String key, String details, long responseId) {
          _key=key;
          _details=details;
          _responseId=responseId;
        }
        public void setResults(List<String> results) {
          _results=results;
        }
        public long getResponseId() {
          return _responseId;
        }
        public String getDetails() {
          return _details;
        }
        public List<String> getResults() {
          return _results;
        }
        public String getKey() {
          return _key;
        }
      }
      
      // doInBackground performs the HTTP exchange off the main thread. onPostExecute then hands
      // the result to onResponse for this instance's own tab, which is the tab that asked.
      class asyncReq extends AsyncTask<asyncRes, Integer, asyncRes>{

          protected asyncRes doInBackground(asyncRes... args) {
            asyncRes r=args[0];
            
            String details=r.getDetails();
            String resp="{ \"responseXML\": %s, \"responseText\": %s, \"readyState\": %s, \"responseHeaders\": %s, \"status\": %s, \"statusText\": %s}";            
            // Fixed reply used when the details cannot be parsed, the URL is malformed or an
            // IOException escapes. It reports readyState 4 and status 403 "Forbidden".
            String error=String.format(resp,"\"\"","\"\"",4,"\"\"",403,"\"Forbidden\"");
            URLConnection u=null;
            try {
              // "method" and "url" are required, and missing either jumps to the JSONException
              // branch. "headers" (an object) and "data" (a string) are optional.
              JSONObject jsono=new JSONObject(details);
              String method=jsono.getString("method");
              String url=jsono.getString("url");
              JSONObject requestHeaders=null;
              String data=null;
              if (jsono.has("headers")) {
                requestHeaders = jsono.getJSONObject("headers");
              }
              if (jsono.has("data")) {
                data=jsono.getString("data");
              }
                 
              u = new URL(url).openConnection();
              
              StringBuilder buf=new StringBuilder();
              StringBuffer headbuf = new StringBuffer();
              JSONObject n=new JSONObject();
              try {
                // The cast sits inside the inner try, so a non-HTTP URL ends in the inner catch
                // with status 0 instead of the 403 reply.
                HttpURLConnection conn = (HttpURLConnection) u;          
                conn.setRequestMethod(method);
                conn.setDoInput(true);
                
                
                if (requestHeaders != null) {
                  Iterator<String> it=requestHeaders.keys();
                  while(it.hasNext()) {
                    String headerName=it.next();
                    // Each header value is cast to String. A non-string value throws
                    // ClassCastException and is handled like any other exchange failure.
                    String headerValue=(String) requestHeaders.get(headerName);
                    conn.setRequestProperty(headerName, headerValue);
                  }
                }
  
                if (data!=null) {
                  conn.setDoOutput(true);
                  DataOutputStream ostream = null;
  
                  try {
                     ostream = new DataOutputStream(conn.getOutputStream());
                     // writeBytes keeps only the low byte of each char, so the body is sent as one
                     // byte per character.
                     ostream.writeBytes(data);
                  } finally {
                      if (ostream != null) {
                          ostream.flush();
                          ostream.close();
                      }
                  }
                }
    
                // Status codes below 400 read the normal stream, and all others read the error
                // stream, so error bodies still reach the script as responseText.
                BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream()),4096);
                
                char [] c = new char[100];
                
                // Reads in chunks of up to 100 chars until read returns -1.
                while (true) {
                  int t=rd.read(c);
                  if (t==-1) break;
                  buf.append(c,0,t);
                }
                rd.close();
                
                Map<String, List<String>> h=conn.getHeaderFields();
                
                // Flattens the headers to one line each in the form name:value1,value2.
                Iterator<String> it=h.keySet().iterator();
                while (it.hasNext()) {
                  String k=it.next();
                  headbuf.append(k+":");
                  Iterator<String> it2=h.get(k).iterator();
                  boolean first=true;
                  while (it2.hasNext()) {
                    String v=it2.next();
                    if (!first) headbuf.append(",");
                    headbuf.append(v);
                    first=false;
                  }
                  headbuf.append("\n");
                }        

                n.put("status",conn.getResponseCode());
                n.put("statusText", conn.getResponseMessage());
              } catch (Exception e) {
                Log.w(TAG,String.format("%s():%s", getCurrentMethodName(),e.getMessage()));
                n.put("status",0);
                n.put("statusText", "");
              }
              // org.json removes the key when put is given null, so the reply carries no
              // responseXML field.
              n.put("responseXML",null);
              n.put("responseText",buf.toString());
              n.put("readyState",4);
              n.put("responseHeaders",headbuf.toString()); 
              ArrayList<String> a=new ArrayList<String>();
              a.add(n.toString());
              r.setResults(a);
              return r;
              
            } catch (JSONException e) {
              Log.e(getTag(),"Error parsing httpRequest details");
              e.printStackTrace();
            } catch (MalformedURLException e) {
              Log.e(getTag(),"httpRequest, malformed url");
              e.printStackTrace();
            } catch (IOException e) {
              Log.e(getTag(),"httpRequest, IO exception");
              e.printStackTrace();
            }
            ArrayList<String> a=new ArrayList<String>();
            a.add(error);
            r.setResults(a);
            return r;
          }
  
          /**
           * Runs on the main thread after doInBackground. The result list always holds exactly one
           * JSON string.
           */
          protected void onPostExecute(asyncRes res) {
            onResponse(res.getKey(), getTabId(), res.getResponseId(),res.getResults().get(0));
          }
      }

      asyncRes a=new asyncRes(key,details,responseId);
      new asyncReq().execute(a);
   }
    
    public void onUpdated() {
    }
    
    /**
     * Only the background instance may run this. Page instances get an Error, which passes through
     * invoke's Exception catch. The listener call is loaded into the background tab.
     */
    public void callOnUpdateListener(int tabId, String details, String url) {
      if (!_isBackground)
        throw new Error("Only background tab supports this!");
      String tab = getJsonTab(url, tabId, null); 
      String l = String.format("window.chrome.callOnUpdateListener(%s, %s, %s )", tabId, details, tab);
      try {
        Message msg=new Message();
        msg.obj=new myMessage(getBackground().getTab(), l);
        _handler.sendMessage(msg);
      } catch (Exception e) {
        Log.w(getTag(),"runUpdateListener: "+e.getMessage());
      }
    }

    
    /**
     * Wraps the request in a details object and hands it to the background page's listener
     * dispatcher. The JavaScript function name is the only difference from
     * callWebRequestOnBeforeRequest.
     */
    public void callWebRequestOnBeforeSendHeaders(int tabId, String type, String url, JSONObject requestHeaders) { 
      if (!_isBackground)
        throw new Error("Only background tab supports this!");
      JSONObject o = new JSONObject();
      try {
        o.put("tabId", tabId);
        o.put("type", type);
        o.put("url", url);
        o.put("requestHeaders", requestHeaders);
      } catch (JSONException e) {
        Log.w(getTag(),"getJsonTab: "+e);
      }
      String details = o.toString();
      String l = String.format("window.chrome.callWebRequestOnBeforeSendHeaders(%s)", details);
      try {
        Message msg=new Message();
        msg.obj=new myMessage(getBackground().getTab(), l);
        _handler.sendMessage(msg);
      } catch (Exception e) {
        Log.w(getTag(),"callWebRequestOnBeforeSendHeaders: "+e);
      }    
    }
    
    /**
     * Builds the same details object as callWebRequestOnBeforeSendHeaders, but targets the
     * onBeforeRequest dispatcher.
     */
    public void callWebRequestOnBeforeRequest(int tabId, String type, String url, JSONObject requestHeaders) { 
      if (!_isBackground)
        throw new Error("Only background tab supports this!");
      JSONObject o = new JSONObject();
      try {
        o.put("tabId", tabId);
        o.put("type", type);
        o.put("url", url);
        o.put("requestHeaders", requestHeaders);
      } catch (JSONException e) {
        Log.w(getTag(),"getJsonTab: "+e);
      }
      String details = o.toString();
      String l = String.format("window.chrome.callWebRequestOnBeforeRequest(%s)", details);
      try {
        Message msg=new Message();
        msg.obj=new myMessage(getBackground().getTab(), l);
        _handler.sendMessage(msg);
      } catch (Exception e) {
        Log.w(getTag(),"callWebRequestOnBeforeRequest: "+e);
      }    
    }

    
    /**
     * "/" maps to a fixed root URL, and any other file is resolved as an asset URI. When the key
     * is rejected, the null return makes invoke's put drop "ret".
     */
    public String getUrl(String key, String file) {
      if (!check(key)) return null;
      if ("/".equals(file)) return "android://tampermonkeyforandroid/";
      return Utils.getAssetFileURIString(file);
    }    
    
    public void sendExtensionConnect(String key, String json, long portId) {
      // Only page instances open ports. The background returns silently.
      if (_isBackground || !check(key)) return;
      // Sends to the background tab, with this page's id as the source tab and the port id passed
      // where the response id goes.
      runPortConnectHandler(_background.getBackground().getTab(), getTabId(), json, portId);
    }
    
    public void sendExtensionPortMessage(String key, String json, long responseId, long tabId) {
      // Only page callers are key-checked, and background calls always pass.
      if (!_isBackground && !check(key)) return;
      List<ChromeEmulation> pages=new ArrayList<ChromeEmulation>();
      if (_isBackground) {
        // The background sends to the page whose id equals tabId, or to every TabPage when tabId
        // is 0 or matches nothing. For example, tabId 7 with no tab 7 broadcasts to all pages. A
        // page instance always sends to the background.
        if (tabId!=0) {
          List<ChromeEmulation> tabs = getTabs();
          for (ChromeEmulation t:tabs) {
            if (t.getTabId()==tabId) {
              pages.add(t);
              break;
            }            
          }
        }
        if (pages.isEmpty()) {
          pages.addAll(getTabs());          
        }
      } else {
        pages.add(_background.getBackground());        
      }
      
      for (ChromeEmulation ce:pages) {
        runPortMessageHandler(ce.getTab(), json, responseId);
      }
    }
    
    
    public void sendExtensionRequest(String key, String json, long responseId) {
      if (!_isBackground && !check(key)) return;
      List<ChromeEmulation> pages=new ArrayList<ChromeEmulation>();
      
      // The background broadcasts to every extension page. A page sends only to the background.
      if (_isBackground)
        pages.addAll(getExtPages());
      else
        pages.add(_background.getBackground());    
      
      for (ChromeEmulation ce:pages) {
        runRequestHandler(ce.getTab(),getTabId(), json, responseId);
      }
    }
    
    /**
     * The request is delivered to one tab, found through the background for page callers. An
     * unknown id drops the request silently.
     */
    public void sendTabsRequest(String key, int tabId, String json, long responseId) {
      if (!check(key)) return;     
      Tab resp;
      if (!_isBackground)
        resp = _background.getTabById(tabId);
      else
        resp = getTabById(tabId);
      if (resp!=null) {
        runRequestHandler(resp,getTabId(), json, responseId);
      }
    }
    
    public String createTab(String key, String json) {
      if (!check(key)) return "";
      try {
        JSONObject obj=new JSONObject(json);
        String url=obj.getString("url");
        // The URL is handed to Utils.sendIntent. An id comes back only for internal pages, as the
        // string form of INTERN_PAGE_ID, and every other case returns "".
        Utils.sendIntent(url,true);
        if (url.startsWith(TabIntern.INTERNAL_PAGE_URL))
          return ""+INTERN_PAGE_ID;
      } catch (Exception e) {
        Log.e(getTag(),e.getMessage());
      }
      return "";
    }
    
    public void closeTab(String key,int tabId) {
      if (!check(key)) return;
      Tab resp;
      if (!_isBackground)
        resp = _background.getTabById(tabId);
      else
        resp = getTabById(tabId);
      if (resp!=null) {
        // Removal always runs on the background instance, because only it holds the tab manager.
        // removeTab first tries goBack.
        if (_isBackground) {
          removeTab(resp);
        } else {
          _background.removeTab(resp);
        }
      } else
        Log.w(getTag(),"closeTab: tabid "+tabId+"not found!");
    }
    
    /**
     * Navigates the target tab by assigning window.location.href. A json without "url" reaches the
     * JSONException branch and is logged.
     */
    public void updateTab(String key,int tabId, String json) {
      if (!check(key)) return;
      try {
        JSONObject obj=new JSONObject(json);
        String url=obj.getString("url");
        
        Tab resp;
        if (!_isBackground)
          resp = _background.getTabById(tabId);
        else
          resp = getTabById(tabId);
        
        if (resp!=null) {
          try {
            Message msg=new Message();
            msg.obj=new myMessage(resp, String.format("window.location.href = '%s'", url));
            _handler.sendMessage(msg);
          } catch (Exception e) {
            Log.w(getTag(),"updateTab: "+e);
          }
        } else
         Log.w(getTag(),"updateTab: tabid "+tabId+"not found!");
      } catch (JSONException e) {
        Log.e(getTag(),"Error parsing httpRequest details");
        e.printStackTrace();
      }
    }
    
    public void getSelected(String key, String json, long responseId) {
      if (!check(key)) {
        Log.w(getTag(),"getSelected called with invalid key!!");
        return;
      }
      
      TabPage sel;
      // Builds the selected page's description and returns it through onResponse to this
      // instance's own tab, the same way async replies arrive. The json argument is not read.
      if (_isBackground)
        sel=getSelectedTabPage();
      else
        sel=_background.getSelectedTabPage();
      
      String ret = getJsonTab(sel.getUrl(),sel.getTabId(),"");
      onResponse(key, getTabId(), responseId, ret);      
    }

    public void setBadgeIcon(String key, String json) {
      if (!_isBackground) {
        Log.w(getTag(), "setBagde called from non bg!! "+json);
        return;
      }
      try {
        JSONObject obj=new JSONObject(json);
        if (obj.has("path")) {
          String up=obj.getString("path");
          String ps[]=up.split("\\/");
          if (ps.length>4) {
            if (!"file:".equals(ps[0])) {
              Log.w(TAG, "setBadge: can not handle other URIs than file:///");
              return;
            }
            if (!"images".equals(ps[ps.length-2])) {
              Log.w(TAG, "setBadge: can only handle images from assets folder");
              return;
            }
          } else return;
          
          final String img=ps[ps.length-1];
          final Integer tabid;
          if (obj.has("tabId")) {
            tabid = obj.getInt("tabId");
          } else {
            tabid=null;
          }
          
          final Message m=new Message();
          // Without a tabId, arg1 is 0.
          m.what=TabManager.WHAT_SET_BADGE; m.arg1=tabid!=null?tabid:0;
          m.obj=img;
          // Runs on the UI thread and calls the tab manager's handler directly instead of queueing
          // the message.
          BrowserActivity.me.runOnUiThread(
              new Runnable() {
                @Override
                public void run() {
                  _tabman.getMessageHandler().handleMessage(m);
                }
              }
          );
        }
      } catch (Exception e) {
        Log.e(getTag(),e.getMessage());
      }
    }
    
    public void setBadgeText(String key, String json) {
      if (!_isBackground) {
        Log.w(getTag(), "setBagdeText called from non bg"+json);
        return;
      }
      try {
        JSONObject obj=new JSONObject(json);
        final String text=obj.getString("text");
        // A text update is applied only when tabId is present. Without it, nothing happens, and a
        // missing "text" throws and is logged.
        if (obj.has("tabId")) {
          final Integer tabid = obj.getInt("tabId"); 
          final Message m=new Message();
          m.what=TabManager.WHAT_SET_BADGE_TEXT; m.arg1=tabid!=null?tabid:0;
          m.obj=text;
          BrowserActivity.me.runOnUiThread(
              new Runnable() {
                @Override
                public void run() {
                  _tabman.getMessageHandler().handleMessage(m);
                }
              }
          );
        }
      } catch (Exception e) {
        Log.e(getTag(),e.getMessage());
      }
    }

    public String getMessage(String key, String json) {
      if (!check(key)) return "";      
      // The json argument is used as the message name looked up in the shared i18n helper.
      return _i18n.getString(json);
    }

    /**
     * Storage is served only to the background instance, and only with a valid key. Requests from
     * pages are logged with the page URL and refused.
     */
    public boolean checkStorage(String key) {
      if (!_isBackground) {
        Log.e(getTag(),"Local Storage access from non background page! -> "+_tab.getUrl());
        return false;
      } else {
        return check(key);
      }
    }
    
    public String storageKey(String key, String id) {
      if (!checkStorage(key)) return null;
      // id is parsed as an int index. A non-numeric id throws NumberFormatException, which invoke
      // catches and logs.
      return _storage.getKey(Integer.parseInt(id));
    }
    
    public void storageRemoveItem(String key, String vkey) {
      if (checkStorage(key)) _storage.delete(vkey);
    }

    public void storageSetItem(String key, String vkey, String value) {
      if (checkStorage(key)) _storage.set(vkey,value);
    }
    public String storageGetItem(String key, String vkey) {
      if (!checkStorage(key)) return null;
      return _storage.get(vkey);
    }

    public int storageLength(String key) {
      // A refused caller sees a length of 0.
      if (!checkStorage(key)) return 0;
      return _storage.getSize();      
    }

    public int initialized() {
      return 0;
    }
    
    // Dispatches a bridge call by name; arguments come in "params" keyed "0", "1", ...
    // and a return value, if any, is put under "ret".
    public String invoke(String method, String arg1) {
      // An unknown method name leaves o empty, so the reply is "{}". Only the branches that return
      // a value set "ret".
      JSONObject o=new JSONObject();
      try {
        JSONObject a=new JSONObject(arg1).getJSONObject("params");
        if ("verbose".equals(method)) verbose(a.getString("0"));
        else if ("log".equals(method)) log(a.getString("0"));
        else if ("warn".equals(method)) warn(a.getString("0"));
        else if ("error".equals(method)) error(a.getString("0"));
        else if ("onResponse".equals(method)) onResponse(a.getString("0"),a.getInt("1"), a.getLong("2"), a.getString("3"));
        else if ("onWebRequestOnBeforeRequestResponse".equals(method)) onWebRequestOnBeforeRequestResponse(a.getString("0"),a.getInt("1"),a.getString("2"));
        else if ("xmlHttpRequest".equals(method)) xmlHttpRequest(a.getString("0"), a.getString("1"), a.getLong("2"));
        else if ("getUrl".equals(method)) o.put("ret",getUrl(a.getString("0"), a.getString("1")));
        else if ("sendExtensionRequest".equals(method)) sendExtensionRequest(a.getString("0"), a.getString("1"), a.getLong("2"));
        else if ("sendExtensionPortMessage".equals(method)) sendExtensionPortMessage(a.getString("0"), a.getString("1"), a.getLong("2"), a.getLong("3"));
        else if ("sendExtensionConnect".equals(method)) sendExtensionConnect(a.getString("0"), a.getString("1"), a.getLong("2"));
        else if ("getMessage".equals(method)) o.put("ret",getMessage(a.getString("0"), a.getString("1")));
        else if ("sendTabsRequest".equals(method)) sendTabsRequest(a.getString("0"), a.getInt("1"), a.getString("2"), a.getLong("3"));
        else if ("createTab".equals(method)) o.put("ret",createTab(a.getString("0"), a.getString("1")));
        else if ("closeTab".equals(method)) closeTab(a.getString("0"),a.getInt("1"));
        else if ("getSelected".equals(method)) getSelected(a.getString("0"), a.getString("1"), a.getLong("2"));
        else if ("updateTab".equals(method)) updateTab(a.getString("0"),a.getInt("1"), a.getString("2"));
        else if ("storageLength".equals(method)) o.put("ret",storageLength(a.getString("0")));
        else if ("storageKey".equals(method)) o.put("ret",storageKey(a.getString("0"), a.getString("1")));
        else if ("storageRemoveItem".equals(method)) storageRemoveItem(a.getString("0"), a.getString("1"));
        else if ("storageSetItem".equals(method)) storageSetItem(a.getString("0"), a.getString("1"), a.getString("2"));
        else if ("storageGetItem".equals(method)) o.put("ret",storageGetItem(a.getString("0"), a.getString("1")));
        else if ("setBadgeIcon".equals(method)) setBadgeIcon(a.getString("0"), a.getString("1"));
        else if ("setBadgeText".equals(method)) setBadgeText(a.getString("0"), a.getString("1"));
      } catch (Exception e) {
        // The logged frame names invoke, because getCurrentMethodName reports its direct caller.
        // An Error thrown by xmlHttpRequest or the background-only methods is not an Exception and
        // passes through to the caller.
        Log.e(TAG,String.format("%s():%s", getCurrentMethodName(),e.getMessage()));
      }
      return o.toString();
    }

  };
  
  /**
   * Assigned in both constructors. getInterface returns it, so each instance exposes a single
   * JsInterface.
   */
  private EmulationInterface _interface=null;
}
