/*
 * Drives ServiceProxy as the InvocationHandler of a JDK dynamic proxy over each offline/online
 * service pair, built as the screens build it. A call returns offline data when there is any and
 * the online result otherwise. An online outcome that arrives later comes as a Message on the
 * handler. The handler runs on the main looper and keeps a copy of each Message, because Android
 * recycles a Message once handleMessage returns. Assertions therefore read received only after
 * Ui.waitFor or Ui.settle.
 */
package com.norsato.tcm.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.norsato.tcm.MyApplication;
import com.norsato.tcm.R;
import com.norsato.tcm.TcmTestRunner;
import com.norsato.tcm.Ui;
import com.norsato.tcm.dao.impl.AdvertismentDaoImpl;
import com.norsato.tcm.dao.impl.MyCardDaoImpl;
import com.norsato.tcm.domain.Advertisment;
import com.norsato.tcm.domain.Card;
import com.norsato.tcm.domain.City;
import com.norsato.tcm.domain.ExpandableObject;
import com.norsato.tcm.domain.Identifiable;
import com.norsato.tcm.domain.TmpMerchant;
import com.norsato.tcm.domain.User;
import com.norsato.tcm.exception.ServerExeption;
import com.norsato.tcm.service.impl.CityServiceImplOffline;
import com.norsato.tcm.service.impl.CityServiceImplOnline;
import com.norsato.tcm.service.impl.HomeServiceImplOffline;
import com.norsato.tcm.service.impl.HomeServiceImplOnline;
import com.norsato.tcm.service.impl.MyCardServiceImplOffline;
import com.norsato.tcm.service.impl.MyCardServiceImplOnline;
import com.norsato.tcm.service.impl.ServiceProxy;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** ServiceProxy over the real offline/online service pairs, built as the screens build it. */
@RunWith(TcmTestRunner.class)
public class ServiceProxyTest {
	private MyApplication app;
	/**
	 * Filled on the main looper by handler; read only after polling, so posted messages have been
	 * dispatched.
	 */
	private final List<Message> received = new ArrayList<Message>();
	private Handler handler;

	@Before
	public void setUp() {
		Ui.backend();
		app = (MyApplication) RuntimeEnvironment.getApplication();
		MyApplication.user = new User();
		// Bound to the main looper, which Ui.waitFor and Ui.settle give time to run.
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				Message copy = new Message();
				// copyFrom keeps what, arg1 and obj after the original Message is recycled.
				copy.copyFrom(msg);
				received.add(copy);
			}
		};
	}

	/** Home (J9): cached ads come back at once; the server's list then reaches the handler marked from_proxy. */
	@Test
	public void cachedDataFirstThenOnlineRefreshToHandler() throws Throwable {
		Advertisment cached = new Advertisment();
		cached.setId("cached1");
		cached.setTitle("离线广告");
		cached.setType("image");
		cached.setUrl("/img/cached.png");
		// Seeds the offline store so the proxy has cached ads to return at once.
		new AdvertismentDaoImpl(app).synchronise(new ArrayList<Identifiable>(Arrays.asList(cached)));

		// The handler is how the proxy delivers the later online result to the caller.
		ServiceProxy proxy = new ServiceProxy(new HomeServiceImplOffline(app), new HomeServiceImplOnline(app), handler);
		IHomeService service = (IHomeService) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IHomeService.class }, proxy);
		List<Advertisment> ads = service.getAdvertisments();

		assertEquals(1, ads.size());
		assertEquals("离线广告", ads.get(0).getTitle());
		assertTrue(Ui.waitFor(() -> !received.isEmpty()));
		Message refresh = received.get(0);
		// arg1 from_proxy marks a message the proxy posted, as opposed to one a screen posts
		// itself.
		assertEquals(R.msg.from_proxy, refresh.arg1);
		List<String> titles = new ArrayList<String>();
		for (Object ad : (List<?>) refresh.obj)
			titles.add(((Advertisment) ad).getTitle());
		// A title from the server's list, which is absent from the cache.
		assertTrue(titles.toString(), titles.contains("欢迎使用会员卡"));
		assertNull(proxy.getThrowable());
	}

	/** City list (J33) with an empty database: the online call serves it directly, with no refresh message. */
	@Test
	public void noOfflineDataFallsBackToOnline() throws Throwable {
		ServiceProxy proxy = new ServiceProxy(new CityServiceImplOffline(app), new CityServiceImplOnline(app), handler);
		ICityService service = (ICityService) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ICityService.class }, proxy);
		ExpandableObject<City> cities = service.getCities(app);

		List<String> names = new ArrayList<String>();
		for (List<City> group : cities.getChildData())
			for (City c : group)
				names.add(c.getName());
		assertTrue(names.toString(), names.containsAll(Arrays.asList("上海", "北京", "广州", "杭州")));
		// Lets pending messages run, so an empty list means no refresh was posted, not that one
		// was still queued.
		Ui.settle();
		assertTrue(received.isEmpty());
		assertNull(proxy.getThrowable());
	}

	/**
	 * My cards (J16) for an account the server does not know: with nothing cached the server's error is
	 * kept for getThrowable() and reported as error_server with its text; with cached cards those are
	 * served and the failed refresh is only reported.
	 */
	@Test
	public void onlineFailureKeptAndReported() throws Throwable {
		// An account id the server does not know, so every online call fails with its error.
		MyApplication.user.setId("u-nosuch");
		ServiceProxy proxy = new ServiceProxy(new MyCardServiceImplOffline(app), new MyCardServiceImplOnline(app), handler);
		IMyCardService service = (IMyCardService) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IMyCardService.class }, proxy);

		// Nothing is cached, so the call returns null and the online failure is kept.
		assertNull(service.getMyCards(null));
		assertTrue(proxy.getThrowable() instanceof ServerExeption);
		assertEquals("账号不存在", proxy.getThrowable().getMessage());
		assertTrue(Ui.waitFor(() -> !received.isEmpty()));
		// what is error_server, arg1 is from_proxy and obj is the server's text.
		assertEquals(Arrays.asList(R.msg.error_server, R.msg.from_proxy, "账号不存在"),
				Arrays.asList(received.get(0).what, received.get(0).arg1, received.get(0).obj));

		// Cleared so get(0) below is the report from the second call.
		received.clear();
		TmpMerchant m = new TmpMerchant();
		m.setId("m1");
		m.setName("咖啡小馆");
		Card card = new Card();
		card.setCardId("c-cached");
		card.setMerchant(m);
		card.setThumbnail("/img/m1.png");
		// A cached card for the same account, so the next call has offline data to serve.
		new MyCardDaoImpl(app).synchronise(new ArrayList<Identifiable>(Arrays.asList(card)));
		List<Card> cards = service.getMyCards(null);
		assertEquals("c-cached", cards.get(0).getCardId());
		// Serving cached data leaves getThrowable null even though the refresh fails and is still
		// reported below.
		assertNull(proxy.getThrowable());
		assertTrue(Ui.waitFor(() -> !received.isEmpty()));
		assertEquals(Arrays.asList(R.msg.error_server, R.msg.from_proxy, "账号不存在"),
				Arrays.asList(received.get(0).what, received.get(0).arg1, received.get(0).obj));
	}
}
