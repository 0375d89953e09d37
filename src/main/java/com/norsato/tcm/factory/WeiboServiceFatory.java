/*
 * Holds one shared factory that builds microblog service objects by reflection from a class name,
 * passing the application to their constructor.
 */
package com.norsato.tcm.factory;

import com.norsato.tcm.MyApplication;
import com.norsato.tcm.service.IWeiboService;
import com.norsato.tcm.service.impl.WeiboService;

import java.lang.reflect.Constructor;

public class WeiboServiceFatory {

	private MyApplication myApp;

	private static Object lock = new Object();
	private static WeiboService service;
	private static volatile WeiboServiceFatory fatory = null;

	private WeiboServiceFatory(MyApplication myApp) {
		this.myApp = myApp;
	}

	// 单例模式
	public static WeiboServiceFatory newInstance(MyApplication myApp) {
		// Uses double-checked locking on the volatile field; the application given on the first
		// call is kept and later arguments are ignored.
		if (fatory == null)
			synchronized (lock) {
				if (fatory == null)
					fatory = new WeiboServiceFatory(myApp);
			}
		return fatory;
	}

	// 根据不同微博类型的名字类型的名字获取一个相应微博类型的操作类
	public WeiboService newWeiboService(String className) {
		if (className == null)
			throw new IllegalArgumentException("className can't be null");

		Class clazz = null;
		Object o = null;

		try {
			clazz = Class.forName(className);
			// The array order is unspecified, so the target class needs a single constructor
			// taking the application.
			Constructor[] cs = clazz.getDeclaredConstructors();
			cs[0].setAccessible(true);
			o = cs[0].newInstance(myApp);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// On any failure the static service is left unchanged, so the previous result, or null, is
		// returned.
		if (clazz != null && o instanceof IWeiboService)
			service = (WeiboService) o;

		return service;
	}

}
