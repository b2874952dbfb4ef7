package com.evrofen.lib.base;

/**
 * String helpers.
 */
public final class StringUtils326 {

	private StringUtils326() {
	}

	/**
	 * Returns the last n characters of s. A null s gives null, a negative n gives "", and an s
	 * no longer than n comes back whole. For example right("300753", 5) is "00753".
	 */
	public static String right(String s, int n) {
		if (s == null) {
			return null;
		}
		if (n < 0) {
			return "";
		}
		if (s.length() <= n) {
			return s;
		}
		return s.substring(s.length() - n);
	}
}
