/*
 * Runs a three-legged OAuth 1.0 handshake against the Kaixin API and then signs REST calls with
 * the resulting access token. One shared instance holds the request-token pair and the
 * access-token pair in memory. getRequestToken fills the request pair; the caller then passes that
 * pair and the verifier to getAccessToken, which fills the access pair; request and uploadContent
 * read the access pair on every call. Signing and transport are left to Util.generateURLParams and
 * Util.openUrl, and loadStorage, updateStorage and clearStorage mirror the access pair into
 * private SharedPreferences so a session can outlive the process.
 */
package com.lanterel.connect;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Map;

/**
 * Manages Kaixin OAuth authorization, token storage and REST requests.
 */
public class Kaixin {
	/**
	 * The request method of OAUTH
	 */
	public static final String GET_METHOD = "GET";
	public static final String POST_METHOD = "POST";
	
	/**
	 * Public and mutable, and read on every signing call, so a change affects every later request
	 * made through the singleton.
	 */
	public static String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
	public static String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";
	
	/**
	 * The Kaixin API End-point.
	 */
	private static String KX_ACCESS_TOKEN_URL = "http://api.kaixin001.com/oauth/access_token";
	public static final String KX_AUTHORIZE_URL = "http://api.kaixin001.com/oauth/authorize";
	private static final String KX_REQUEST_TOKEN_URL = "http://api.kaixin001.com/oauth/request_token";
	private static String KX_REST_URL = "http://api.kaixin001.com";
	
	/**
	 * Version information 1.0
	 */
	public static final String OAUTH_VERSION = "1.0";
	
	/**
	 * The token keys
	 */
	private static final String OUATH_TOKEN = "oauth_token";
	private static final String OUATH_TOKEN_SECRET = "oauth_token_secret";
	private static final String OUATH_TOKEN_VERIFIER = "oauth_verifier";
		
	/**
	 * The Kaixin Single Instance
	 */
	private static Kaixin instance = null;
	
	/**
	 * The temp holders for tokens
	 */
	private String mRequestToken	= null;
	/**
	 * The request pair is set by getRequestToken; the verifier is only stored and returned, never
	 * read elsewhere in this class; the access pair is set by getAccessToken or loadStorage and
	 * read by request, uploadContent and updateStorage.
	 */
	private String mRequestTokenSecret	= null;
	private String mRequestTokenVerifier = null;
	private String mAccessToken		= null;
	private String mAccessTokenSecret	= null;

	/**
	 * Private, so getInstance is the only way to obtain an object.
	 */
	private Kaixin() {
		
	}
	
	/**
	 * 单件
	 * Single Instance
	 * @return the singleton Kaixin instance
	 */
	public static synchronized Kaixin getInstance() {
		// Created lazily on the first call; the method-level lock makes concurrent first calls
		// share one instance.
		if (instance == null) {
			instance = new Kaixin();
		}
		return instance;
	}

	/**
	 * 获取Request Token 
	 * Get Request Token. 
	 * @param context
	 * 			The Android Context
	 * @param callback
	 * 			callback URL
	 * @param permissions
	 * 			requested permissions, joined into the scope parameter
	 * @return true if push successfully, otherwise false.
	 * @throws IOException
	 */
	public boolean getRequestToken(Context context, String callback, String[] permissions) throws IOException {
		Bundle params = new Bundle();
        params.putString("oauth_callback", callback);
        // A null or empty array leaves scope out entirely; otherwise the entries are joined with
        // spaces, e.g. {"a","b"} gives scope "a b".
        if (permissions != null && permissions.length > 0) {
        	String scope = TextUtils.join(" ", permissions);
        	params.putString("scope", scope);
        }
		
		// Signed with the consumer credentials only: the token secret argument is null because no
		// token exists yet at this stage.
		params = Util.generateURLParams(KX_REQUEST_TOKEN_URL, Kaixin.GET_METHOD, params, CONSUMER_KEY, CONSUMER_SECRET, null);
		
		String response = Util.openUrl(context, KX_REQUEST_TOKEN_URL, Kaixin.GET_METHOD, params, null);
		
		// A null body is reported as false, while IO failures still propagate as IOException.
		if (response == null) {
			return false;
		}
		
		// The body is form-encoded, so it is decoded into key/value pairs; both the token and the
		// secret must be present, otherwise the stored request pair is left as it was.
		Bundle tokens = Util.decodeUrl(response);
		String ot = (String) tokens.get(OUATH_TOKEN);
		String ots = (String) tokens.get(OUATH_TOKEN_SECRET);
		
		if (ot == null || ots == null) {
			return false;
		}
		
		setRequestToken(ot);
		setRequestTokenSecret(ots);
		return true;
	}
	
	/**
	 * 获取Access Token
	 * Get Access Token when generate parameters, after get Access Token, old
	 * Request Token have expired , reset to Access Token values
	 * @param ot
	 * 			The oauth token
	 * @param ots
	 * 			The oauth token secret
	 * @param oauthVerifier
	 * 			The oauth verifier
	 * @return true if push successfully, otherwise false.
	 * @throws IOException
	 */
	public boolean getAccessToken(Context context, String ot, String ots, String oauthVerifier) throws IOException {
		// ots is not put into params here; it is handed to generateURLParams as the token-secret
		// argument for signing.
		Bundle params = new Bundle();
        params.putString(OUATH_TOKEN, ot);
        params.putString(OUATH_TOKEN_VERIFIER, oauthVerifier);
		
		params = Util.generateURLParams(KX_ACCESS_TOKEN_URL, Kaixin.GET_METHOD, params, CONSUMER_KEY, CONSUMER_SECRET, ots);
		
		String response = Util.openUrl(context, KX_ACCESS_TOKEN_URL, Kaixin.GET_METHOD, params, null);
		
		if (response == null) {
			return false;
		}
		
		// The same oauth_token and oauth_token_secret keys carry the access pair in this response;
		// the request-pair fields are not cleared afterwards.
		Bundle tokens = Util.decodeUrl(response);
		String at = (String) tokens.get(OUATH_TOKEN);
		String ats = (String) tokens.get(OUATH_TOKEN_SECRET);
		
		if (at == null || ats == null) {
			return false;
		}
		
		setAccessToken(at);
		setAccessTokenSecret(ats);
		return true;
	}
	
	/**
	 * 设置请求令牌
	 * Keep access key from authorizeCallback
	 * @param	requestToken
	 */
	public void setRequestToken(String requestToken) {
		this.mRequestToken = requestToken;	
	}
		
	/**
	 * 获取请求令牌
	 * Get Request Token
	 * @return requestToken
	 */
	public String getRequestToken() {
		return mRequestToken;
	}
	
	/**
	 * 设置请求令牌密钥
	 * Keep access secret from authorizeCallback
	 * @param requestTokenSecret
	 */
	public void setRequestTokenSecret(String requestTokenSecret) {
		this.mRequestTokenSecret = requestTokenSecret;
	}
	
	/**
	 * 获取请求令牌密钥
	 * Get Request Token Secret
	 * @return requestTokenSecret
	 */
	public String getRequestTokenSecret() {
		return mRequestTokenSecret;
	}
	
	/**
	 * 设置请求密钥密文
	 * Set oauth_verifier
	 * @param oauthVerifier
	 */
	public void setRequestTokenVerifier(String oauthVerifier) {
		this.mRequestTokenVerifier = oauthVerifier;
	}
	
	/**
	 * 获取请求密钥密文
	 * Get oauth_verifier
	 * @return oauthVerifier
	 */
	public String getRequestTokenVerifier() {
		return mRequestTokenVerifier;
	}
	
	/**
	 * 判断是否存在访问令牌
	 * Check if getAccessToken is valid
	 *
	 * @return true if pass validation
	 */
	public boolean isSessionValid() {
		// Only checks that both access fields are non-null; no expiry or server check is made.
		return (getAccessToken() != null && mAccessTokenSecret != null);
	}
		
	/**
	 * 设置访问令牌
	 * Keep access key from authorizeCallback 
	 * @param	accessToken
	 */
	public void setAccessToken(String accessToken) {
		this.mAccessToken = accessToken;	
	}
		
	/**
	 * 获取访问令牌
	 * @return accessToken
	 */
	public String getAccessToken() {
		return mAccessToken;
	}
	
	/**
	 * 设置访问令牌密钥
	 * Keep access secret from authorizeCallback
	 * @param accessTokenSecret
	 */
	public void setAccessTokenSecret(String accessTokenSecret) {
		this.mAccessTokenSecret = accessTokenSecret;
	}
	
	/**
	 * 获取访问令牌密钥
	 * @return accessTokenSecret
	 */
	public String getAccessTokenSecret() {
		return mAccessTokenSecret;
	}
		
	/**
	 * 上传内容
	 * Uploads content to Kaixin with a POST request.
	 *
	 * @param context The Android Context to use
	 *
	 * @param restInterface rest api url
	 * 
	 * @param params The parameters for the request
	 * 
	 * @param uploadObject The objects to upload
	 *
	 * @return The JSON returned by server.
	 * @throws IOException 
	 * @throws MalformedURLException 
	 * @throws FileNotFoundException 
	 */
	public String uploadContent(Context context, String restInterface, Bundle params, Map<String, Object> uploadObject)
			throws FileNotFoundException, MalformedURLException, IOException {
		// A null Bundle is replaced; a caller's Bundle is changed in place, so any oauth_token or
		// oauth_version entries it already had are overwritten.
		if (params == null) {
			params = new Bundle();
		}
		// Without a session getAccessToken returns null, and that null is put into params as it
		// is.
		params.putString(OUATH_TOKEN, getAccessToken());
		params.putString("oauth_version", OAUTH_VERSION);		
		
		// The target is the base URL with restInterface appended, so restInterface must start with
		// a slash, e.g. "/rest/users/me".
		params = Util.generateURLParams(KX_REST_URL + restInterface, 
				Kaixin.POST_METHOD, params, CONSUMER_KEY, CONSUMER_SECRET, mAccessTokenSecret);
		
		// The same joined URL is used for signing and for sending; uploadObject is passed through
		// to openUrl, where request passes null.
		return Util.openUrl(context, KX_REST_URL + restInterface, Kaixin.POST_METHOD, params, uploadObject);
	}

	/**
	 * 操作指定的开心ＳＮＳ的ＡＰＩ接口，并获得返回结果
	 * 
	 * Perform rest api of Kaixin,such as: /rest/users/me
	 * 
	 * 
	 * @param context
	 *            The Android Context that will be used for the request
	 * @param restInterface
	 *            rest api url
	 * @param params
	 *            The parameters for the request
 	 * @param httpMethod
	 * 			  Hypertext Transfer Protocol method: GET
	 * 
	 * @return A String response to parse. In general, these results should be
	 *		parsed using org.json (android built in)
	 * @throws MalformedURLException
	 *             if accessing an invalid endpoint
	 * @throws IOException
	 *             if a network error occurs
	 */
	public String request(Context context, String restInterface, Bundle params, String httpMethod) 
			throws FileNotFoundException, MalformedURLException, IOException {
		// Same preparation as uploadContent, except that the caller chooses httpMethod, and that
		// one value feeds both the signature and the transport so the two always match.
		if (params == null) {
			params = new Bundle();
		}
		
		params.putString(OUATH_TOKEN, getAccessToken());
		params.putString("oauth_version", OAUTH_VERSION);
		
		params = Util.generateURLParams(KX_REST_URL + restInterface,
							httpMethod, params, CONSUMER_KEY, CONSUMER_SECRET, mAccessTokenSecret);
		return Util.openUrl(context, KX_REST_URL + restInterface, httpMethod, params, null);
	}

    /**
     * Keys of the private preferences file that mirrors the access pair.
     */
    private static final String KAIXIN_SDK_STORAGE = "kaixin_sdk_storage";
    private static final String KAIXIN_SDK_STORAGE_ACCESS_TOKEN = "kaixin_sdk_storage_access_token";
    private static final String KAIXIN_SDK_STORAGE_ACCESS_TOKEN_SECTRE = "kaixin_sdk_storage_access_token_secret";
    /**
     * Restores the access pair only when both values are stored; if either is missing, the
     * in-memory fields are left untouched and false is returned.
     */
    public boolean loadStorage(Context context) {
        SharedPreferences sp = context.getSharedPreferences(KAIXIN_SDK_STORAGE, Context.MODE_PRIVATE);
        String accessToken = sp.getString(KAIXIN_SDK_STORAGE_ACCESS_TOKEN, null);
        if (null != accessToken) {
            String accessTokenSecret = sp.getString(KAIXIN_SDK_STORAGE_ACCESS_TOKEN_SECTRE, null);
            if (null != accessTokenSecret) {
                mAccessToken = accessToken;
                mAccessTokenSecret = accessTokenSecret;
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the in-memory access pair only when both halves are set, otherwise removes the stored
     * values, so a half-set pair never reaches storage; the return value tells whether anything
     * was written.
     */
    public boolean updateStorage(Context context) {
        boolean bUpdate = false;
        SharedPreferences sp = context.getSharedPreferences(KAIXIN_SDK_STORAGE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        if (null != mAccessToken && null != mAccessTokenSecret) {
            editor.putString(KAIXIN_SDK_STORAGE_ACCESS_TOKEN, mAccessToken);
            editor.putString(KAIXIN_SDK_STORAGE_ACCESS_TOKEN_SECTRE, mAccessTokenSecret);
            bUpdate = true;
        } else {
            // clearStorage opens and commits its own editor, so the outer editor below then
            // commits with no changes.
            clearStorage(context);
        }
        editor.commit();
        return bUpdate;
    }

    /**
     * Removes only the two stored keys and leaves the in-memory tokens as they are, so
     * isSessionValid can still return true after this call.
     */
    public void clearStorage(Context context) {
        SharedPreferences sp = context.getSharedPreferences(KAIXIN_SDK_STORAGE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(KAIXIN_SDK_STORAGE_ACCESS_TOKEN);
        editor.remove(KAIXIN_SDK_STORAGE_ACCESS_TOKEN_SECTRE);
        editor.commit();
    }
}
