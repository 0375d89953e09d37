/*
 * Static constants for QQ sign-in, plus mutable static slots that hold the access token and open
 * id.
 */
package com.norsato.tcm.domain;

public class QQLogin {

	public static final String APPID = "YOUR_QQ_APP_ID";
	public static final String CALLBACK = "auth://auth.qq.com";
	public static final String SCOPE ="get_user_info,get_user_profile,add_share,add_topic,list_album,upload_pic,add_album,add_t,add_pic_t";
	public static String ACCESSTOKEN;
	public static String OPENID;
}
