package com.norsato.tcm.dao;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norsato.tcm.MyApplication;
import com.norsato.tcm.TcmTestRunner;
import com.norsato.tcm.dao.impl.*;
import com.norsato.tcm.domain.*;
import com.norsato.tcm.service.IMyCardService;
import com.norsato.tcm.service.IUserService;
import com.norsato.tcm.service.impl.CouponServiceOffline;
import com.norsato.tcm.service.impl.MyCardServiceImplOffline;
import com.norsato.tcm.service.impl.UserServiceImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The local database as the services use it: the saved login, my cards with their stores, coupon merchants by city. */
@RunWith(TcmTestRunner.class)
public class DatabaseTest {
	private MyApplication app;

	@Before
	public void setUp() {
		app = (MyApplication) RuntimeEnvironment.getApplication();
		MyApplication.user = new User();
	}

	/** A login saved by the services is what start-up (EntranceActivity.checkLogin) finds and loads; logging out forgets it. */
	@Test
	public void savedLoginIsLoadedAtStartUpUntilLogout() {
		User u = user("a1", "13800000001", "5f4dcc3b5aa765d61d8327deb882cf99");
		u.setCipher("k9");
		saveLogin(u);

		IUserService service = new UserServiceImpl(app);
		assertTrue(service.everLogined());
		User loaded = service.LoadUserInfo();
		assertEquals(asList("a1", "13800000001", "5f4dcc3b5aa765d61d8327deb882cf99", "k9"),
				asList(loaded.getId(), loaded.getTel(), loaded.getPsw(), loaded.getCipher()));
		MyApplication.user = loaded;
		app.loginOut();
		assertFalse(new UserServiceImpl(app).everLogined());
	}

	/** A later login (here a third-party one) replaces the saved one; its account and type come back. */
	@Test
	public void laterLoginReplacesSavedOne() {
		saveLogin(user("a1", "13800000001", "pw"));
		User qq = user("a2", null, null);
		qq.setThirdparty("qq-openid", "qq");
		saveLogin(qq);

		User loaded = new UserServiceImpl(app).LoadUserInfo();
		assertEquals(asList("a2", null, "qq-openid", "qq"),
				asList(loaded.getId(), loaded.getTel(), loaded.getUid(), loaded.getType()));
	}

	/** Cards and stores stored as MyCardServiceImplOnline stores them read back through MyCardServiceImplOffline. */
	@Test
	public void myCardsAndStoresReadBackOffline() throws Throwable {
		MyApplication.user.setId("a1");
		TmpMerchant m1 = merchant("m1", "咖啡小馆"), m2 = merchant("m2", "悦读书店");
		MyCardDaoImpl cardDao = new MyCardDaoImpl(app);
		cardDao.synchronise(new ArrayList<Identifiable>(asList(card("c1", m1, 1), card("c2", m2, 2))));
		new StoreDaoImpl(app).synchronise(asList(store("s1", m1, "广州", "guangzhou"),
				store("s2", m1, "上海", "shanghai"), store("s3", m1, "北京", "beijing")), m1);

		IMyCardService offline = new MyCardServiceImplOffline(app);
		List<Card> cards = offline.getMyCards();
		assertEquals(asList("c2", "c1"), asList(cards.get(0).getCardId(), cards.get(1).getCardId()));
		Card detail = offline.getCardInfo("c1");
		assertEquals("咖啡小馆", detail.getMerchant().getName());
		assertEquals(3, detail.getMerchant().getStores().size());
		// the current city first, then the others by their sort key
		ExpandableObject<Store> stores = offline.getStoresByMerchantId("m1", "上海", false);
		assertEquals(asList("上海", "北京", "广州"), stores.getGroupData());
		assertEquals("s3", stores.getChildData().get(1).get(0).getId());

		// a later card list without c2 drops it
		cardDao.synchronise(new ArrayList<Identifiable>(asList(card("c1", m1, 1))));
		cards = offline.getMyCards();
		assertEquals(1, cards.size());
		assertNull(offline.getCardInfo("c2"));
	}

	/** The city's merchant list synchronised twice, as CouponServiceOnline stores a full listing, keeps each merchant's city link. */
	@Test
	public void couponMerchantCitySyncKeepsLinks() throws Throwable {
		syncCouponMerchants("上海", "cm1", "cm2");
		syncCouponMerchants("上海", "cm1", "cm3");

		Set<String> links = new TreeSet<String>(), listed = new TreeSet<String>();
		for (CouponMerchantCity link : new CouponMerchantCityDaoImpl(app).getAllByCity("上海"))
			links.add(link.getMerchantId());
		for (CouponMerchant m : new CouponServiceOffline(app).getAllThirdpartMerchantswithNoType("上海", null))
			listed.add(m.getCouponMerchantId());
		assertEquals(new TreeSet<String>(asList("cm1", "cm3")), links);
		assertEquals(links, listed);
	}

	private void syncCouponMerchants(String city, String... ids) {
		List<Identifiable> merchants = new ArrayList<Identifiable>(), types = new ArrayList<Identifiable>();
		List<CouponMerchantCity> links = new ArrayList<CouponMerchantCity>();
		CouponMerchantType type = new CouponMerchantType();
		type.setId("t1");
		for (String id : ids) {
			CouponMerchant m = new CouponMerchant();
			m.setCouponMerchantId(id);
			m.setMerchantDiscountType(type);
			merchants.add(m);
			types.add(type);
			CouponMerchantCity link = new CouponMerchantCity();
			link.setMerchantId(id);
			link.setCity(city);
			links.add(link);
		}
		new CouponMerchantTypeDaoImpl(app).synchronise(types);
		new CouponMerchantDaoImpl(app).synchronise(merchants, city);
		new CouponMerchantCityDaoImpl(app).synchronise(links, city);
	}

	private void saveLogin(User u) {
		MyApplication.user = u;
		new UserServiceImpl(app).saveUserInfo();
	}

	private static User user(String id, String tel, String psw) {
		User u = new User();
		u.setId(id);
		u.setTel(tel);
		u.setPsw(psw);
		return u;
	}

	private static TmpMerchant merchant(String id, String name) {
		TmpMerchant m = new TmpMerchant();
		m.setId(id);
		m.setName(name);
		m.setThumbnailUrl("/img/" + id + ".png");
		return m;
	}

	private static Card card(String id, TmpMerchant m, int sortIndex) {
		Card c = new Card();
		c.setCardId(id);
		c.setMerchant(m);
		c.setThumbnail(m.getThumbnailUrl());
		c.setSortIndex(sortIndex);
		return c;
	}

	private static Store store(String id, TmpMerchant m, String city, String sortKey) {
		Store s = new Store();
		s.setId(id);
		s.setMerchant(m);
		s.setCity(city);
		s.setCitySortKey(sortKey);
		return s;
	}
}
