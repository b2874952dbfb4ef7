package com.evrofen.lib.base;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Date, phone number and input format helpers.
 *
 * Server dates travel as text in one pattern, "yyyy-MM-dd HH:mm:ss" in UTC, both in requests and
 * in replies (birthdays use the date part "yyyy-MM-dd" alone). Display strings use the default
 * locale and time zone and are never parsed back.
 *
 * Phone numbers are kept in international form as digits only: the country calling code followed
 * by the national number without its trunk prefix, e.g. "09012345678" in JP gives "819012345678".
 */
public final class FormatUtils326 {

	private static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";
	private static final String DATE_PATTERN = "yyyy-MM-dd";
	private static final String UTC = "UTC";

	/** "+9:00", "-5:30", "+0900" or "9". */
	private static final Pattern TIME_DIFF = Pattern.compile("([+-]?)(\\d{1,2})(?::?(\\d{2}))?");

	private static final Pattern EMAIL = Pattern.compile(
			"[A-Za-z0-9._%+\\-]+@[A-Za-z0-9\\-]+(\\.[A-Za-z0-9\\-]+)*\\.[A-Za-z]{2,}");

	/**
	 * Country table for the phone helpers: ISO code, calling code, trunk prefix ("" when the
	 * country has none in the national form).
	 */
	private static final String[][] COUNTRIES = {
		{ "JP", "81", "0" },
		{ "TW", "886", "0" },
		{ "CN", "86", "0" },
		{ "KR", "82", "0" },
		{ "US", "1", "" },
		{ "CA", "1", "" },
	};

	/** E.164 allows at most 15 digits. */
	private static final int PHONE_MAX_DIGITS = 15;
	/** Encrypt.moriNumberEncode needs at least 7 digits. */
	private static final int PHONE_MIN_DIGITS = 7;

	private FormatUtils326() {
	}

	// ---------------------------------------------------------------------------------------
	// Server dates (UTC)
	// ---------------------------------------------------------------------------------------

	/**
	 * Formats millis as "yyyy-MM-dd HH:mm:ss" in UTC, e.g. 0 gives "1970-01-01 00:00:00".
	 */
	public static String stringDateUTC(long millis) {
		return utcFormat(DATE_TIME_PATTERN).format(new Date(millis));
	}

	/**
	 * Formats the date part of millis as "yyyy-MM-dd" in UTC, the form longDateUTC reads back.
	 */
	public static String stringOnlyDate(long millis) {
		return utcFormat(DATE_PATTERN).format(new Date(millis));
	}

	/**
	 * Parses a UTC server date, "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd", into millis. Null, empty
	 * or unreadable text gives 0, which callers take as "no date".
	 */
	public static long longDateUTC(String s) {
		Date d = parseUTC(s);
		return (d == null) ? 0L : d.getTime();
	}

	/**
	 * Parses s like longDateUTC(s), but as the wall time at the offset timeDiff ("+9:00",
	 * "-5:30"), so "2015-01-02 09:00:00" at "+9:00" gives 2015-01-02 00:00:00 UTC. An empty or
	 * unreadable timeDiff counts as "+0:00"; unreadable s still gives 0.
	 */
	public static long longDateUTC(String s, String timeDiff) {
		Date d = parseUTC(s);
		if (d == null) {
			return 0L;
		}
		return d.getTime() - offsetMillis(timeDiff);
	}

	private static SimpleDateFormat utcFormat(String pattern) {
		SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
		f.setTimeZone(TimeZone.getTimeZone(UTC));
		f.setLenient(false);
		return f;
	}

	private static Date parseUTC(String s) {
		if (s == null) {
			return null;
		}
		String t = s.trim();
		if (t.length() == 0) {
			return null;
		}
		Date d = utcFormat(DATE_TIME_PATTERN).parse(t, new ParsePosition(0));
		if (d == null) {
			d = utcFormat(DATE_PATTERN).parse(t, new ParsePosition(0));
		}
		return d;
	}

	private static long offsetMillis(String timeDiff) {
		if (timeDiff == null) {
			return 0L;
		}
		Matcher m = TIME_DIFF.matcher(timeDiff.trim());
		if (!m.matches()) {
			return 0L;
		}
		long minutes = Integer.parseInt(m.group(2)) * 60L;
		if (m.group(3) != null) {
			minutes += Integer.parseInt(m.group(3));
		}
		if ("-".equals(m.group(1))) {
			minutes = -minutes;
		}
		return minutes * 60L * 1000L;
	}

	// ---------------------------------------------------------------------------------------
	// Display (default locale and time zone)
	// ---------------------------------------------------------------------------------------

	/**
	 * Long date with short time, e.g. "May 1, 2015 10:30 AM".
	 */
	public static String strMatchLongDateTime(long millis) {
		return DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT).format(new Date(millis));
	}

	/**
	 * Long date, e.g. "May 1, 2015".
	 */
	public static String strMatchLongDate(long millis) {
		return DateFormat.getDateInstance(DateFormat.LONG).format(new Date(millis));
	}

	/**
	 * Short time when millis falls on today, short date otherwise.
	 */
	public static String strMatchDateOrTime(long millis) {
		Calendar now = Calendar.getInstance();
		Calendar then = Calendar.getInstance();
		then.setTimeInMillis(millis);
		if (now.get(Calendar.YEAR) == then.get(Calendar.YEAR)
				&& now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR)) {
			return strMatchTime(millis);
		}
		return DateFormat.getDateInstance(DateFormat.SHORT).format(new Date(millis));
	}

	/**
	 * Medium date, e.g. "May 1, 2015".
	 */
	public static String strMatchDate(long millis) {
		return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(millis));
	}

	/**
	 * Short time, e.g. "10:30 AM".
	 */
	public static String strMatchTime(long millis) {
		return DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(millis));
	}

	// ---------------------------------------------------------------------------------------
	// Phone numbers
	// ---------------------------------------------------------------------------------------

	/**
	 * Converts a phone number to international digits (calling code + national number without
	 * the trunk prefix, no '+'). Spaces, '-', '.', '(' and ')' are ignored. A number starting
	 * with '+' is taken as already international and needs no country. Otherwise countryIso
	 * ("JP") gives the calling code; a number that already starts with it (and not with the
	 * trunk prefix) is kept as is. Returns null when the number is null or empty, holds other
	 * characters (an email address, for one), the country is unknown, or the result is not
	 * 7 to 15 digits long.
	 */
	public static String phoneNotoE164(String number, String countryIso) {
		if (number == null) {
			return null;
		}
		String s = number.trim();
		boolean plus = s.startsWith("+");
		String digits = phoneDigits(plus ? s.substring(1) : s);
		if (digits == null) {
			return null;
		}

		String result;
		if (plus) {
			result = digits;
		} else {
			String[] country = findCountry(countryIso);
			if (country == null) {
				return null;
			}
			String code = country[1];
			String trunk = country[2];
			if (trunk.length() > 0 && digits.startsWith(trunk)) {
				result = code + digits.substring(trunk.length());
			} else if (digits.startsWith(code)) {
				result = digits;
			} else {
				result = code + digits;
			}
		}

		if (result.length() < PHONE_MIN_DIGITS || result.length() > PHONE_MAX_DIGITS) {
			return null;
		}
		return result;
	}

	/**
	 * Turns international digits (with or without '+') back into a number for display. A number
	 * of countryIso loses its calling code and gets the trunk prefix back ("819012345678" in JP
	 * gives "09012345678"); any other number is shown as "+" and its digits. Returns null when
	 * e164 is null, empty or not all digits.
	 */
	public static String e164toPhoneNo(String e164, String countryIso) {
		if (e164 == null) {
			return null;
		}
		String s = e164.trim();
		if (s.startsWith("+")) {
			s = s.substring(1);
		}
		if (s.length() == 0 || !allDigits(s)) {
			return null;
		}
		String[] country = findCountry(countryIso);
		if (country != null && s.startsWith(country[1])) {
			String national = s.substring(country[1].length());
			// Chinese mobile numbers (11 digits starting with 1) are dialled without the trunk 0.
			if ("CN".equals(country[0]) && national.length() == 11 && national.startsWith("1")) {
				return national;
			}
			return country[2] + national;
		}
		return "+" + s;
	}

	/**
	 * Returns s without separators, or null when s is empty or holds anything else than digits
	 * and separators.
	 */
	private static String phoneDigits(String s) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c >= '0' && c <= '9') {
				sb.append(c);
			} else if (c != ' ' && c != '-' && c != '.' && c != '(' && c != ')') {
				return null;
			}
		}
		return (sb.length() == 0) ? null : sb.toString();
	}

	private static boolean allDigits(String s) {
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c < '0' || c > '9') {
				return false;
			}
		}
		return true;
	}

	private static String[] findCountry(String countryIso) {
		if (countryIso == null) {
			return null;
		}
		for (String[] country : COUNTRIES) {
			if (country[0].equalsIgnoreCase(countryIso)) {
				return country;
			}
		}
		return null;
	}

	// ---------------------------------------------------------------------------------------
	// Input checks
	// ---------------------------------------------------------------------------------------

	/**
	 * True when s looks like an email address (local part, '@', domain with a dot). Null gives
	 * false.
	 */
	public static boolean emailCheck(String s) {
		return s != null && EMAIL.matcher(s).matches();
	}

	/**
	 * Checks the length and the characters of s. kind is a bit set of the allowed characters:
	 * 1 = ASCII letters, 2 = digits, so 3 = letters and digits. Returns 0 when s passes,
	 * 1 when it is null or shorter than minLen, 2 when it is longer than maxLen, and 3 when it
	 * holds a character kind does not allow.
	 */
	public static int charCheck(String s, int kind, int minLen, int maxLen) {
		if (s == null || s.length() < minLen) {
			return 1;
		}
		if (s.length() > maxLen) {
			return 2;
		}
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			boolean letter = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
			boolean digit = (c >= '0' && c <= '9');
			if (!((letter && (kind & 1) != 0) || (digit && (kind & 2) != 0))) {
				return 3;
			}
		}
		return 0;
	}
}
