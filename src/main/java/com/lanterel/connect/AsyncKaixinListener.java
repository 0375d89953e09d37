package com.lanterel.connect;

/**
 * 异步请求的回调接口
 * Listener for async requests
 */
public interface AsyncKaixinListener
{
	/**
	 * 请求完成的回调
	 * Called when a request completes with the given response.
	 *
	 * Executed by a background thread: do not update the UI in this method.
	 * 在后台线程里执行，不能更新UI
	 * @param response the request response
	 * @param state the state initially passed into the request
	 */
	public void onRequestComplete(String response, Object state);
	
	/**
	 * 请求遇到错误的回调
	 * Called when a kaixin server error occurs.
	 *
	 * Executed by a background thread: do not update the UI in this method.
	 * 在后台线程里执行，不能更新UI
	 * @param e the exception
	 * @param state the state initially passed into the request
	 */
	public void onRequestError(KaixinError e, Object state);

    /**
     * 请求网络错误时的回调
     * Called when a network error occurs.
     *
     * Executed by a background thread: do not update the UI in this method.
     * 在后台线程里执行，不能更新UI
     * @param e the exception
     * @param state the state initially passed into the request
     */
    public void onRequestNetError(Throwable e, Object state);
}
