/*
 * Static helpers for an Android browser activity. They read the package version, load text from
 * raw resources, assets or a URL, and build asset URIs. They also compose a javascript: URL that
 * injects a bundled script once per window, and start activities through intents. Most helpers
 * after getRawString use the static BrowserActivity.me for context, so they throw
 * NullPointerException if it is null. The reading helpers wrap any failure in a plain Exception
 * that keeps the cause, while the version helpers log the failure and return a fallback value.
 */
package net.bradera.tampermonkey;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class Utils {
	/**
	 * Log tag used by every Log.e call in this class.
	 */
	public static final String TAG = "TM_U";

	/**
	 * Gets the version name for the installed package this is running in
	 * 
	 * @return The versionName if found, failing that ??
	 */
	public static String getVersionName(Context appContext) {
		// Stays "??" when the package lookup throws NameNotFoundException.
		String versionName = "??";
		try {
			PackageInfo pInfo = appContext.getPackageManager()
					.getPackageInfo(appContext.getPackageName(), 0);
			versionName = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Version name not found in package", e);
		}

		return versionName;
	}

	/**
	 * Gets the version number for the installed package this is running in
	 * 
	 * @return The versionCode if found, failing that -1
	 */
	public static int getVersionCode(Context appContext) {
		// Stays -1 on lookup failure, unlike getVersionCode() below, which falls back to "0".
		int versionCode = -1;
		try {
			PackageInfo pInfo = appContext.getPackageManager()
					.getPackageInfo(appContext.getPackageName(), 0);
			versionCode = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Version number not found in package", e);
		}

		return versionCode;
	}

    /**
     * The first element goes through toString(), so a null at index 0 throws, while later nulls
     * append "null". For example, join(",", {1, 2, 3}) gives "1,2,3", and an empty array gives "".
     */
    public static String join(String delimiter, Object[] objects){
        if(objects.length != 0){
            StringBuilder buffer = new StringBuilder(objects[0].toString());
            for (int i = 1; i < objects.length; i++) {
                buffer.append(delimiter).append(objects[i]);
            }
            return buffer.toString();
        }
        else {
            return "";
        }
    }

    public static String getStyle() {
        List<String> style = new ArrayList<String>();
        style.add("<script>");
        style.add("var style = document.createElement('style');");
        style.add("style.type = 'text/css';");
        String css = "";
        try {
            // Base64 text is decoded in the page by atob, so the CSS needs no escaping inside the
            // JavaScript string literal.
            css = Base64.encodeToString(css.getBytes("UTF-8"),Base64.NO_WRAP);
            style.add("style.textContent = atob(\""+css+"\");");
        } catch (UnsupportedEncodingException ueee){} catch (Exception eee){}
        // If encoding throws, the textContent line is skipped, but an empty style element is still
        // appended.
        style.add("document.getElementsByTagName('head')[0].appendChild(style)");
        style.add("</script>");

        return join("\n", style.toArray());

    }
	
	public static String getRawString(Resources res, int id) throws Exception {
		String result = null;
		InputStream in = null;
		byte[] chunk = null;
		try {
			in = res.openRawResource(id);
			chunk = new byte[in.available()];
			
			in.read(chunk);
			
			// Bytes are decoded as UTF-8.
			result = new String(chunk, "utf-8");
		} catch (Exception e) {
			throw new Exception("Problem while trying to read raw", e);
		} finally {
			// in is still null if openRawResource threw, and the resulting NullPointerException is
			// swallowed here.
			try {
				in.close();
			} catch (Exception e) {
				
			}
		}
		
		return result;
	}

	public static String getUrlString(String url) throws Exception {
		InputStream in = null;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		String result = "";

		try {
			URL mUrl = new URL(url);
			URLConnection ucon = mUrl.openConnection();
			// Connect and read each time out after 5 seconds, and the timeout is rethrown wrapped
			// below.
			ucon.setConnectTimeout(5000);
			ucon.setReadTimeout(5000);
			ucon.connect();

			in = ucon.getInputStream();

			byte[] chunk = new byte[1024];
			int bytesRead = 0;

			while ((bytesRead = in.read(chunk)) != -1) {
				buffer.write(chunk, 0, bytesRead);
			}
			buffer.flush();
			// Decoded with the platform default charset, unlike getRawString, which uses UTF-8.
			result = new String(buffer.toByteArray());

		} catch (Exception e) {
			throw new Exception("Problem while trying to read url", e);
		} finally {
			try {
				// Closing a ByteArrayOutputStream has no effect. in is null if the connection
				// failed, and that NullPointerException is swallowed.
				buffer.close();
				in.close();
			} catch (Exception e) {

			}
		}

		return result;
	}
	
    public static Uri getAssetFileURI(String s){
        String path = (s.indexOf('_') == 0) ? s.substring(1) : s;
        String result = "content://net.bradera.tampermonkey.AssetContentProvider/"+path;
        return Uri.parse(result);
    }

    public static String getAssetFileURIString(String s){
        String path = (s.indexOf('_') == 0) ? s.substring(1) : s;
        String result = "file:///android_asset/"+path;
        return result;
    }
	
	public static String getAssetFileString(String s) throws Exception {
		String result = null;

		InputStream in = null;
		AssetManager manager = BrowserActivity.me.getAssets();
		String path = (s.indexOf('_') == 0) ? s.substring(1) : s;

		ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		int bytesRead = 0;
		byte[] chunk = new byte[1024];

		try {

			in = manager.open(path);

			while ((bytesRead = in.read(chunk)) != -1) {
				buffer.write(chunk, 0, bytesRead);
			}

			buffer.flush();
			// As in getUrlString, the platform default charset is used.
			result = new String(buffer.toByteArray());

		} catch (Exception e) {
			throw new Exception("Problem while trying to read file", e);
		} finally {
			try {
				buffer.close();
				in.close();
			} catch (Exception e) {

			}
		}

		return result;
	}
	
	public static String getJSString(String bg, String url) {
		String result = "";
		
		try {
			// If loading fails, result stays "" and the wrapper below is still built around bg and
			// url.
			result = getRawString(BrowserActivity.me.getResources(), R.raw.json);
		} catch (Exception e) {
			Log.e(TAG, "Error: getting json!");
			e.printStackTrace();
		}
		
		String alertUrl = "";
		String check = "javascript:(function() {if (window && window.tampermonkey == undefined) { window.tampermonkey = {}; %s; } })();";
		String test = " %s; %s; %s; %s;";
		
		// alertUrl is empty, so this yields " <json>; <bg>; ; <url>;", and the statements run in
		// that order.
		result = String.format(test, result, bg, alertUrl, url);
		// The window.tampermonkey guard means the body runs only while that property is undefined,
		// so the object is created at most once per window. Repeated loads of the URL in the same
		// page do nothing.
		result = String.format(check, result);
		
		return result;
	}
	
	public static void sendIntent(String url) {
		// Explicit intent back to BrowserActivity, carrying the URL under EXTRA_SEARCH.
		Intent intent = new Intent(BrowserActivity.me, BrowserActivity.class);
		intent.putExtra(BrowserActivity.EXTRA_SEARCH, url);
		BrowserActivity.me.startActivity(intent);
	}
	
	public static void sendViewIntent(String url) {
		Uri uri = Uri.parse(url);
		// Implicit ACTION_VIEW lets the system choose the handler. startActivity throws
		// ActivityNotFoundException if nothing matches.
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		BrowserActivity.me.startActivity(intent);
	}
	
	public static void sendIntent(String url, boolean inNewTab) {
		Intent intent = new Intent(BrowserActivity.me, BrowserActivity.class);
		// The URL goes under EXTRA_LAST_VIEWED here, not EXTRA_SEARCH as in the one-argument
		// overload.
		intent.putExtra(BrowserActivity.EXTRA_LAST_VIEWED, url);
		
		// EXTRA_NEW_TAB is put only when true, so for a false call the extra is absent.
		if(inNewTab) {
			intent.putExtra(BrowserActivity.EXTRA_NEW_TAB, true);
		}
		
		BrowserActivity.me.startActivity(intent);
	}
	
	/**
	 * Gets the version code of the installed package as a string
	 * @return The versionCode if found, failing that 0
	 */
	public static String getVersionCode() {
		// The string "0" is the fallback, unlike the -1 from getVersionCode(Context).
		String versionCode = "0";
		
		try {
		    PackageInfo pInfo = BrowserActivity.me.getPackageManager().getPackageInfo(BrowserActivity.me.getPackageName(), 0);
		    versionCode = String.valueOf(pInfo.versionCode);
		} catch(PackageManager.NameNotFoundException e) {
		  Log.e(TAG, "Version name not found in package", e);
		}

		return versionCode;
	}

	public static Bitmap getImageBitmap(String asset) {
		Bitmap bm = null;
		try {
			AssetManager am = BrowserActivity.me.getAssets();
			InputStream is = am.open(asset);
			// decodeStream returns null for data it cannot decode. An IOException from open is
			// logged, and null is returned.
			bm = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException ioe) {
			Log.e(TAG, "Error getting bitmap", ioe);
		}
		return bm;
	}

}
