/*
 * Wraps the account, membership and feedback calls to the app server behind IUserService. Each
 * method fills a parameter map with a mod and ac pair that names the server action, adds its own
 * fields, and sends it by GET to the same endpoint. It then passes the reply text to a matching
 * JsonUtils method, which either parses it or, through valiadate, checks it. Many calls read and
 * update the static MyApplication.user. saveUserInfo mirrors that object into local storage
 * through UserDaoImpl. The member and account-update calls send MyApplication.user's id as
 * account_id, so that id must be filled in before they run.
 */
package com.norsato.tcm.service.impl;

import android.content.Intent;

import com.norsato.tcm.MyApplication;
import com.norsato.tcm.dao.IUserDao;
import com.norsato.tcm.dao.impl.UserDaoImpl;
import com.norsato.tcm.domain.Grade;
import com.norsato.tcm.domain.RegistRaffle;
import com.norsato.tcm.domain.TmpMerchant;
import com.norsato.tcm.domain.User;
import com.norsato.tcm.exception.ServerExeption;
import com.norsato.tcm.service.IUserService;
import com.norsato.tcm.util.DeviceInfoUtils;
import com.norsato.tcm.util.HttpUtils;
import com.norsato.tcm.util.JsonUtils;
import com.norsato.tcm.util.LogUtils;
import com.norsato.tcm.util.MD5Utils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class UserServiceImpl implements IUserService {
    private static final String TAG = "UserServiceImpl";
    /**
     * Supplies device info to DeviceInfoUtils, the context for the http helper and dao, and the
     * sender for membership broadcasts.
     */
    private MyApplication myApp;
    private IUserDao userDao;
    /**
     * One helper serves every request in this class except thirdpartyLogin, which builds its own.
     */
    private HttpUtils httpUtils;


    public UserServiceImpl(MyApplication myApp){
        this.myApp = myApp;
        userDao = new UserDaoImpl(myApp);
        httpUtils = new HttpUtils(myApp);
    }


    public RegistRaffle regist(String tel, String pass)
            throws ClientProtocolException, IOException, JSONException, ServerExeption{

        Map<String, String> params = new HashMap<String, String>();
        params.put("mod", "account");
        params.put("ac", "register");
        // Each field is read from a freshly built DeviceInfoUtils on myApp, so serial and model
        // come from two separate instances.
        params.put("mserial", new DeviceInfoUtils(myApp).deviceID);
        params.put("mmodel", new DeviceInfoUtils(myApp).deviceName);
        params.put("mtype", "android");
        // The phone number is sent both as the token and as the mobile.
        params.put("token", tel);
        params.put("mobile", tel);
        params.put("password", pass);


        // Unlike most calls here, regist and login pass two extra true flags to syncConnect.
        String jsonStr = httpUtils.syncConnect("http://mapi.appserver.example:80/tcm.php", params, HttpUtils.HttpMethod.GET,
                true, true);

        // The reply is parsed first, so if parsing throws, the password is never copied onto the
        // shared user.
        RegistRaffle raffle = JsonUtils.regist(jsonStr);
        MyApplication.user.setPsw(pass);
        return raffle;
    }
    /**
     * When code is null the validcode field is left out, so the same register-use request is sent
     * either with or without a code; the returned string comes from JsonUtils.getValidcode.
     */
    public String getValidcode(String tel, String code) throws ClientProtocolException, IOException,
            JSONException {
        Map<String, String> params = new HashMap<String, String>();
        params.put("mod", "account");
        params.put("ac", "validcode");
        params.put("mobile", tel);
        if (code != null) {
            params.put("validcode", code);
        }
        params.put("mtype", "android");
        params.put("token", tel);
        params.put("use", "register");

        String jsonStr = httpUtils.syncConnect("http://mapi.appserver.example:80/tcm.php", params, HttpUtils.HttpMethod.GET);
        return JsonUtils.getValidcode(jsonStr);
    }
    /**
     * Concatenates the device id and the SIM subscriber id with no separator, e.g. "abc" and "460"
     * give "abc460"; a null subscriber id becomes the text "null" by Java string concatenation.
     */
    private String getSubscriber() {
        DeviceInfoUtils deviceInfo = new DeviceInfoUtils(myApp);
        String subscriberId = deviceInfo.simIMSI;
        String deviceId = deviceInfo.deviceID;
        return deviceId + subscriberId;
    }
    public void login(User user)
            throws ClientProtocolException, IOException, ServerExeption, JSONException{
        Map<String, String> params = new HashMap<String, String>();
        params.put("mod", "account");
        params.put("ac", "login");


        // With no account id yet, the user is identified by mobile and password; once an id is
        // known, only account_id is sent and no password goes out.
        if (user.getId() == null) {
            params.put("mobile", user.getTel());
            params.put("password", user.getPsw());
        } else {
            params.put("account_id", user.getId());
        }
        params.put("mtype", "android");
        // Both the push id and the token are set to the phone number, in either branch.
        user.setPushId(user.getTel());
        params.put("token", user.getTel());

        String jsonStr = httpUtils.syncConnect("http://mapi.appserver.example:80/tcm.php", params, HttpUtils.HttpMethod.GET, true, true);
        // The same user object goes to JsonUtils.login and then to myApp.login, so whatever
        // parsing writes into it is what the application records; a parse exception stops before
        // myApp.login.
        JsonUtils.login(jsonStr, user, myApp);

        myApp.login(user);
    }

    /**
     * Looks up the account linked to an external uid and type. The returned flag is whatever
     * JsonUtils.thirdpartyLogin reports from the reply.
     */
    public boolean thirdpartyLogin(User user)
            throws ClientProtocolException, IOException, ServerExeption, JSONException{
        Map<String, String> params = new HashMap<String, String>();
        params.put("mod", "account");
        params.put("ac", "get_account_from_sns");
        params.put("user", user.getUid());
        params.put("type", user.getType());

        params.put("mtype", "android");
        // For third-party accounts the push id is the external uid rather than a phone number.
        user.setPushId(user.getUid());

        // This local helper shadows the field, so settings made on the shared httpUtils do not
        // apply to this request.
        HttpUtils httpUtils = new HttpUtils(myApp);
        String jsonStr = httpUtils.syncConnect("http://mapi.appserver.example:80/tcm.php", params, HttpUtils.HttpMethod.GET);

        boolean needReceiverCard = JsonUtils.thirdpartyLogin(jsonStr, user, myApp);
        // The shared user is replaced before myApp.login, so both refer to the same object.
        MyApplication.user = user;

        myApp.login(user);
        return needReceiverCard;
    }

    /**
     * Writes the uid and type onto the current shared user and logs that same object in, replacing
     * it with itself.
     */
    public boolean login(String uid, String type)
            throws ClientProtocolException, IOException, ServerExeption, JSONException {
        MyApplication.user.setThirdparty(uid, type);
        return thirdpartyLogin(MyApplication.user);
    }

    public void updateAccount(User user)
            throws ClientProtocolException, IOException, ServerExeption, JSONException{
        Map<String, String> params = new HashMap<String, String>();
        params.put("mod", "account");
        params.put("ac", "update_account");
        params.put("account_id", user.getId());

        // The new and old passwords are sent only as a pair, and only when a new password is set.
        if (user.getPsw() != null) {
            params.put("password", user.getPsw());

            params.put("old_password", user.getOldPsw());
        }
        if (user.getAlias() != null) {
            params.put("nickname", user.getAlias());
        }

        String jsonStr = httpUtils.syncConnect("http://mapi.appserver.example:80/tcm.php", params, HttpUtils.HttpMethod.GET);
        JsonUtils.valiadate(jsonStr);
        // The local copy changes only after valiadate returns, so a rejected update leaves
        // MyApplication.user as it was.
        if (user.getPsw() != null) {
            MyApplication.user.setPsw(user.getPsw());
        }
        // An empty alias is still sent to the server (the check above tests only null) but is not
        // copied locally.
        if (user.getAlias() != null && !"".equals(user.getAlias())) {
            MyApplication.user.setAlias(user.getAlias());
        }
        saveUserInfo();
    }

    /**
     * With a null code, only the request goes out and nothing local changes; with a code, the
     * mobile becomes the user's tel and is saved. It returns true whenever no exception is thrown.
     */
    public boolean updateAccountForSns(String snsmobile,String code)
            throws ClientProtocolException, IOException, ServerExeption, JSONException{
        Map<String, String> params = new HashMap<String, String>();
        params.put("mod", "account");
        params.put("ac", "update_account_for_sns");
        params.put("account_id", MyApplication.user.getId());
        params.put("snsmobile", snsmobile);
        if (code != null) {
            params.put("validcode", code);
        }
        
        String jsonStr = httpUtils.syncConnect("http://mapi.appserver.example:80/tcm.php", params, HttpUtils.HttpMethod.GET);
        JsonUtils.valiadate(jsonStr);
        if(code != null){
        	MyApplication.user.setTel(snsmobile);
        	saveUserInfo();
        }
        return true;
    }
    /**
     * Sends only the mobile for the retrieve_password action; resetPsw uses the same action with
     * the new password and code added.
     */
    public void retrieveValidcode(User user)
            throws ClientProtocolException, InterruptedIOException, IOException, ServerExeption, JSONException{
        Map<String, String> params = new HashMap<String, String>();
        params.put("mod", "account");
        params.put("ac", "retrieve_password");
        params.put("mobile", user.getTel());

        String jsonStr = httpUtils.syncConnect("http://mapi.appserver.example:80/tcm.php", params, HttpUtils.HttpMethod.GET);
        JsonUtils.valiadate(jsonStr);
    }

    public void resetPsw(User user, String validCode)
            throws ClientProtocolException, InterruptedIOException, IOException, ServerExeption, JSONException{
        Map<String, String> params = new HashMap<String, String>();
        params.put("mod", "account");
        params.put("ac", "retrieve_password");
        params.put("mobile", user.getTel());
        // The new password is sent as its MD5 digest, computed by MD5Utils.
        params.put("password", MD5Utils.getMD5(user.getPsw()));
        params.put("validcode", validCode);

        String jsonStr = httpUtils.syncConnect("http://mapi.appserver.example:80/tcm.php", params, HttpUtils.HttpMethod.GET);
        JsonUtils.valiadate(jsonStr);
    }

    public void feedback(User user, Grade grade)
            throws ClientProtocolException, InterruptedIOException, IOException, ServerExeption, JSONException{
        Map<String, String> params = new HashMap<String, String>();

        // The contact is first taken from the passed user; a logged-in user overrides it below.
        params.put("name", user.getAlias());
        params.put("contact", user.getContact());
        params.put("mod", "version");
        params.put("ac", "feedback");
        params.put("comment", grade.getSuggestion());

        // HashMap.put replaces the earlier contact: the logged-in user's tel is preferred, and the
        // account id is used when tel is null.
        if (MyApplication.logined()) {
            if (MyApplication.user.getTel() != null)
                params.put("contact", MyApplication.user.getTel());
            else {
                params.put("contact", MyApplication.user.getId());
            }
        }

        String jsonStr = httpUtils.syncConnect("http://mapi.appserver.example:80/tcm.php", params, HttpUtils.HttpMethod.GET);
        JsonUtils.valiadate(jsonStr);
    }

    public void saveUserInfo() {
        try {

            // Clearing before inserting leaves exactly one stored user, keyed by "id". If the
            // insert fails after the clear, the store stays empty, and the exception is only
            // logged, so callers never see it.
            userDao.clearUser();
            userDao.updateOrInsert(MyApplication.user, "id");
        } catch (Exception e) {
            LogUtils.e(TAG, e);
        }
    }

    public boolean everLogined() {
        return userDao.everLogined();
    }

    public User LoadUserInfo() {
        return userDao.LoadUserInfo();
    }

    public void clearUser() {
        userDao.clearUser();
        // Replaces the shared user with an empty User rather than null, so later reads of
        // MyApplication.user still find an object.
        MyApplication.user = new User();
    }

    /**
     * Asks to join a merchant's membership, sending the shared user's profile, and longitude and
     * latitude only when a location is known.
     */
    public boolean toBeMember(TmpMerchant merchant)
            throws ClientProtocolException, InterruptedIOException, IOException, JSONException, ServerExeption{
        Map<String, String> params = new HashMap<String, String>();
        params.put("ac", "to_new_member");
        params.put("merchant_id", merchant.getId());
        params.put("mod", "coupon");
        params.put("account_id", MyApplication.user.getId());
        params.put("sex", MyApplication.user.getSex());
        params.put("true_name", MyApplication.user.getName());
        params.put("birthday", MyApplication.user.getBirthday());
        if (MyApplication.location != null) {
            params.put("lo", String.valueOf(MyApplication.location.getLongitude()));
            params.put("la", String.valueOf(MyApplication.location.getLatitude()));
        }

        String jsonStr = httpUtils.syncConnect("http://mapi.appserver.example:80/tcm.php", params, HttpUtils.HttpMethod.GET);
        // The bind broadcast is sent before parsing, so it goes out even if the reply later fails
        // to parse.
        myApp.sendBroadcast(new Intent("action_norsato_receiver_bind"));
        return JsonUtils.toBeMember(jsonStr);
    }

    public void updatMemberInfo(TmpMerchant merchant, String bizNo)
            throws ClientProtocolException, InterruptedIOException, IOException, JSONException, ServerExeption{
        Map<String, String> params = new HashMap<String, String>();
        params.put("account_id", MyApplication.user.getId());
        params.put("mod", "account");
        params.put("ac", "update_member_info");
        params.put("merchant_id", merchant.getId());
        // bizNo is sent as the card id.
        params.put("card_id", bizNo);
        params.put("true_name", MyApplication.user.getName());
        params.put("birthday", MyApplication.user.getBirthday());
        params.put("sex", MyApplication.user.getSex());

        String jsonStr = httpUtils.syncConnect("http://mapi.appserver.example:80/tcm.php", params, HttpUtils.HttpMethod.GET);
        JsonUtils.valiadate(jsonStr);
    }

    public void getAccountInfo()
            throws ClientProtocolException, InterruptedIOException, IOException, JSONException, ServerExeption{
        Map<String, String> params = new HashMap<String, String>();
        params.put("ac", "get_account");
        params.put("mod", "account");

        params.put("account_id", MyApplication.user.getId());
        String jsonStr = httpUtils.syncConnect("http://mapi.appserver.example:80/tcm.php", params, HttpUtils.HttpMethod.GET);
        // JsonUtils writes the account data through myApp, and the result is then persisted with
        // saveUserInfo.
        JsonUtils.getAccountInfo(myApp, jsonStr);
        
        saveUserInfo();
    }

    public User loadUserFromServer()
            throws ClientProtocolException, InterruptedIOException, IOException, JSONException, ServerExeption{

        Map<String, String> params = new HashMap<String, String>();
        params.put("ac", "is_register");
        params.put("mod", "account");
        // Sends the raw device-plus-subscriber string, without the signature that checkRegistOver
        // adds.
        params.put("imsi", getSubscriber());

        String jsonStr = httpUtils.syncConnect("http://mapi.appserver.example:80/tcm.php", params, HttpUtils.HttpMethod.GET);
        return JsonUtils.loadUserFromServer(myApp, jsonStr);
    }

    public User checkRegistOver()
            throws ClientProtocolException, InterruptedIOException, IOException, JSONException, ServerExeption{
        Map<String, String> params = new HashMap<String, String>();
        params.put("ac", "android_register");
        params.put("mod", "account");
        String subscriberId = getSubscriber();
        // subscriber id signed with a double MD5 over the id plus a shared salt
        subscriberId += "+" + MD5Utils.getMD5(MD5Utils.getMD5(subscriberId + "SALT_PLACEHOLDER"));
        params.put("imsi", subscriberId);

        params.put("mtype", new DeviceInfoUtils(myApp).deviceType);
        params.put("mserial", new DeviceInfoUtils(myApp).deviceID);

        String jsonStr = httpUtils.syncConnect("http://mapi.appserver.example:80/tcm.php", params, HttpUtils.HttpMethod.GET);
        return JsonUtils.loadUserFromServer(myApp, jsonStr);
    }

    /**
     * Same action as toBeMember, but marked notChange and sent without the sex, name and birthday
     * fields.
     */
    public boolean checkToBeMember(String merchantId)
            throws ClientProtocolException, InterruptedIOException, IOException, JSONException, ServerExeption{
        Map<String, String> params = new HashMap<String, String>();
        params.put("ac", "to_new_member");
        params.put("merchant_id", merchantId);
        params.put("mod", "coupon");
        params.put("account_id", MyApplication.user.getId());
        params.put("change_user_info", "notChange");

        if (MyApplication.location != null) {
            params.put("lo", String.valueOf(MyApplication.location.getLongitude()));
            params.put("la", String.valueOf(MyApplication.location.getLatitude()));
        }

        String jsonStr = httpUtils.syncConnect("http://mapi.appserver.example:80/tcm.php", params, HttpUtils.HttpMethod.GET);
        myApp.sendBroadcast(new Intent("action_norsato_receiver_bind"));
        return JsonUtils.checkToBeMember(jsonStr);
    }
}
