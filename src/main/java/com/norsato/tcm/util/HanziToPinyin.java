/*
 * Takes the first non-blank character of a string. ASCII characters are upper-cased as they are.
 * Other characters are encoded in GB2312, the two bytes become a code, and the CODES range that
 * contains the code gives the letter at the same index in LETTERS. Anything that matches nothing
 * gives "#".
 */
package com.norsato.tcm.util;

import java.io.UnsupportedEncodingException;

/**
 * Pinyin initials of Chinese text. GB2312 orders its first-level Hanzi by pinyin, so the initial
 * follows from the range the GB2312 code falls in.
 */
public class HanziToPinyin {
	// first GB2312 code of each initial; no syllable starts with I, U or V
	private static final int[] CODES = { 45217, 45253, 45761, 46318, 46826, 47010, 47297, 47614,
			48119, 49062, 49324, 49896, 50371, 50614, 50622, 50906, 51387, 51446, 52218, 52698,
			52980, 53689, 54481, 55290 };
	/**
	 * CODES has one more entry than LETTERS; its last entry closes the final range, so CODES[i +
	 * 1] never runs past the end.
	 */
	private static final char[] LETTERS = { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'J', 'K', 'L',
			'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'W', 'X', 'Y', 'Z' };

	/**
	 * The upper-case initial of the first character, or "#" when there is none.
	 */
	public static String getFirstLetter(String str) {
		if (str == null || str.trim().length() == 0) {
			return "#";
		}
		char c = str.trim().charAt(0);
		// Digits and punctuation come back unchanged, so "3" stays "3".
		if (c < 0x80) {
			return String.valueOf(Character.toUpperCase(c));
		}
		try {
			byte[] b = String.valueOf(c).getBytes("GB2312");
			// Characters that GB2312 cannot encode become a single replacement byte, so they skip
			// the lookup and give "#".
			if (b.length == 2) {
				// For example, a code of 45300 lies in [45253, 45761) at i = 1 and gives B. Codes
				// below 45217, or at 55290 and above, match no range.
				int code = ((b[0] & 0xff) << 8) | (b[1] & 0xff);
				for (int i = 0; i < LETTERS.length; i++) {
					if (code >= CODES[i] && code < CODES[i + 1]) {
						return String.valueOf(LETTERS[i]);
					}
				}
			}
		} catch (UnsupportedEncodingException e) {
			LogUtils.e("HanziToPinyin", e);
		}
		return "#";
	}
}
