/*
 * Wraps an image address and maps any address to the path of its cache file on external storage.
 */
package com.norsato.tcm.domain;

import android.os.Environment;
import android.text.TextUtils;

import com.norsato.tcm.util.MD5Utils;

import java.io.Serializable;

/**
 * An image to cache. url is the remote address; for an image read back from the cache folder it
 * is the file name without extension, which is the MD5 of the address.
 */
public class Image implements Serializable {
	private static final long serialVersionUID = 1L;

	private static final String DIR = "/norsato/images/";
	private static final String EXT = ".img";

	private String url;

	public Image(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * The cache file of a url: the MD5 of the url plus an extension, in the images folder on
	 * external storage. Null for a null or empty url.
	 */
	public static String convertUrl2Local(String url) {
		if (TextUtils.isEmpty(url)) {
			return null;
		}
		// The path is the external storage root, then DIR, then the MD5 of the url, then EXT. The
		// same url always maps to the same file. The folder is not created here.
		return Environment.getExternalStorageDirectory() + DIR + MD5Utils.getMD5(url) + EXT;
	}
}
