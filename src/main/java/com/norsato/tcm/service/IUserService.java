package com.norsato.tcm.service;

import com.norsato.tcm.domain.Grade;
import com.norsato.tcm.domain.RegistRaffle;
import com.norsato.tcm.domain.TmpMerchant;
import com.norsato.tcm.domain.User;
import com.norsato.tcm.exception.ServerExeption;

import java.io.IOException;
import java.io.InterruptedIOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

/**
 * LoadUserInfo reads only the local database. Use loadUserFromServer to refresh. login(String,
 * String) returns a boolean, while login(User) is void; both report failure only through their
 * exceptions.
 */
public interface IUserService {
	/**
	 * 判断用户是否已经登陆过此程序
	 * 
	 * @return
	 */
	public abstract boolean everLogined();

	/**
	 * InterruptedIOException is listed, but IOException already covers it as its superclass.
	 */
	public abstract void feedback(User user, Grade grade)
			throws ClientProtocolException, InterruptedIOException, IOException,
			ServerExeption, JSONException;

	/**
	 * 保存用户的信息
	 */
	public abstract void saveUserInfo();

	/**
	 * 清除用户操作
	 */
	public abstract void clearUser();

	/**
	 * 从本地数据库读取用户信息，不会发起网络连接。
	 * <p />
	 * 
	 * loadUser处会判断本地数据为空时加载数据
	 *  （注：当前用户不再更换，所以loadUser处只在user为空情况下加载）,
	 *  每次登录成功时，用户数据都会更新，无需这里再刷新
	 *  <p/>
	 *  如果确要更新用户数据，请调用 {@link #loadUserFromServer()}
	 * @return
	 */
	public abstract User LoadUserInfo();

	/**
	 * 从服务器端读取用户信息
	 * 
	 * @throws ClientProtocolException
	 * @throws InterruptedIOException
	 * @throws IOException
	 * @throws JSONException
	 * @throws ServerExeption
	 */
	public abstract User loadUserFromServer() throws ClientProtocolException,
			InterruptedIOException, IOException, JSONException, ServerExeption;

	/**
	 * 判断注册抽奖是否中奖
	 * 
	 * @return
	 * @throws JSONException
	 * @throws ServerExeption
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws InterruptedIOException
	 */
	public abstract User checkRegistOver() throws ClientProtocolException,
			InterruptedIOException, IOException, JSONException, ServerExeption;

	/**
	 * InterruptedIOException is not declared, but as an IOException subclass it can still arrive.
	 */
	public abstract RegistRaffle regist(String phone, String passWord)
			throws ClientProtocolException, IOException, JSONException,
			ServerExeption;

	/**
	 * 临时账户转正 会员
	 * @param m
	 * @return
	 * @throws IOException
	 * @throws ClientProtocolException
	 * @throws JSONException
	 * @throws ServerExeption
	 */
	public abstract boolean toBeMember(TmpMerchant m)
			throws ClientProtocolException, InterruptedIOException, IOException,
			JSONException, ServerExeption;

	/**
	 * 
	 * @param tmpMerchant
	 * @param bizNo
	 * @throws JSONException
	 * @throws ServerExeption
	 * @throws ClientProtocolException
	 * @throws InterruptedIOException
	 * @throws IOException
	 */
	public abstract void updatMemberInfo(TmpMerchant tmpMerchant, String bizNo)
			throws ClientProtocolException, InterruptedIOException, IOException,
			JSONException, ServerExeption;

	/**
	 * 
	 * @param u
	 * @return
	 * @throws IOException
	 * @throws ClientProtocolException
	 * @throws ServerExeption
	 * @throws JSONException
	 */
	public abstract boolean thirdpartyLogin(User u)
			throws ClientProtocolException, IOException, ServerExeption,
			JSONException;

	/**
	 * 通过新浪微博或其他类型快捷登录后修改个人中心信息
	 * @param snsmobile
	 * @param code
	 * @throws IOException
	 * @throws ClientProtocolException
	 * @throws ServerExeption
	 * @throws JSONException
	 */
	public abstract boolean updateAccountForSns(String snsmobile, String code)
			throws ClientProtocolException, IOException, ServerExeption,
			JSONException;

	/**
	 * Declared void. Whatever it loads is not returned to the caller.
	 */
	public abstract void getAccountInfo() throws ClientProtocolException,
			InterruptedIOException, IOException, JSONException, ServerExeption;

	/**
	 * 更新用户信息
	 * @param u
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws ServerExeption
	 * @throws JSONException
	 */
	public abstract void updateAccount(User u) throws ClientProtocolException,
			IOException, ServerExeption, JSONException;

	/**
	 * 简单登录
	 * 
	 * @param uid
	 * @param type
	 * @return
	 */
	public abstract boolean login(String uid, String type)
			throws ClientProtocolException, IOException, ServerExeption, JSONException;

	/**
	 * 
	 * @param u
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws ServerExeption
	 * @throws JSONException
	 */
	public abstract void login(User u) throws ClientProtocolException,
			IOException, ServerExeption, JSONException;

	/**
	 * The only network call here that does not declare ServerExeption.
	 */
	public abstract String getValidcode(String phone, String code)
			throws ClientProtocolException, IOException, JSONException;

	/**
	 * The merchant id alone is passed in. The answer comes back as a boolean.
	 */
	public abstract boolean checkToBeMember(String merchantId)
			throws ClientProtocolException, InterruptedIOException, IOException,
			JSONException, ServerExeption;

	/**
	 * The result comes back through the passed user, if anywhere, since the method returns
	 * nothing.
	 */
	public abstract void retrieveValidcode(User user)
			throws ClientProtocolException, InterruptedIOException, IOException,
			ServerExeption, JSONException;

	public abstract void resetPsw(User user, String validCode)
			throws ClientProtocolException, InterruptedIOException, IOException,
			ServerExeption, JSONException;
}
