package com.evrofen.lib.base;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lenient readers for server replies. None of them throws: a missing key, a JSON null or a value
 * of the wrong type gives "" for strings, 0 for numbers and null for arrays and objects.
 */
public final class JSONUtils326 {

	private JSONUtils326() {
	}

	/**
	 * Returns the value as text. Numbers come back as their digits (e.g. an id 42 gives "42").
	 * A null object, a missing key or a JSON null gives "", never null.
	 */
	public static String getString(JSONObject o, String key) {
		if (o == null || key == null || o.isNull(key)) {
			return "";
		}
		return String.valueOf(o.opt(key));
	}

	/**
	 * Returns the value as an int. Numeric strings such as "12" are converted; anything else,
	 * including a missing key, gives 0.
	 */
	public static int getInt(JSONObject o, String key) {
		if (o == null || key == null) {
			return 0;
		}
		return o.optInt(key, 0);
	}

	/**
	 * Returns the value as a long, with the same rules as getInt.
	 */
	public static long getLong(JSONObject o, String key) {
		if (o == null || key == null) {
			return 0L;
		}
		return o.optLong(key, 0L);
	}

	/**
	 * Returns the value as a double, with the same rules as getInt (0.0 when missing).
	 */
	public static double getDouble(JSONObject o, String key) {
		if (o == null || key == null) {
			return 0.0;
		}
		return o.optDouble(key, 0.0);
	}

	/**
	 * Returns the array under key, or null when it is missing or not an array.
	 */
	public static JSONArray getJSONArray(JSONObject o, String key) {
		if (o == null || key == null) {
			return null;
		}
		return o.optJSONArray(key);
	}

	/**
	 * Returns the object under key, or null when it is missing or not an object.
	 */
	public static JSONObject getJSONObject(JSONObject o, String key) {
		if (o == null || key == null) {
			return null;
		}
		return o.optJSONObject(key);
	}

	/**
	 * Returns the element at index, or null when it is out of range or not an object.
	 */
	public static JSONObject getJSONObject(JSONArray a, int index) {
		if (a == null) {
			return null;
		}
		return a.optJSONObject(index);
	}
}
