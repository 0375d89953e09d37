/*
 * A serializable post whose text is fixed by the constructor, with an optional image and an
 * account's token and secret. The sharing services also build one with null text just to pass a
 * token pair to their DAO.
 */
package com.norsato.tcm.domain;

import java.io.Serializable;

/**
 * A post to a social network, and the token and secret that post it.
 */
public class Weibo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String content;
	private ImageFile img;
	private String token;
	private String secret;

	/**
	 * Content has no setter, so it can only be given here.
	 */
	public Weibo(String content) {
		this.content = content;
	}

	public String getContent() {
		return content;
	}
	public ImageFile getImg() {
		return img;
	}
	public void setImg(ImageFile img) {
		this.img = img;
	}
	public String getToken() {
		return token;
	}
	public void setToken(String token) {
		this.token = token;
	}
	public String getSecret() {
		return secret;
	}
	public void setSecret(String secret) {
		this.secret = secret;
	}
}
