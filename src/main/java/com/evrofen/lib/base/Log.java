package com.evrofen.lib.base;

/**
 * Debug logging shared by the library and the app. Any value can be logged: it is turned into
 * text with String.valueOf, so a null message prints as "null" instead of throwing.
 */
public final class Log {

	private Log() {
	}

	/**
	 * Writes msg at debug level. The tag is passed through as is; long tags and tags with spaces
	 * are fine because isLoggable is never asked.
	 */
	public static void d(String tag, Object msg) {
		android.util.Log.d(tag, String.valueOf(msg));
	}
}
