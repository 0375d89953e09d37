// Stand-in for com.tencent.tauth.bean.OpenId (QQ open API SDK): the user's openid.
package com.tencent.tauth.bean;

public class OpenId {
	private String openId;

	public OpenId(String openId) {
		this.openId = openId;
	}

	public String getOpenId() {
		return openId;
	}
}
