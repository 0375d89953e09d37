/*
 * Declares the per-provider microblog operations that WeiboServiceFatory instantiates by class
 * name: label, token and binding storage, uid and sending.
 */
package com.norsato.tcm.service;

import com.norsato.tcm.domain.Weibo;
import com.norsato.tcm.domain.WeiboServer;

import java.util.List;

public interface IWeiboService {
	public String getLabel();

	/**
	 * 获取当前微博的Token， 并放置到内存中
	 */
	public void getToken(String token);

	public void saveToken();

	/**
	 * 保存当前的微博token和用户id到数据文件中
	 */
	public void saveBinding();

	public List<WeiboServer> getSurpportedWeiboServer();

	public void sendWeibo(Weibo weibo);

	public void unbind();

	public boolean hasBound();

	public String bind();

	public String getUid();
}
