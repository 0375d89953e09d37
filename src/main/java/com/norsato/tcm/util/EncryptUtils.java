/*
 * Produces a request signature: entries are sorted by ComparableMap's ordering, written as
 * key=URL-encoded value each followed by &, closed with sn=encoded secret, and the MD5 of that
 * string is returned. With needPwd and a user whose password is set, the password is appended to
 * the fixed key.
 */
package com.norsato.tcm.util;

import com.norsato.tcm.MyApplication;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** 
* 加密工具类 <br/> 
*/
public class EncryptUtils {
    private static final String TAG="EncryptUtils";

	public static String encrypt(Map<String, String> param, boolean needPwd) {
		
		String secrteKey = getSecretkey(needPwd);

		List<ComparableMap> comparableMaps = new ArrayList<ComparableMap>();
		for (Map.Entry<String, String> entry : param.entrySet()) {
			comparableMaps.add(new ComparableMap(entry.getKey(), entry.getValue()));
		}
		Collections.sort(comparableMaps);

		StringBuilder prestr = new StringBuilder();

		if (comparableMaps != null) {
			for (ComparableMap map : comparableMaps) {
				if (map.getValue() != null) {
					// A null value adds only the &, so its key is left out of the signed string.
					prestr.append(map.getKey()).append("=").append(URLEncoder.encode(map.getValue()));
				}
				prestr.append("&");
			}
			prestr.append("sn").append("=").append(URLEncoder.encode(secrteKey));
		}

		return MD5Utils.getMD5(prestr.toString());
	}

	private static String getSecretkey(boolean needPwd) {
		
		StringBuilder key = new StringBuilder();
		key.append("YOUR_SECRET_KEY");
		
		if(needPwd && MyApplication.user != null && MyApplication.user.getPsw() != null)
			key.append(MyApplication.user.getPsw());
		
		return key.toString();
	}
}
