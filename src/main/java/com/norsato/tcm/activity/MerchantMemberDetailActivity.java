/*
 * Shows one membership merchant passed in the starting intent and runs the action its button
 * offers, chosen by the merchant type string: "get" asks the server whether joining needs no
 * further step, "bind" opens the binding screen, and "buy" fetches order info and starts a secure
 * payment. Views are looked up once in fillViews and filled from the merchant in refresh. refresh
 * runs at once, or after a background detail load when the screen was opened from the member list.
 * Background work reports back through ProgressHandler callbacks or through messages on mHandler,
 * which parses the payment result, checks its signature on another thread and then shows the
 * success dialog. Two broadcast receivers, registered in onCreate and removed in onDestroy,
 * rebuild the screen after login and leave it after a "get" confirmation.
 */
package com.norsato.tcm.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norsato.tcm.MyApplication;
import com.norsato.tcm.R;
import com.norsato.tcm.domain.TmpMerchant;
import com.norsato.tcm.exception.ServerExeption;
import com.norsato.tcm.service.IUserService;
import com.norsato.tcm.service.impl.TmpServiceImplOnline;
import com.norsato.tcm.service.impl.UserServiceImpl;
import com.norsato.tcm.thirdpart.alipay.BaseHelper;
import com.norsato.tcm.thirdpart.alipay.MobileSecurePayHelper;
import com.norsato.tcm.thirdpart.alipay.MobileSecurePayer;
import com.norsato.tcm.util.AsyncImageLoader;
import com.norsato.tcm.util.LogUtils;
import com.norsato.tcm.view.CrosslineTextView;

import java.io.IOException;
import java.io.InterruptedIOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class MerchantMemberDetailActivity extends BaseActivity {
	protected static final String TAG = "MerchantMemberDetailActivity";

	/**
	 * Marker the detail loader stores in obj; the detail handler's fetchSuc treats only this value
	 * as a successful load.
	 */
	private static final int GET_DETAIL_FINISHED = 1;

	private Button okBtn;

	private CrosslineTextView getWayOldText;

	private TextView getWayNowText;

	private View desHeader;

	private ImageView logoImage;

	private TextView treatmentText;

	private RelativeLayout root;

	private TmpMerchant merchant;

	private View headView;

	private TextView titleText;

	private View addressHeadView;

	private RelativeLayout getWayLayout;

	private TextView getWayOldLabel;

	private AsyncImageLoader imageLoader;

	private TextView promptText;

	/**
	 * Copied from the merchant in onCreate; the code compares it only against "get", "bind" and
	 * "buy".
	 */
	String merchantType;

	/**
	 * Origin tag from the starting intent; "member_list" triggers a fresh detail load, and the
	 * value is forwarded to every screen opened from here.
	 */
	private String from;

	@Override
	public void setParameters() {
		hasBtn1 = true;
		hasBtn2 = false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// onCreateDialog gives both buttons of the success dialog this id, so either one clears
		// the activity stack and returns to the member list.
		case R.dialog.with_close:
			dismissDialog(R.dialog.with_close);
			Intent mintent = new Intent(this, MerchantMemberListActivity.class);
			getGroup().toActivityAfterClearAllActivities(
					"member_list", mintent,
					R.anim.push_in_alpha, R.anim.push_out_alpha);
			super.onClick(v);
			break;
        case R.dialog.pos:
            // Positive button of the confirm_no_nav dialog; the broadcast is caught by
            // bindReceiver, which calls back() to leave this screen.
            dismissDialog(R.dialog.confirm_no_nav);
            sendBroadcast(new Intent("action_norsato_receiver_bind_or_get"));
            break;
		case R.merchant.our_detail_submit:
			// A user who is not logged in is sent to the unlogin screen; the later login broadcast
			// rebuilds this screen through receiver.
			if (!MyApplication.logined()) {
				Intent intent = new Intent(this, UnloginActivity.class);
				intent.putExtra("btn1", true);
				getGroup().switchActivity("member_unlogin",
						intent, this);
			} else {
				if ("get".equals(merchantType)) {
					// obj holds whatever checkToBeMember returned, so any non-null result counts
					// as fetched; afterLoading then casts it to Boolean: true shows the confirm
					// dialog, false opens registration with the merchant and the origin tag.
					ProgressHandler handler = new ProgressHandler(){
						@Override
						public boolean fetchSuc() {
							return obj != null ;
						}

						@Override
						public void afterLoading() {
							if ((Boolean) obj ){
								showDialog(R.dialog.confirm_no_nav);
							}else {
								Intent intent;
								intent = new Intent(MerchantMemberDetailActivity.this,
										MerchantMemberRegistActivity.class);
								intent.putExtra("merchant", merchant);
								intent.putExtra("from",
										from);
								getGroup().switchActivity(
										"discount_our_merchant_regist",
										intent,
										MerchantMemberDetailActivity.this);	
							}
						}

					};

					DataLoader loader = new DataLoader(handler){
						@Override
						public void load() throws ClientProtocolException,
								InterruptedIOException, IOException,
								JSONException, ServerExeption {
							IUserService service = new UserServiceImpl(myApp);
							obj = service.checkToBeMember(merchant.getId());							
						}
						
					};
					this.loadingData(loader);
				} else if("bind".equals(merchantType)) {
					Intent intent = new Intent(this,
							BindActivity.class);
					intent.putExtra("merchantId", merchant.getId());
					intent.putExtra("from", from);
					getGroup().switchActivity(
							"bind", intent, this);
				}else if("buy".equals(merchantType)) {
					// Order info is fetched off the UI thread; success posts data_finished with
					// the info string, and any Throwable posts error_server with its message,
					// which mHandler shows as a toast.
					new Thread(){
						public void run() {
							try {
								TmpServiceImplOnline service = new TmpServiceImplOnline(myApp);
								String info = service.getOrderInfo(
										MerchantMemberDetailActivity.this.merchant.getId(), 
										MyApplication.user.getId());
								mHandler.sendMessage(mHandler
										.obtainMessage(R.msg.data_finished, info));
							} catch (Throwable e) {
								mHandler.sendMessage(mHandler
										.obtainMessage(R.msg.error_server, e.getMessage()));
								LogUtils.e(TAG, e);
							}
						};
					}.start();
				}
			}
			break;
		case R.merchant.store_address_header_label:
			Intent mIntent = new Intent(this,StoreListActivity.class);
			mIntent.putExtra("merchant_id", merchant.getId());
			getGroup().switchActivity("store_list", mIntent, this);
			break;
		case R.merchant.our_detail_des_header:
			Intent intent = new Intent(this,MerchantDescriptionActivity.class);
			intent.putExtra("content", merchant.getDescription());
			intent.putExtra("use_cache", false);
			getGroup().switchActivity("discount_our_merchant_regist",
					intent, this);
			break;
		default:
			super.onClick(v);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.merchant_member_detail);
		imageLoader = new AsyncImageLoader(this);
		// The caller must pass a TmpMerchant under "merchant"; it is dereferenced on the next
		// line.
		merchant = (TmpMerchant) this.getIntent().getSerializableExtra(
				"merchant");
		merchantType = merchant.getMerchantType();
		from = getIntent().getStringExtra("from");
		
		fillViews();
		
		// From the member list the merchant details are loaded again in the background and refresh
		// runs in afterLoading; from anywhere else the passed object is shown as it is.
		if ("member_list".equals(from)){
			this.loadingData(loader);
		}else{
			refresh();
		}
		registerReceiver(receiver, new IntentFilter("action_norsato_login"));
        registerReceiver(bindReceiver, new IntentFilter("action_norsato_receiver_bind_or_get"));
        
		// Only the "buy" type, which ends in a payment, runs the payment helper's detection step.
		if ("buy".equals(merchant.getMerchantType())){
			MobileSecurePayHelper mspHelper = new MobileSecurePayHelper(getGroup());
			mspHelper.detectMobile_sp();
		}
	}

	private void fillViews() {
		initTopBar(merchant.getName());
		headView = findViewById(R.merchant.our_detail_title_layout);
		// Kept hidden until refresh makes it visible together with root, so nothing shows before
		// the data is in place.
		headView.setVisibility(View.GONE);
		root = (RelativeLayout) findViewById(R.merchant.out_detail_root);
		titleText = (TextView) findViewById(R.merchant.our_detail_title);
		treatmentText = (TextView) findViewById(R.merchant.our_detail_treatment);
		getWayOldLabel = (TextView) findViewById(R.merchant.our_detail_get_way_old_label);
		getWayOldText = (CrosslineTextView) findViewById(R.merchant.our_detail_get_way_old);
		getWayNowText = (TextView) findViewById(R.merchant.our_detail_get_way_now);
		logoImage = (ImageView) findViewById(R.item.merchant_member_im);
		desHeader = findViewById(R.merchant.our_detail_des_header);
		promptText = (TextView)findViewById(R.merchant.our_detail_prompt);
		
		desHeader.setSelected(false);
		desHeader.setOnClickListener(this);
		addressHeadView = findViewById(R.merchant.store_address_header_label);
		addressHeadView.setOnClickListener(this);
		addressHeadView.setSelected(false);
		
		getWayLayout = (RelativeLayout) findViewById(R.merchant.our_detail_get_way);

		// The logo loads asynchronously; the callback sets the drawable whenever the image
		// arrives.
		imageLoader.loadDrawable(merchant.getThumbnailUrl(),
				new AsyncImageLoader.ImageCallback() {
					@Override
					public void imageLoaded(Drawable imageDrawable,
							String imageUrl) {
						logoImage.setImageDrawable(imageDrawable);
					}
				});
		okBtn = (Button) findViewById(R.merchant.our_detail_submit);
		okBtn.setOnClickListener(this);
	}
	
	/**
	 * Declared before loader on purpose: field initializers run in source order, and loader's
	 * constructor receives this handler, so swapping the two would hand it null.
	 */
	private ProgressHandler handler = new ProgressHandler() {
		@Override
		public boolean fetchSuc() {
			return obj != null && ((Integer) obj).intValue() == GET_DETAIL_FINISHED;
		}

		@Override
		public void afterLoading() {
			refresh();
		}
	};
	
	private DataLoader loader = new DataLoader(handler) {
		@Override
		public void load() throws ClientProtocolException,
				InterruptedIOException, IOException, JSONException,
				ServerExeption {
			TmpServiceImplOnline service = new TmpServiceImplOnline(myApp);
			// The return value is not kept; refresh afterwards reads the same merchant object, and
			// obj only signals completion.
			service.getMerchantDetail(merchant);
			obj = GET_DETAIL_FINISHED;
		}
	};
	
	private void refresh() {
		initTopBar(merchant.getName());
		promptText.setText(merchant.getPrompt(this));
		if (null != merchant.getTreatment()) {
			treatmentText.setText(merchant.getTreatment());
		}
		// The block shows if either text exists; a missing one leaves its view untouched, and for
		// "buy" the old label keeps its layout visibility.
		if (null != merchant.getNewGet() || null != merchant.getOldGet()) {//如果没有获取途径就不显示了
			getWayLayout.setVisibility(View.VISIBLE);
			if (null != merchant.getOldGet()) {
				if ("get".equals(merchantType)){
					getWayOldLabel.setVisibility(View.VISIBLE);
				}else if ("bind".equals(merchantType)){
					getWayOldLabel.setVisibility(View.GONE);
				}					
				getWayOldText.setText(merchant.getOldGet());
			}
			if (null != merchant.getNewGet()){
				getWayNowText.setText(merchant.getNewGet());	
			}
			//如果新旧获取方式都为空，就不显示这块
		}
		// A merchant already bound gets a disabled button with black text; otherwise it is enabled
		// with white text.
		if (merchant.isBound()){
			okBtn.setEnabled(false);
			okBtn.setTextColor(Color.BLACK);
		}else{
			okBtn.setEnabled(true);
			okBtn.setTextColor(Color.WHITE);
		}
		okBtn.setText(merchant.getButtonText());
		
		titleText.setText(this.getString(R.string.merchant_member_detail_title, merchant.getName()));
		root.setVisibility(View.VISIBLE);
		headView.setVisibility(View.VISIBLE);
	}
	private BroadcastReceiver bindReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Fired by the broadcast from the confirm dialog's positive button.
			back();
		}
	};
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// After login the screen is replaced by a fresh instance carrying the same merchant
			// and origin; popSome first removes the entry under that tag so only one instance
			// remains.
			Intent to = new Intent(MerchantMemberDetailActivity.this,
					MerchantMemberDetailActivity.class);
			to.putExtra("merchant", merchant);
			to.putExtra("from", from);
			getGroup().popSome("discount_our_merchant_detail");
			getGroup().switchActivity(
					"discount_our_merchant_detail", to,
					R.anim.push_right_in, R.anim.push_right_out, true,
					MerchantMemberDetailActivity.this);
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
		unregisterReceiver(bindReceiver);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// The positive button is routed to onClick's pos case, which dismisses this dialog and
		// broadcasts to bindReceiver.
		if (id == R.dialog.confirm_no_nav) {
			dialog = super.onCreateDialog(id);
			TextView titleText = (TextView) dialog.findViewById(R.dialog.title);
			TextView msgText = (TextView) dialog.findViewById(R.dialog.msg);
			titleText.setText(R.string.app_name);
			msgText.setText(R.string.adopt_success);
			Button posBtn = (Button)dialog.findViewById(R.dialog.pos);
            posBtn.setOnClickListener(this);
		} else if (R.dialog.with_close == id) {
			dialog = super.onCreateDialog(id);
			View pos = dialog.findViewById(R.dialog.pos);
			pos.setOnClickListener(this);
			// Both buttons get the with_close id (close copies pos's new id), so onClick handles
			// them in one case.
			pos.setId(R.dialog.with_close);
			View close = dialog.findViewById(R.dialog.close);
			close.setId(pos.getId());
			close.setOnClickListener(this);
			dialog.findViewById(R.dialog.nav).setVisibility(View.GONE);
			TextView successTextView = (TextView) dialog
					.findViewById(R.dialog.success);
			TextView msg = (TextView) dialog.findViewById(R.dialog.msg);
			if (null != merchant){
				successTextView.setText(this.getString(R.string.merchant_member_regist_title, 
						merchant.getName()));
			}
			msg.setText(R.string.dialog_msg_member_regist_prompt);
		} else {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	//购买相关
	private ProgressDialog mProgress = null;
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == R.msg.alipay){
				String strRet = (String) msg.obj;
				try {
					closeProgress();
					BaseHelper.log(TAG, strRet);
					// Example: "resultStatus={9000};memo={ok};result={...}" gives tVal "9000" and
					// memo "ok", each cut between its opening marker and the next marker.
					String tVal = "resultStatus={";
					int imemoStart = strRet.indexOf(tVal);
					imemoStart += tVal.length();
					int imemoEnd = strRet.indexOf("};memo");
					tVal = strRet.substring(imemoStart, imemoEnd);
					String memo = "memo={";
					imemoStart = strRet.indexOf(memo);
					imemoStart += memo.length();
					imemoEnd = strRet.indexOf("};result=");
					memo = strRet.substring(imemoStart, imemoEnd);

					// Only status "9000" goes on to the signature check, which runs on a
					// background thread; an exception there reports 1, the same code as a failed
					// check.
					if (tVal.equals("9000")) {
						new Thread() {
							public void run() {
								try {
									TmpServiceImplOnline servie = new TmpServiceImplOnline(
											myApp);
									int retVal = servie.checkSign(strRet);
									Message msg = obtainMessage(
											R.msg.alipay_check, retVal);
									sendMessage(msg);
								} catch (Throwable e) {
									Message msg = obtainMessage(
											R.msg.alipay_check, 1);
									sendMessage(msg);
								}
							};
						}.start();
					} else {
						BaseHelper.showDialog(getGroup(), 
								getString(R.string.dialog_title), memo,
								R.drawable.infoicon);
					}
				} catch (Exception e) {
					e.printStackTrace();
					BaseHelper
							.showDialog(getGroup(), getString(R.string.dialog_title),
									strRet, R.drawable.infoicon);
				}
			}else if(msg.what == R.msg.data_finished){
				String orderInfo = (String) msg.obj;
				MobileSecurePayer msp = new MobileSecurePayer();
				// mHandler and R.msg.alipay are passed in; that code is the one the first branch
				// parses. The paying progress dialog appears only when pay returns true.
				boolean bRet = msp.pay(orderInfo, mHandler, R.msg.alipay, 
						MerchantMemberDetailActivity.this);
				if (bRet){
					// 显示“正在支付...”
					closeProgress();
					mProgress = BaseHelper.showProgress(
							getGroup(), null, 
							getString(R.string.paying), false, true);
				}
			}else if (msg.what == R.msg.alipay_check) {
				// A value of 1, from checkSign or from a thrown exception, shows the failure
				// dialog; any other value opens the success dialog with_close.
				if (((Integer) msg.obj) == 1){
					BaseHelper.showDialog(getGroup(), 
							getString(R.string.dialog_title), 
							getString(R.string.check_sign_failed),
							android.R.drawable.ic_dialog_alert);
				}else {
					showDialog(R.dialog.with_close);
				}
			}else if(msg.what == R.msg.error_server){
				Toast.makeText(MerchantMemberDetailActivity.this, (String)msg.obj, Toast.LENGTH_SHORT).show();
			}
		}
	};
	/**
	 * Nulling the field after dismiss makes a second call do nothing; exceptions from dismiss are
	 * printed and swallowed.
	 */
	void closeProgress() {
		try {
			if (mProgress != null) {
				mProgress.dismiss();
				mProgress = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
