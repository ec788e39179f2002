/*
 * Translates message keys using a locale's messages.json asset, which is loaded into a static
 * JSONObject shared by every instance. getString(String) accepts either plain text or a JSON
 * object holding "msg" and optional "params". It then looks up the entry's "message" and replaces
 * each $key$ placeholder with the argument chosen by that placeholder's numbered "content". When
 * translation fails, the key is returned with its arguments appended.
 */
package net.bradera.tampermonkey;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class I18nHelper {
	private static final String	I18N_URL = "_locales/%s/messages.json";
	private static String _language = null;
	private static JSONObject _i18n = null;
	public static final String	TAG = "TM_I";

	public I18nHelper(String language) {
        // The table is reloaded only when the language changes. _language is updated even when
        // loading fails, so a failing locale is not retried.
        if (_language == null || !_language.equals(language)) {
        	try {
	        	String json = Utils.getAssetFileString(String.format(I18N_URL, language));
				_i18n = new JSONObject(json);
			} catch (JSONException e) {
				Log.e(TAG, "Error parsing json for locale "+language);
			} catch (Exception e) {
				Log.e(TAG, "Error opening json file for locale "+language);
			}
	        _language = language;
        }
    }

	public String getString(String json) {
		// Input that is not JSON, or lacks "msg", is returned unchanged.
		String msg = json;
		try {
			JSONObject jsono = new JSONObject(json);
			msg = jsono.getString("msg");
			// parse params
			List<String> arr = new ArrayList<String>();
			if (jsono.has("params")) {
				JSONArray jsona = jsono.getJSONArray("params");
				for( int i = 0; i < jsona.length(); i ++) {
					arr.add(jsona.getString(i));
				}
			}
			msg = getString(msg, arr.toArray(new String[]{}));
		} catch (JSONException e) { /* not a json */ }
		return msg;
	}

	public String getString(String msg, String[] args) {

		// With null args the key is returned as is, and no lookup happens.
		if (args != null) {
			if (_i18n != null) {
				try {
					JSONObject entry = _i18n.getJSONObject(msg);
					String message = entry.getString("message");
					if (args.length != 0 && entry.has("placeholders")) {
						JSONObject placeholders = entry.getJSONObject("placeholders");
						Iterator<String> keys = placeholders.keys();
						JSONObject placeholder;
						while (keys.hasNext()) {
							String key = keys.next();
							placeholder = placeholders.getJSONObject(key);
							if (placeholder.has("content")) {
								// A content of "$2" becomes "2", then index 1, so every "$key$" in
								// the message is replaced by args[1]. Indexes past the end of args
								// leave the placeholder as it is.
								String content = placeholder.getString("content").replaceAll("\\$", "");
								int index = Integer.parseInt(content) - 1;
								if (args.length > index) {
									message = message.replace('$'+key+'$', args[index]);
								}
							}
						}
					}
					return message;
				} catch (Exception e) {
					Log.w(TAG, "Unable to translate "+msg+" "+Utils.join(" ", args));
				}
			}
			// A missing entry, missing table or non-numeric content ends here. The key is followed
			// by a space and the arguments joined with spaces.
			msg += " " + Utils.join(" ", args);
		}

		return msg;
	}
}
