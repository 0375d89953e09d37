/*
 * Wraps an AsyncHttpClient so callers can make blocking requests: syncConnect optionally signs the
 * parameters through EncryptUtils, starts a GET or POST, then waits on lock until
 * MyResponseHandler stores the body in response or an error in throwable and notifies. The
 * constructor sends the string JsonUtils.buildJsonStr builds from HeaderParams as the user-agent
 * header and applies timeouts and the retry policy to the underlying DefaultHttpClient. Since
 * response and throwable are shared instance fields, syncConnect is synchronized so each instance
 * runs one blocking request at a time.
 */
package com.norsato.tcm.util;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.RetryHandler;
import com.norsato.tcm.domain.HeaderParams;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

public class HttpUtils 
{
	private static final String TAG="HttpUtils";
    public final static int MAX_TIME_OUT=15;
    /**
     * In seconds; setConnectTimeLimit multiplies by 1000, so the default 10 gives 10000 ms for
     * both read and connect timeouts.
     */
    private int connectTimeLimit=10;

    private boolean needRetry;
    private static final int RETRY_MAX_COUNT = 4;
    private int retryMaxCouont = RETRY_MAX_COUNT;

    private String response;
    private Throwable throwable;
    private Object lock = new Object();

    private DefaultHttpClient httpClient;
    private HttpRequestRetryHandler mRetryHandler = new HttpRequestRetryHandler()
    {
        @Override
        public boolean retryRequest(IOException exception, int executionCount, HttpContext context)
        {
            // Refuses every retry unless needRetry; otherwise the execution count starts at 1, so
            // a limit of 4 retries after attempts 1 to 3, four attempts at most.
            return !needRetry ? false:(executionCount < retryMaxCouont);
        }
    };

	private AsyncHttpClient client;
    
	//请求方法
	public enum HttpMethod
	{
		GET,POST
	}
	
	public HttpUtils(Context context)
	{
		this(context,false);
	}
	
	public HttpUtils(Context context, boolean needRetry) 
	{
		client = getHttpClient(context);
		// The same underlying client, so the timeout and retry settings below apply to requests
		// sent through client.
		httpClient = (DefaultHttpClient)client.getHttpClient();
		this.needRetry = needRetry;
		
		HeaderParams hp=new HeaderParams(context);
        String header=JsonUtils.buildJsonStr(hp);
        LogUtils.v(TAG, header);
        client.addHeader("user-agent", header);
        
        if(needRetry)
        	setRetryMaxCouont(retryMaxCouont);
        
        setConnectTimeLimit(connectTimeLimit);
	}

	public int getConnectTimeLimit()
	{
		return connectTimeLimit;
	}

	public void setConnectTimeLimit(int connectTimeLimit)
	{
		this.connectTimeLimit = connectTimeLimit;
        
        HttpParams params = httpClient.getParams();
        HttpConnectionParams.setSoTimeout(params,connectTimeLimit*1000);
        HttpConnectionParams.setConnectionTimeout(params,connectTimeLimit*1000);
	}
	
	public boolean isNeedRetry() {
		return needRetry;
	}

	public void setNeedRetry(boolean needRetry) {
		this.needRetry = needRetry;
		
		if(!needRetry){
			// Turning retries off installs mRetryHandler with a limit of 0; turning them on does
			// not reinstall the library handler.
			setRetryMaxCouont(0);
		}
	}

	public HttpRequestRetryHandler getRetryHandler() {
		return mRetryHandler;
	}

	public void setRetryHandler(HttpRequestRetryHandler retryHandler) {
		// The new handler reaches the client only at the next setRetryMaxCouont call, and then
		// only when needRetry is false or the library handler cannot be built.
		this.mRetryHandler = retryHandler;
	}

	public int getRetryMaxCouont() {
		return retryMaxCouont;
	}

	public void setRetryMaxCouont(int retryMaxCouont) {
		this.retryMaxCouont = retryMaxCouont;
		
		HttpRequestRetryHandler handler = mRetryHandler;
		
		if(needRetry){
            try
            {
                // With retries on, the library's RetryHandler is preferred, falling back to the
                // current handler if it can't be created.
                handler = new RetryHandler(retryMaxCouont);
            }
            catch (Exception e)
            {
                LogUtils.e(TAG, e);
                LogUtils.e(TAG, "try to use com.loopj.android.http.RetryHandler,use mRetryHandler instead of it!");
            }
		}
		httpClient.setHttpRequestRetryHandler(handler);
	}

	/**
	 * 同步获取数据
	 * @param url
	 * @param params
	 * @param method
	 * @param needPwd
	 * @param needEncrypt
	 * @return
	 * @throws IOException
	 */
	public synchronized String syncConnect(String url, Map<String, String> params,HttpMethod method,boolean needPwd,boolean needEncrypt) throws IOException 
	{
		// Signing puts a sign entry into the caller's map, so the map must be mutable and is
		// changed by the call.
		if (needEncrypt) 
			encrypt(params, needPwd);
		try 
		{
			RequestParams tempParams = new RequestParams(params);
			MyResponseHandler handler=new MyResponseHandler();
			if (HttpMethod.GET.equals(method)) 
			{
				client.get(url, tempParams, handler);
		    } 
			else 
			{
				client.post(url, tempParams, handler);
				LogUtils.dUrl(TAG,"",params);
			}
			
			synchronized(lock) {
				// Checking under lock keeps a callback that already arrived from being missed; the
				// thread then blocks until a callback notifies, with no wait timeout of its own.
				if(throwable==null&&response==null)
				lock.wait();
			}
			
			// Any failure surfaces as a bare IOException without cause, and throwable is cleared
			// so the next call starts clean.
			if (throwable != null){
				throwable = null;
				throw new IOException();
			}
			
			String result=new String(response);
			// Cleared so the next request waits for its own response.
			response = null;
			return result;
		}catch (Exception e) 
		{
			throw new IOException();
		}
    }
	
	public String getResponse(HttpResponse response) 
	{
		String respStr=null;
		// Only status 200 is read; lines are joined without separators, and any other status or a
		// read error gives null.
		if(response.getStatusLine().getStatusCode() == 200) 
		{
			BufferedReader reader = null;
			try 
			{
				reader=new BufferedReader(new InputStreamReader(response.getEntity().getContent()),4096);
				
				StringBuilder sb = new StringBuilder();
				String s = reader.readLine();
				while (s != null) 
				{
					sb.append(s);
					s = reader.readLine();
				}
				
				respStr=sb.toString();
				
			} catch(Exception e) 
			{
				if(reader!=null)
					try {
						reader.close();
					} catch (IOException ex) {
						LogUtils.e(TAG, ex);
					}
			}
			LogUtils.v(TAG, respStr);
		}
		return respStr;
	}
	
	public String syncConnect(String url, Map<String, String> params,HttpMethod method) throws IOException 
	{
		return syncConnect(url,params,method,false,true);
    }
	
	private void encrypt(Map<String, String> params, boolean needPwd) 
	{
		String sign = EncryptUtils.encrypt(params, needPwd);
		params.put("sign", sign);
	}

	private class MyResponseHandler extends AsyncHttpResponseHandler
	{
		@Override
		public void onFailure(Throwable error, String content) {
			// Stores the error before notifying so the waiting syncConnect sees it on waking.
			throwable = error;
			synchronized(lock)
			{
				lock.notify();
			}
			LogUtils.e(TAG, throwable);
		}
		
		@Override
		public void onStart(String connectParams)
		{
			if(connectParams!=null)
			{
				LogUtils.i(TAG, connectParams);
			}
		}
		
		@Override
		public void onSuccess(String content) 
		{
			if(content != null){
				response = content;
	
				LogUtils.i(TAG, content);
			}else{
				// A null body is treated as a failure.
				throwable = new IOException();
			}
			
			synchronized(lock)
			{
				lock.notify();
			}
		}
	}
	
	public static String encodeUrl(Map<String, String> params) { 
        if (params == null || params.isEmpty()) { 
            return ""; 
        } 

        String str = ""; 
        for (Map.Entry<String, String> entry : params.entrySet()) { 
        	String tem = "null";
        	if(entry.getValue() != null)
        		tem = URLEncoder.encode(entry.getValue());
            str = str + entry.getKey() + "=" + tem + "&"; 
        } 

        str = str.substring(0, str.length() - 1); 
        return str; 
    } 
	
	public static AsyncHttpClient getHttpClient(Context context) 
	{
		AsyncHttpClient client= null;
		boolean isCwap = ContextUtils.isCwap(context);
		// When ContextUtils.isCwap reports true, requests go through a fixed HTTP proxy on port
		// 80.
		if (isCwap) 
		{
			client = new AsyncHttpClient(); 
			HttpHost proxy =new HttpHost("10.0.0.172", 80, "http");
			client.getHttpClient().getParams().setParameter("http.route.default-proxy", proxy); 
		}else 
		{
			client= new AsyncHttpClient();
		}
		return client;
	}

	public AsyncHttpClient getClient() 
	{
		return client;
	}

	public void setClient(AsyncHttpClient client) 
	{
		// Only client is replaced; httpClient still points to the previous client's, so the
		// timeout and retry setters keep acting on that one.
		this.client = client;
	}
}
