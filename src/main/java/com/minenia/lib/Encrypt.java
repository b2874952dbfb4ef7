package com.minenia.lib;

import com.evrofen.lib.base.StringUtils326;

public class Encrypt {
	/**
	 * Non-numeric input, including the empty pn of email registrations, a sign or fewer than seven
	 * digits, returns "". The output starts with a 5-digit checksum of "1" plus the digits.
	 */
	public static final String moriNumberEncode(String number) {
		String s = "";

		try {
			Long.valueOf(number);
		}
		catch (NumberFormatException e) {
			return s;
		}
		// Swapping indexes 5 and 7 needs at least seven input digits, and a sign is no digit.
		if (!number.matches("[0-9]{7,}")) {
			return s;
		}

		char[] ch = new StringBuilder("1").append(number).toString().toCharArray();
		int sum = 99999;
		for (char c : ch) {
			sum += Integer.valueOf(String.valueOf(c));
		}
		String sumStr = StringUtils326.right(String.valueOf((sum + 251) * 3), 5);
		char dmy = ch[5];
		ch[5] = ch[7];
		ch[7] = dmy;
		String chgStr = String.valueOf((Long.valueOf(String.valueOf(ch)) - 2383162196L) * 71L);
		long chgNumber = Long.valueOf(new StringBuilder(chgStr.substring(0, 3)).append(String.valueOf(7)).append(chgStr.substring(3, 6)).append(String.valueOf(2)).append(chgStr.substring(6)).toString());
		chgNumber *= 3;
		s = new StringBuilder(sumStr).append(String.valueOf(chgNumber)).toString();
		return s;
	}
}
