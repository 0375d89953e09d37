/*
 * Static holders for the latest version's description, code and name, plus a fixed download
 * address constant.
 */
package com.norsato.tcm.domain;

public class Version {
	public static String updateDescription;
	public static int versionCode;
	public static String versionName;
	public static final String DOWNLOAD_URL = "http://mapi.walletapp.example:80/tcm.php?mod=version&ac=get_last";

}
