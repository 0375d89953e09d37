/*
 * Recomputes the request signature with its own MD5 helper and compares it with
 * EncryptUtils.encrypt, once for a plain call and once for a password call.
 */
package com.norsato.tcm.util;

import static org.junit.Assert.assertEquals;

import com.norsato.tcm.MyApplication;
import com.norsato.tcm.TcmTestRunner;
import com.norsato.tcm.domain.User;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The request signature HttpUtils adds as "sign": MD5 of the parameters in key order, URL-encoded, then "sn=" and the secret. */
@RunWith(TcmTestRunner.class)
public class EncryptUtilsTest {
	private static final String SECRET = "YOUR_SECRET_KEY";

	private static String md5(String s) throws Exception {
		byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
		// Signum 1 makes BigInteger read the digest as unsigned, and %032x pads with zeros, so a
		// digest that starts with zero bytes still gives 32 hex digits.
		return String.format("%032x", new BigInteger(1, d));
	}

	/**
	 * Takes alternating key and value arguments; an odd count throws on the last key.
	 */
	private static Map<String, String> params(String... kv) {
		Map<String, String> m = new HashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2)
			m.put(kv[i], kv[i + 1]);
		return m;
	}

	/** Parameters go in key order, values URL-encoded as UTF-8, each followed by "&". */
	@Test
	public void signsParamsInKeyOrderWithSecret() throws Exception {
		MyApplication.user = new User();
		Map<String, String> p = params("mod", "merchant", "ac", "get_list", "city", "上海", "search", "a b", "type", "1");
		// The keys sort as ac, city, mod, search, type; 上海 is written as its percent-encoded UTF-8
		// bytes, and the space in "a b" becomes "+" under form encoding.
		String pre = "ac=get_list&city=%E4%B8%8A%E6%B5%B7&mod=merchant&search=a+b&type=1&sn=" + SECRET;
		assertEquals(md5(pre), EncryptUtils.encrypt(p, false));
	}

	/** With needPwd the logged-in user's password is appended to the secret; without it, it is not. */
	@Test
	public void passwordCallsAppendUserPasswordToSecret() throws Exception {
		User u = new User();
		u.setPsw("5f4dcc3b5aa765d61d8327deb882cf99");
		MyApplication.user = u;
		Map<String, String> p = params("mod", "account", "ac", "login", "account_id", "a1");
		String pre = "ac=login&account_id=a1&mod=account&sn=" + SECRET;
		assertEquals(md5(pre + u.getPsw()), EncryptUtils.encrypt(p, true));
		assertEquals(md5(pre), EncryptUtils.encrypt(p, false));
	}
}
