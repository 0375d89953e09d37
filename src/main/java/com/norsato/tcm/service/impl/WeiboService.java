/*
 * Base class for the social sharing services. Subclasses supply myApp, the two daos, the config
 * file name and the label, and the shared methods delegate to them. Binding is written and removed
 * through boundDao, while hasBound asks weiboDao. getSurpportedWeiboServer builds the four
 * services through the factory and wraps each with its drawable, label and id.
 */
package com.norsato.tcm.service.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.StateListDrawable;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.norsato.tcm.MyApplication;
import com.norsato.tcm.R;
import com.norsato.tcm.dao.IWeiboDao;
import com.norsato.tcm.dao.IWeiboTypeDao;
import com.norsato.tcm.domain.WeiboServer;
import com.norsato.tcm.factory.WeiboServiceFatory;
import com.norsato.tcm.service.IWeiboService;

import java.util.ArrayList;
import java.util.List;

public abstract class WeiboService implements IWeiboService {
	public static final int TYPE_QQ = 1;
	public static final int TYPE_SINA=2;
	public static final int TYPE_KAIXIN=3;
	public static final int TYPE_RENREN=4;
	protected MyApplication myApp;
	public boolean hasBound(){
		return weiboDao.hasBound();
	}
	public void unbind(){
		boundDao.unbind();
		// Besides removing the binding, this clears every WebView cookie in the app, not just this
		// service's.
		CookieSyncManager.createInstance(myApp);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
		
	}
	protected SharedPreferences.Editor getConfigEditor(){
		return getConfigSp().edit();
	}
	protected SharedPreferences getConfigSp(){
		// Opens a private preferences file named by configFile, so each subclass keeps its
		// settings apart.
		return myApp.getSharedPreferences(configFile, Context.MODE_PRIVATE);
	}
	
	protected IWeiboDao weiboDao;
	protected IWeiboTypeDao boundDao;
	protected String configFile;
	protected String label;

	public String getLabel() {
		return label;
		
	}
	public void saveBinding(){
		boundDao.insertBinding();
	}

	public List<WeiboServer> getSurpportedWeiboServer(){
		List<WeiboServer> servers = new ArrayList<WeiboServer>();
		
		WeiboServer sina = new WeiboServer();
		// A new factory and service are created for each entry, so the list never holds the
		// receiving instance.
		WeiboService sinaService = WeiboServiceFatory.newInstance(myApp).newWeiboService(SinaServiceImpl.class.getName());
		// The cast throws ClassCastException if the drawable resource is not a state list.
		sina.setDrawable((StateListDrawable)myApp.getResources().getDrawable(R.drawable.check_sina));
		sina.setLabel(myApp.getString(R.string.share_sina));
		sina.setService(sinaService);
		sina.setId("sina");
		servers.add(sina);

		WeiboServer qqServer = new WeiboServer();
		WeiboService qqService = WeiboServiceFatory.newInstance(myApp).newWeiboService(QWeiboServiceImpl.class.getName());
		qqServer.setService(qqService);
		qqServer.setDrawable((StateListDrawable)myApp.getResources().getDrawable(R.drawable.check_qq));
		qqServer.setLabel(myApp.getString(R.string.share_qq));
		qqServer.setId("qq");
		// Only the QQ entry is pre-checked and marked configured, and only when the current user
		// has a uid and signed in with the type "qq".
		if(MyApplication.user.getUid()!=null&&"qq".equals(MyApplication.user.getType())){
			qqServer.setChecked(true);
			qqServer.setConfiged(true);
		}
		servers.add(qqServer);
		
		WeiboServer kaixin = new WeiboServer();
		WeiboService kaixinService = WeiboServiceFatory.newInstance(myApp).newWeiboService(KaixinServiceImpl.class.getName());
		kaixin.setService(kaixinService);
		kaixin.setDrawable((StateListDrawable)myApp.getResources().getDrawable(R.drawable.check_kaixin));
		kaixin.setLabel(myApp.getString(R.string.share_kaixin));
		kaixin.setId("kaixin");
		servers.add(kaixin);
		
		WeiboServer renren = new WeiboServer();
		WeiboService renrenService = WeiboServiceFatory.newInstance(myApp).newWeiboService(RenrenServiceImpl.class.getName());
		renren.setService(renrenService);
		renren.setDrawable((StateListDrawable)myApp.getResources().getDrawable(R.drawable.check_renren));
		renren.setLabel(myApp.getString(R.string.share_renren));
		renren.setId("renren");
		servers.add(renren);
		
		// Returned in the fixed order sina, qq, kaixin, renren.
		return servers;
		
	}

}
