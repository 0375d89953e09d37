package com.norsato.tcm.service;

import com.norsato.tcm.domain.Image;
import com.norsato.tcm.exception.ServerExeption;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

/**
 * Adds image download, cancellation and share content on top of ICouponService.
 */
public interface ICouponServiceOnline extends ICouponService {
	/**
	 * Sends the coupon discount to email and reports failure through exceptions. The list overload
	 * below declares none.
	 */
	public abstract void download(String discount, String email) throws ClientProtocolException, InterruptedIOException, IOException,
			JSONException, ServerExeption;

	public abstract List<Image> getImagesToDownload(String city)
			throws ClientProtocolException, InterruptedIOException, IOException,
			JSONException, ServerExeption;

	/**
	 * Takes the DownloadTask that runs the work; the same task is what cancelDownload receives.
	 */
	public abstract void download(List<Image> lst, DownloadTask task);

	/**
	 * 取消下载
	 * 
	 * @param task
	 */
	public void cancelDownload(DownloadTask task);

	/**
	 * 通过优惠劵id及其类型获取用以分享所用到的内容(参数)
	 * 
	 * @param content
	 * @param merchantId
	 * @return Map<String,String>
	 */
	public Map<String, String> getSharedContent(String content, String merchantId)
			throws ClientProtocolException, InterruptedIOException, IOException,
			JSONException, ServerExeption;

}
