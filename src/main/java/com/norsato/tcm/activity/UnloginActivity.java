/*
 * Drives the sign-in screen for a user who is not logged in: phone and password login, phone
 * registration with an SMS code, and login through QQ, Sina, Renren or Kaixin. Each button press
 * runs its network call through a DataLoader paired with a ProgressHandler, and the handler's
 * callbacks update the screen once the call ends. QQ login is different: qqLogin opens the Tencent
 * auth screen, and its result returns as a broadcast to loginReceiver, which signs in on a worker
 * thread. Registration shares one confirm dialog between two steps, and dialogMessageResource
 * selects which step it shows.
 */
package com.norsato.tcm.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.tauth.TAuthView;
import com.tencent.tauth.TencentOpenAPI;
import com.tencent.tauth.bean.OpenId;
import com.norsato.tcm.R;
import com.norsato.tcm.dao.IWeiboTypeDao;
import com.norsato.tcm.dao.impl.WeiboBoundDaoImpl;
import com.norsato.tcm.dao.impl.WeiboDaoImpl;
import com.norsato.tcm.domain.QQLogin;
import com.norsato.tcm.domain.RegistRaffle;
import com.norsato.tcm.domain.User;
import com.norsato.tcm.domain.Weibo;
import com.norsato.tcm.exception.ServerExeption;
import com.norsato.tcm.factory.WeiboServiceFatory;
import com.norsato.tcm.service.IUserService;
import com.norsato.tcm.service.IWeiboService;
import com.norsato.tcm.service.impl.KaixinServiceImpl;
import com.norsato.tcm.service.impl.RenrenServiceImpl;
import com.norsato.tcm.service.impl.SinaServiceImpl;
import com.norsato.tcm.service.impl.UserServiceImpl;
import com.norsato.tcm.service.impl.WeiboService;
import com.norsato.tcm.util.LogUtils;
import com.norsato.tcm.util.MD5Utils;
import com.norsato.tcm.util.NorsaToConstant;
import com.norsato.tcm.util.ValidateUtils;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

/**
 * 未登陆用户管理界面
 * 
 */
public class UnloginActivity extends BaseActivity implements
		android.view.View.OnClickListener {
	protected static final String TAG = "UnloginActivity";
	private ImageView sinaLoginView, qqLoginView, renrenLoginView,
			kaixinLoginView;
	private Button loginBtn, registBtn, sendCodeButton, retrievePswBtn;
	private ImageView codetipsView;
	private RadioButton loginLabelBtn, registLabelBtn;
	private View loginView, registView;
	private EditText loginPhoneEdit, loginPswEdit, registPhoneEdit,
			registCodeEdit, registPswEdit, registConfirmEdit;
	private CheckBox agreeCheck;
	private TextView agreeHrefText;
	/**
	 * Set only by sendVerificationCode when it checks a typed code, not when it requests one.
	 * regist refuses to go on until this is true, so the code must pass a server check before the
	 * account is created.
	 */
	private boolean isValidCode = false;
	/**
	 * Holds the string resource the confirm dialog shows next. It must be set before showDialog,
	 * because onPrepareDialog copies it into the dialog, and the positive-button branch in onClick
	 * reads it to decide the next step.
	 */
	private int dialogMessageResource;
	/**
	 * Message codes for handler; the QQ worker thread posts them so the progress dialog is shown
	 * and dismissed on the thread that owns the handler.
	 */
	private final int showDailog = 0, closeDailog = 1;
	/**
	 * Result of regist; it is read only when the success dialog's positive button is pressed,
	 * which always happens after afterLoading has stored it.
	 */
	private RegistRaffle raffleBean;
	Object result;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.unlogin);
		fillViews();
		// Only senders with the app's own signature permission: the QQ sign-in screen runs in this app.
		registerReceiver(loginReceiver, new IntentFilter("com.tencent.auth.BROWSER"), "com.norsato.tcm.permission.QQ_AUTH", null);
	}

	private void fillViews() {
		initTopBar(getString(R.string.app_name));
		loginLabelBtn = (RadioButton) findViewById(R.unlogin.login_label);
		registLabelBtn = (RadioButton) findViewById(R.unlogin.regist_label);
		loginLabelBtn.setOnClickListener(this);
		registLabelBtn.setOnClickListener(this);
		retrievePswBtn = (Button) findViewById(R.unlogin.retrieve_psw);
		retrievePswBtn.setOnClickListener(this);

		loginPswEdit = (EditText) findViewById(R.unlogin.login_psw);
		loginPhoneEdit = (EditText) findViewById(R.unlogin.login_phone);
		// Prefills the login phone from the private "norsato" preferences; the empty default means
		// no phone has been stored, so the field stays blank.
		SharedPreferences sp = myApp.getSharedPreferences("norsato",
				MODE_PRIVATE);
		String phone = sp.getString("user_mobile", "");
		if (!"".equals(phone)) {
			loginPhoneEdit.setText(phone);
		}

		loginView = findViewById(R.unlogin.login_view);
		registView = findViewById(R.unlogin.regist_view);

		loginBtn = (Button) findViewById(R.unlogin.login);
		registBtn = (Button) findViewById(R.unlogin.regist);
		agreeCheck = (CheckBox) findViewById(R.unlogin.agree);
		agreeHrefText = (TextView) findViewById(R.unlogin.agree_href);

		registBtn.setOnClickListener(this);
		agreeHrefText.setOnClickListener(this);

		loginBtn.setOnClickListener(this);
		registBtn.setOnClickListener(this);
		registPhoneEdit = (EditText) findViewById(R.unlogin.regist_phone);
		registCodeEdit = (EditText) findViewById(R.unlogin.regist_code);
		registPswEdit = (EditText) findViewById(R.unlogin.regist_psw);
		registConfirmEdit = (EditText) findViewById(R.unlogin.regist_psw_confirm);
		sendCodeButton = (Button) findViewById(R.unlogin.regist_send_code);
		sendCodeButton.setOnClickListener(this);
		codetipsView = (ImageView) findViewById(R.unlogin.code_tips);

		// Moving focus into the password field submits the typed SMS code for checking. An
		// ill-formed code sends focus back to the code field instead. The listener tests
		// registPswEdit.hasFocus(), so losing focus does nothing.
		registPswEdit
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {

					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (registPswEdit.hasFocus()) {
							String code = registCodeEdit.getText().toString();
							if (ValidateUtils.isCode(UnloginActivity.this,
									code)) {
								sendVerificationCode(code);
							} else {
								registCodeEdit.requestFocus();
							}
						}
					}
				});

		qqLoginView = (ImageView) findViewById(R.unlogin.login_qq);
		sinaLoginView = (ImageView) findViewById(R.unlogin.login_sina);
		renrenLoginView = (ImageView) findViewById(R.unlogin.login_renren);
		kaixinLoginView = (ImageView) findViewById(R.unlogin.login_kaixin);
		qqLoginView.setOnClickListener(this);
		sinaLoginView.setOnClickListener(this);
		renrenLoginView.setOnClickListener(this);
		kaixinLoginView.setOnClickListener(this);

		// setChecked does not call the click listener, so which panel is visible at start comes
		// from the layout, not from the login_label branch in onClick.
		loginLabelBtn.setChecked(true);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.unlogin.login_qq:
			qqLogin();
			break;
		case R.unlogin.login_sina:
			// Each social button builds its service from the factory by implementation class name.
			// externalLogin then receives it with the matching LoginConstant type.
			WeiboService sinaService = WeiboServiceFatory.newInstance(
					getMyApplication())
					.newWeiboService(SinaServiceImpl.class.getName());
			externalLogin(sinaService, NorsaToConstant.LoginConstant.SINA);
			break;
		case R.unlogin.login_renren:
			WeiboService renrenService = WeiboServiceFatory.newInstance(
					getMyApplication())
					.newWeiboService(RenrenServiceImpl.class.getName());
			externalLogin(renrenService, NorsaToConstant.LoginConstant.RENREN);
			break;
		case R.unlogin.login_kaixin:
			WeiboService kaixinService = WeiboServiceFatory.newInstance(
					getMyApplication())
					.newWeiboService(KaixinServiceImpl.class.getName());
			externalLogin(kaixinService, NorsaToConstant.LoginConstant.KAIXIN);
			break;
		case R.unlogin.login:
			login();
			break;
		case R.unlogin.retrieve_psw:
			Intent intent = new Intent(this, RetrievePswActivity.class);
			intent.putExtra("comming", "tab_discount");
			getGroup().switchActivity("account_retrieve_psw", intent, this);
			break;
		case R.unlogin.regist:
			regist();
			break;
		case R.unlogin.agree_href:
			intent = new Intent(this, ContractActivity.class);
			getGroup().switchActivity("account_contract", intent, this);
			break;
		case R.unlogin.regist_send_code:
			sendVerificationCode(null);
			break;
		case R.unlogin.regist_label:
			loginView.setVisibility(View.GONE);
			registView.setVisibility(View.VISIBLE);
			break;
		case R.unlogin.login_label:
			loginView.setVisibility(View.VISIBLE);
			registView.setVisibility(View.GONE);
			break;
		// Positive button of the shared confirm dialog, wired in onCreateDialog. After
		// "registered", a raffle-eligible bean shows the same dialog again with the raffle
		// message. Otherwise the login broadcast goes out. After the raffle message it opens
		// RaffleActivity carrying the bean.
		case R.dialog.pos:
			dismissDialog(R.dialog.confirm_no_nav);
			if (dialogMessageResource == R.string.prompt_regist_suc) {
				if (raffleBean.canRaffle) {
					dialogMessageResource = R.string.prompt_regist_raffle;
					showDialog(R.dialog.confirm_no_nav);
				} else {
					myApp.sendLoginBroadcast();
				}
			} else if (dialogMessageResource == R.string.prompt_regist_raffle) {
				intent = new Intent(this, RaffleActivity.class);
				intent.putExtra("comming", "regist");
				intent.putExtra("raffle_bean", raffleBean);
				getGroup().switchActivity("trans_raffle", intent, this);
			}
			break;
		default:
			super.onClick(v);
			break;
		}
	}

	/**
	 * Created on the activity's thread, so progress-dialog calls posted from the QQ worker thread
	 * run on the UI thread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case showDailog:
				showProgressDialog();
				break;
			case closeDailog:
				dismissProgressDialog();
				break;
			}
		};
	};

	@Override
	public void setParameters() {
		// The bottom bar is shown unless the launching intent sets "btn1" to true.
		hasBtn1 = getIntent().getBooleanExtra("btn1", false);
		if (!hasBtn1) {
			this.hasBottom = true;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		if (id == R.dialog.progress) {
			dialog = super.onCreateDialog(id);
		} else if (id == R.dialog.confirm_no_nav) {
			dialog = super.onCreateDialog(id);
			dialog.findViewById(R.dialog.pos).setOnClickListener(this);
		} else {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	};

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs before every showing, so the same cached dialog can show the success text one time
		// and the raffle text the next.
		if (id == R.dialog.confirm_no_nav) {
			TextView tv = (TextView) dialog.findViewById(R.dialog.msg);
			tv.setText(dialogMessageResource);
		}
		super.onPrepareDialog(id, dialog);
	};

	/**
	 * code == null asks the server to send an SMS code to the phone; a non-null code asks it to
	 * check that code. A null obj from getValidcode counts as success; otherwise obj holds the
	 * server's message, which noData shows. A failed check shows the cwtj icon and a passed one
	 * the cgtj icon.
	 */
	private void sendVerificationCode(final String code) {
		final String phone = registPhoneEdit.getText().toString();
		if (!ValidateUtils.isPhone(this, phone)) {
			return;
		}
		ProgressHandler handler = new ProgressHandler() {
			@Override
			public boolean fetchSuc() {
				if (code != null) {
					isValidCode = obj == null;
				}
				return obj == null;
			}

			@Override
			public void afterLoading() {
				if (code == null) {
					Toast.makeText(UnloginActivity.this,
							R.string.get_valid_code, Toast.LENGTH_LONG).show();
				} else {
					codetipsView.setImageResource(R.drawable.cgtj);
					codetipsView.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void noData() {
				Toast.makeText(UnloginActivity.this, (String) obj,
						Toast.LENGTH_LONG).show();
				if (code != null) {
					codetipsView.setImageResource(R.drawable.cwtj);
					codetipsView.setVisibility(View.VISIBLE);
				}
			}
		};

		DataLoader loader = new DataLoader(handler) {
			@Override
			public void load() throws ClientProtocolException, IOException,
					ServerExeption, JSONException {
				IUserService service = new UserServiceImpl(myApp);
				obj = service.getValidcode(phone, code);
			}
		};
		// The flag passed to loadingData is true only when requesting a code, not when checking
		// one.
		loadingData(loader, code == null);
	}

	private void regist() {
		// Nothing happens until the agreement box is ticked.
		if (!agreeCheck.isChecked()) {
			return;
		}
		final String phone = registPhoneEdit.getText().toString();
		String code = registCodeEdit.getText().toString();
		final String psw = registPswEdit.getText().toString();
		String pswC = registConfirmEdit.getText().toString();
		// The checks stop at the first failure in this order: phone, code format, password,
		// confirmation match, then isValidCode from an earlier server check.
		if (!ValidateUtils.isPhone(this, phone)
				|| !ValidateUtils.isCode(this, code)
				|| !ValidateUtils.isPsw(this, psw, R.string.psw)
				|| !ValidateUtils.pswAgreed(this, psw, pswC)
				|| !ValidateUtils.isValidcode(this, isValidCode)) {
			return;
		}
		ProgressHandler handler = new ProgressHandler() {
			@Override
			public void afterLoading() {
				Toast.makeText(UnloginActivity.this,
						R.string.dialog_msg_regist_suc, Toast.LENGTH_LONG)
						.show();
				dialogMessageResource = R.string.prompt_regist_suc;
				showDialog(R.dialog.confirm_no_nav);
				raffleBean = (RegistRaffle) getResult();
			}
		};
		DataLoader loader = new DataLoader(handler) {
			@Override
			public void load() throws ClientProtocolException, IOException,
					ServerExeption, JSONException {
				IUserService service = new UserServiceImpl(myApp);
				// Only the MD5 hash of the password is sent; the result is the RegistRaffle read
				// back in afterLoading.
				setResult(service.regist(phone, MD5Utils.getMD5(psw)));
			}
		};
		loadingData(loader);

	}

	private void login() {
		final String psw = loginPswEdit.getText().toString();
		final String phone = loginPhoneEdit.getText().toString();
		if (!ValidateUtils.isPhone(this, phone)
				|| !ValidateUtils.isPsw(this, psw, R.string.psw)) {
			return;
		}
		ProgressHandler handler = new ProgressHandler() {
			@Override
			public void afterLoading() {
				Toast.makeText(UnloginActivity.this,
						R.string.dialog_msg_login_suc, Toast.LENGTH_LONG)
						.show();
			}
		};

		DataLoader loader = new DataLoader(handler) {
			@Override
			public void load() throws ClientProtocolException, IOException,
					ServerExeption, JSONException {
				User user = new User();
				// The password is hashed the same way as at registration, so the two values match.
				// setResult(true) is reached only if service.login returns without throwing.
				user.setPsw(MD5Utils.getMD5(psw));
				user.setTel(phone);
				IUserService service = new UserServiceImpl(myApp);
				service.login(user);
				setResult(true);
			}
		};
		loadingData(loader);

	}
	/**
	 * Receives the Tencent auth result that TAuthView broadcasts after qqLogin. A bundle without
	 * extras is ignored.
	 */
	public BroadcastReceiver loginReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {
			Bundle values = intent.getExtras();
			if (values == null) {
				return;
			}
			String raw = values.getString("raw");
			final String token = values.getString("access_token");
			String expires_in = values.getString("expires_in");
			String error_ret = values.getString("error");
			String error_des = values.getString("error_description");
			// The token is logged only as "***" or null, never in clear.
			Log.i(TAG, String.format("raw: %s, access_token:%s, expires_in:%s, error_ret:%s, error_des:%s", raw, token != null ? "***" : null, expires_in, error_ret, error_des));
			if(null != token){
				QQLogin.ACCESSTOKEN = token;
				// Stores the token globally, then trades it for the user's openid. Both the login
				// and the stored binding use that openid.
				TencentOpenAPI.openid(token, new com.tencent.tauth.http.Callback(){
					@Override
					public void onSuccess(Object o) {
						final Object obj = o;
						// The callback hops to the UI thread and then starts a new thread, so the
						// network login and database writes run off the UI thread while the
						// progress messages go through handler.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								new Thread() {
									@Override
									public void run() {
										handler.sendEmptyMessage(showDailog);
										String openId = ((OpenId)obj).getOpenId();
										IUserService service = new UserServiceImpl(myApp);
										try {
											service.login(openId, "qq");
										} catch (Throwable e) {
											// a login that failed keeps no token and tells no screen
											LogUtils.e(TAG, e);
											handler.sendEmptyMessage(closeDailog);
											return;
										}
										
										// Only after a server login succeeds is the QQ token
										// saved, with the openid stored as its secret, and the QQ
										// binding recorded. Then every listener hears of the
										// login, and the dialog closes last.
										Weibo weibo = new Weibo(null);
										weibo.setToken(token);
										weibo.setSecret(openId);
										WeiboDaoImpl dao = new WeiboDaoImpl(myApp, WeiboService.TYPE_QQ);
										dao.insertWeibo(weibo);
										IWeiboTypeDao binfingDao = new WeiboBoundDaoImpl(myApp, WeiboService.TYPE_QQ);
										binfingDao.insertBinding();
										myApp.sendLoginBroadcast();
										handler.sendEmptyMessage(closeDailog);
									};
								}.start();
							}
						});
					}
					
					@Override
					public void onFail(int i, String s) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								qqLogin();
							}
						});
					}
				});
			}
			if(null != error_ret){
				LogUtils.d(TAG,error_ret);
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver in onCreate; without it the receiver would outlive the
		// activity.
		unregisterReceiver(loginReceiver);
		dismissProgressDialog();
	}
	
	/**
	 * service.bind() runs in the loader and its result is read as the authorization URL.
	 * BindWeiboActivity gets the service class name so it can build the same service again, plus
	 * login=true and the LoginConstant type to finish signing in.
	 */
	private void externalLogin(final IWeiboService service, final int type) {
		ProgressHandler bindHandler = new ProgressHandler() {
			public void afterLoading() {
				Intent intent = new Intent(UnloginActivity.this,
						BindWeiboActivity.class);
				intent.putExtra("class", service.getClass().getName());
				intent.putExtra("url", (String) getResult());
				intent.putExtra("login", true);
				intent.putExtra("type", type);
				getGroup().switchActivity("more_share_bind", intent,
						UnloginActivity.this);
			}

		};

		DataLoader bingLoader = new DataLoader(bindHandler) {
			public void load() {
				setResult(service.bind());
			}
		};
		loadingData(bingLoader);
		
	}

	/**
	 * Starts the Tencent browser auth flow with the requested scopes; its outcome comes back
	 * through loginReceiver, not through onActivityResult.
	 */
	private void qqLogin(){
		Intent intent = new Intent(this, TAuthView.class);
	    intent.putExtra("client_id", "YOUR_QQ_APP_ID");
		/* 执行认证流程 */
	    intent.putExtra("scope", "get_user_info,get_user_profile,add_share,add_topic,list_album,upload_pic,add_album,add_t,add_pic_t");
	    intent.putExtra("target", "_self");
	    intent.putExtra("callback", "auth://auth.qq.com");
	    this.startActivity(intent);
	}
}
