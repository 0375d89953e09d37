/*
 * Shows one membership card, received in the launching Intent under "card", and refreshes its
 * merchant details through a service proxy built from an offline and an online implementation.
 * onCreate builds that proxy, registers the refresh receiver, reads the card and wires the views.
 * onStart then runs loader, whose handler passes the fetched card to fillData. The field c is
 * shared by the receiver, both loaders and onClick, so it must be set before any of them run.
 * Unbinding goes through two dialogs and unbindLoader, then leaves the screen.
 */
package com.norsato.tcm.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.norsato.tcm.MyApplication;
import com.norsato.tcm.R;
import com.norsato.tcm.domain.Card;
import com.norsato.tcm.exception.ServerExeption;
import com.norsato.tcm.service.IBindService;
import com.norsato.tcm.service.IMyCardService;
import com.norsato.tcm.service.PollingBillService;
import com.norsato.tcm.service.impl.BindServiceImpl;
import com.norsato.tcm.service.impl.MyCardServiceImplOffline;
import com.norsato.tcm.service.impl.MyCardServiceImplOnline;
import com.norsato.tcm.service.impl.ServiceProxy;
import com.norsato.tcm.util.AsyncImageLoader;
import com.norsato.tcm.util.ContextUtils;
import com.norsato.tcm.util.LogUtils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.reflect.Proxy;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

/**
 * 卡详情的Activity
 */
public class CardDetailActivity extends BaseActivity{
	
	private static final String TAG = "CardDetailActivity";
    /**
     * Applies a card pushed by the refresh broadcast only when its id matches the card on screen,
     * so updates for other cards are ignored.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                Card card = (Card) intent.getSerializableExtra("card");
                // Here c is still the activity field, because the local c declared on the next
                // line is not yet in scope, so the id is compared against the displayed card.
                if (card != null && card.getCardId().equals(c.getCardId())) {
                    Card c = (Card) intent.getSerializableExtra("card");
                    // Keeps merchantId current so that a store list opened later shows this card's
                    // merchant.
                    merchantId = c.getMerchant().getId();
                    fillData(c);
                }
            }
        }

    };
    
    /**
     * Set from the merchant of the loaded or broadcast card and passed to StoreListActivity as
     * "merchant_id"; it stays null until a card with a merchant arrives.
     */
    private String merchantId;
    private View root;
    private IMyCardService service;
    private TextView cardnumberView;
    private TextView treatmentView;
    private TextView storeView;
    private TextView balanceView;
    private TextView transView;
    private ImageView logoView;
    /**
     * The card read from the launch Intent. Later loads and broadcasts refresh the views but never
     * replace this field.
     */
    private Card c;
    private TextView cardTipsText;
    /**
     * Treatment text from the most recent fillData, forwarded to MyCardItemActivity when that row
     * is tapped.
     */
    private String treatment;
    
    /**
     * 异步图片加载器
     */
    private AsyncImageLoader imageLoader;
      	
    /**
     * 进度条处理器
     */
    BaseActivity.ProgressHandler unBindHandler= new BaseActivity.ProgressHandler() {
    	// Succeeds only when obj has been set, which unbindLoader does after service.unbind
    	// returns without throwing.
    	@Override
    	public boolean fetchSuc() {
    		return obj != null;
    	}

    	// Leaves the screen once the card is unbound.
    	public void afterLoading() {	
    		back();
    	}
    };
    
    public DataLoader unbindLoader = new DataLoader(unBindHandler) {
    	
    	@Override
    	public void load() throws IOException, JSONException, ServerExeption {
    		// Creates a new bind service on each run and unbinds the displayed card c.
    		IBindService service = new BindServiceImpl(myApp);
    		service.unbind(c);
    		obj = true;
    	}
    };
    
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.card_detail);

        // handler is the progress handler field declared further down. Field initialisers have
        // already run at this point, so it is not null when passed to ServiceProxy.
        service = (IMyCardService) Proxy.newProxyInstance(this.getClassLoader(), new Class[] { IMyCardService.class }, new ServiceProxy(
                new MyCardServiceImplOffline(this), new MyCardServiceImplOnline(myApp), handler));
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(refreshReceiver, new IntentFilter("action_norsato_refresh_card_merchant"));
        // Must come before fillViews, which reads c's merchant, activation state and cipher.
        c = (Card) getIntent().getSerializableExtra("card");
        fillViews();
        // PollingBillService is started only when it is not already running and the
        // "poll_not_finished" preference is false.
        boolean Querying = MyApplication.sp.getBoolean("poll_not_finished", false);
    	if(!ContextUtils.isServiceBooted(PollingBillService.class.getName(),this) && Querying == false){
        	startService(new Intent(CardDetailActivity.this, PollingBillService.class));
        }else{
        	LogUtils.d(TAG, "PollingBillService is running or PollingService is querying!");
        	LogUtils.w(TAG, "PollingService is querying "+Querying);
        }  
    
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reloads card info each time the screen becomes visible, not only on first creation.
        loadingData(loader);
    }
    
    private void fillViews() {
        // Uses an empty title while the card has no merchant; fillData sets the real name after
        // loading.
        initTopBar(c.getMerchant() != null ? c.getMerchant().getName() : "");
        root = findViewById(R.mycard.detail_root);
        // Gives forwardBtn the delete image.
        forwardBtn.setBackgroundResource(R.drawable.btn_del);
        logoView = (ImageView) findViewById(R.mycard.logo);
        cardnumberView = (TextView) findViewById(R.mycard.card_number);
        treatmentView = (TextView) findViewById(R.mycard.member_treatment);
        storeView = (TextView) findViewById(R.mycard.store_address);
        balanceView = (TextView) findViewById(R.mycard.card_balance);
        transView = (TextView) findViewById(R.mycard.card_trans_record);
        cardTipsText = (TextView) findViewById(R.mycard.card_tips);
        // Fills the tips text with the phone number string as its format argument.
        cardTipsText.setText(getString(R.string.mycard_card_tips,getString(R.string.norsato_tel)));
        
        treatmentView.setOnClickListener(this);
        storeView.setOnClickListener(this);
        balanceView.setOnClickListener(this);
        transView.setOnClickListener(this);
        // Sets the card number text, which may start another load when the user's cipher is not
        // known yet.
        setCardNumber();
    }
    
    /**
     * 填充数据
     * @param card
     */
    private void fillData(Card card) {
        // Does nothing when card or merchant is null, so root stays as it was and the treatment
        // row stays hidden.
        if (card != null && card.getMerchant() != null) {
            initTopBar(card.getMerchant().getName());
            root.setVisibility(View.VISIBLE);
            treatment = card.getMerchant().getTreatment();
            // The treatment row is only ever made visible here; a later card with no treatment
            // does not hide it again.
            if (treatment != null && !TextUtils.isEmpty(treatment)) {
                treatmentView.setVisibility(View.VISIBLE);
            }
            
            String url = card.getMerchant().getThumbnailUrl();
    		// A new loader is made on each fill. A non-null return is shown at once. A null return
    		// shows the default logo until imageLoaded replaces it.
    		imageLoader = new AsyncImageLoader(this);
    		Drawable cache = imageLoader.loadDrawable(url,new AsyncImageLoader.ImageCallback() {
    			@Override
    			public void imageLoaded(Drawable imageDrawable, String imageUrl) {
    				logoView.setImageDrawable(imageDrawable);
    			}
    		});
    		if(cache == null){
    			logoView.setImageResource(R.drawable.card_default);
    		}else{
    			logoView.setImageDrawable(cache);
    		}
        }
    }
    
    /**
     * 设置卡号
     */
    private void setCardNumber() {
    	// An inactive card shows a status text instead of a number.
    	if(!c.isActivate()){//未激活
    		cardnumberView.setText(R.string.card_status_nonactivate);
    	}else{
    		// The number is the card cipher, a space, then the user's cipher. For example, card
    		// cipher "1234" with no user cipher shows "1234 00", and a loader then fetches the
    		// code and rewrites the text.
    		if(MyApplication.user.getCipher() == null){
    			//设置卡号
    			cardnumberView.setText(c.getCipher()+" "+"00");
    			BaseActivity.ProgressHandler getHandler= new BaseActivity.ProgressHandler() {
    		    	
    		    	@Override
    		    	public boolean fetchSuc() {
    		    		// Always reports success so that afterLoading runs even when the fetch
    		    		// failed; afterLoading then falls back to "00".
    		    		return true;
    		    	}
    		    	
    		    	@Override
    		    	public void afterLoading() {
    		    		//设置卡号
        				String cardNumber = c.getCipher()+ " "+(MyApplication.user.getCipher() == null ? "00" :MyApplication.user.getCipher());
        				cardnumberView.setText(cardNumber);
    		    	}
    		    };
    		    //获取最新的CipherCode
    			BaseActivity.DataLoader getLoader = new DataLoader(getHandler) {
    		    	
    		    	@Override
    		    	public void load() throws IOException, JSONException, ServerExeption {
    		    		try {
    		    			// Exceptions are logged and swallowed, so this load never fails;
    		    			// afterLoading re-reads MyApplication.user's cipher.
    		    			ContextUtils.getCardVerifyCode(myApp);
	    				} catch (Exception e) {
	    					LogUtils.e(TAG, e);
	    				}    		    		
    		    	}
    		    };
    			loadingData(getLoader);
    		}else{
    			//设置卡号
    			cardnumberView.setText(c.getCipher()+" "+MyApplication.user.getCipher());
    		}
    	}
    }
    
    @Override
    public void setParameters() {
        // Enables the second top-bar button, which onClick handles as R.top.btn2 to begin
        // unbinding.
        hasBtn2 = true;
    }

	/**
	 * Sends taps on the four info rows to sub-screens in the activity group. Also drives
	 * unbinding: the top button opens the confirm dialog, its positive button swaps it for the
	 * unbind prompt, and that prompt's button starts unbindLoader.
	 */
	public void onClick(View v) {
		int id = v.getId();
		Intent mIntent;
        String flag;
		switch(id) {
            case R.mycard.member_treatment:
            	mIntent = new Intent(this, MyCardItemActivity.class);
            	mIntent.putExtra("treatment", treatment);
            	getGroup().switchActivity("mycard_item", mIntent, CardDetailActivity.this);
                break;
            case R.mycard.store_address: 
            	mIntent = new Intent(this, StoreListActivity.class);
            	// Tells StoreListActivity to use cached data for this merchant.
            	mIntent.putExtra("use_cache", true);
            	mIntent.putExtra("merchant_id", merchantId);
            	getGroup().switchActivity("store_list", mIntent, CardDetailActivity.this);
        		break;
            case R.mycard.card_balance:
            	mIntent = new Intent(this, CardBalanceActivity.class);
            	mIntent.putExtra("card_id", c.getCardId());
            	flag = "account_card_balance";
            	getGroup().switchActivity(flag,mIntent,this);
            	break;
        	case R.mycard.card_trans_record: 
        		 mIntent = new Intent(this, TransListActivity.class);
	             mIntent.putExtra("card_id", c.getCardId());
	             flag = "trans_list";
	             getGroup().switchActivity(flag, mIntent, CardDetailActivity.this);
       			 // Also stores c as the app's current card and passes the click on to
       			 // BaseActivity.
       			 myApp.setCurCard(c);
       			 super.onClick(v);
            	 break;
        	case R.dialog.pos:
        		// The confirm dialog is dismissed before the prompt opens, so only one of the two
        		// is visible.
        		dismissDialog(R.dialog.confirm);
        		showDialog(R.dialog.unbind_prompt);
    			break;
    		case R.top.btn2:
    			showDialog(R.dialog.confirm);
    			break;
    		case R.dialog.unbind_pos:
    			dismissDialog(R.dialog.unbind_prompt);
    			loadingData(unbindLoader);
    			break;
    		default:
    			super.onClick(v);
    			break;
            }
	}
	
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog;
    	// Customises the dialogs created by BaseActivity. The confirm dialog gets the continue
    	// label and the unbind message, and the prompt gets its text. Both buttons route back to
    	// onClick.
    	if (R.dialog.confirm == id) {
			dialog = super.onCreateDialog(id);
			Button posBtn = (Button) dialog.findViewById(R.dialog.pos);
			posBtn.setText(R.string.mycard_continue);
			TextView msgTextView = (TextView) dialog.findViewById(R.dialog.msg);
			msgTextView.setText(R.string.dialog_msg_unbind);
			posBtn.setOnClickListener(this);
		} else if (R.dialog.unbind_prompt == id) {
			dialog = super.onCreateDialog(id);
			Button iknowBtn = (Button) dialog.findViewById(R.dialog.unbind_pos);
			TextView blanceprompt = (TextView) dialog.findViewById(R.dialog.unbind_msg);
			blanceprompt.setText(R.string.mycard_unbind_prompt);
			iknowBtn.setOnClickListener(this);
		}else{
			dialog = super.onCreateDialog(id);
		}
		return dialog;
    	
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(refreshReceiver);
    }

    /**
     * Shared by loader and ServiceProxy; afterLoading passes the loaded card to fillData.
     */
    BaseActivity.ProgressHandler handler = new BaseActivity.ProgressHandler() {
    	
    	@Override
    	public void afterLoading() {
    		fillData((Card) getResult());
    	}
    	
    	@Override
    	public void handleMessage(Message msg) {
    		// data_finished always reaches the base handler. Other messages reach it only when the
    		// card has a merchant whose name is empty, and are dropped otherwise.
    		switch (msg.what) {
    		case R.msg.data_finished:
    			super.handleMessage(msg);
    			break;
    		default:
    			if (c.getMerchant() == null || !TextUtils.isEmpty(c.getMerchant().getName())) {
    				break;
    			}
    			super.handleMessage(msg);
    			break;
    		}
    	}
    	
    };
    
    BaseActivity.DataLoader loader = new DataLoader(handler) {

        @Override
        public void load() throws ClientProtocolException, InterruptedIOException, IOException, JSONException, ServerExeption {
            // The local c shadows the field, so the field's id is read explicitly through
            // CardDetailActivity.this.
            Card c = service.getCardInfo(CardDetailActivity.this.c.getCardId());
            // Stores the card for afterLoading; merchantId is updated here too, but only when the
            // card has a merchant.
            setResult(c);
            if (c != null && c.getMerchant() != null) {
                merchantId = c.getMerchant().getId();
            }
        }
        
    };

    /**
     * Replaces the proxy built in onCreate; a call made before onCreate is overwritten there.
     */
    public void setService(IMyCardService service) {
        this.service = service;
    }
    
}
