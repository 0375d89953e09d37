/*
 * Hashes a string with MD5 over its UTF-8 bytes and renders the digest as hex.
 */
package com.norsato.tcm.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Utils {
	/**
	 * MD5 of the UTF-8 bytes as 32 lower-case hex chars; null for null.
	 */
	public static String getMD5(String str) {
		if (str == null) {
			return null;
		}
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// OR with 0x100 forces three hex digits, so substring(1) keeps two of them with
				// any leading zero. For example, byte 0x0a gives 0x10a, which is "10a" and becomes
				// "0a".
				sb.append(Integer.toHexString((b & 0xff) | 0x100).substring(1));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must support both MD5 and UTF-8, so these wraps are not expected
			// to run.
			throw new RuntimeException(e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
