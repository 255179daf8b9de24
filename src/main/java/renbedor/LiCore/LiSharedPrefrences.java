/*
 * Reads and writes private SharedPreferences through the inherited context: single values in the
 * file named by PREFS, whole maps in a file named by the caller. Missing strings read null and
 * missing booleans read false, and commit writes before returning.
 */
package renbedor.LiCore;

import android.content.Context;
import android.content.SharedPreferences;

import renbedor.LiJson.LiJSONObject;

import java.util.Iterator;
import java.util.Map;

public class LiSharedPrefrences extends LiCoreManager {

	private static final String PREFS = "renbedor";

	private static SharedPreferences prefs(String name) {
		return cont.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public String getStringValueFromSharedPref(String key) {
		return prefs(PREFS).getString(key, null);
	}

	public void putStringValueToSharedPref(String key, String value) {
		prefs(PREFS).edit().putString(key, value).commit();
	}

	public boolean getBoolValueFromSharedPref(String key) {
		return prefs(PREFS).getBoolean(key, false);
	}

	public void putBoolValueToSharedPref(String key, boolean value) {
		prefs(PREFS).edit().putBoolean(key, value).commit();
	}

	public Map<String, ?> getMapValueFromSharedPref(String name) {
		return prefs(name).getAll();
	}

	public void putMapValueToSharedPref(LiJSONObject values, String name) {
		// The file is cleared first, so it keeps exactly the given keys, and every value is stored
		// as text: 5 comes back from getMapValueFromSharedPref as "5".
		SharedPreferences.Editor editor = prefs(name).edit().clear();
		for (Iterator<String> it = values.keys(); it.hasNext();) {
			String key = it.next();
			editor.putString(key, String.valueOf(values.opt(key)));
		}
		editor.commit();
	}
}
