/*
 * Exercises the local SQLite store through the DAOs and offline services under the Robolectric
 * application. Each test writes rows the way the online side would, then reads them back through
 * an offline service or DAO. It then checks what survives a second synchronise, a logout, a rebind
 * or a schema upgrade. Tests that store per-account data set the static user's id before writing,
 * and every read runs under that same account. The private builders at the end make minimal domain
 * objects that carry only the fields each check reads.
 */
package com.norsato.tcm.dao;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norsato.tcm.MyApplication;
import com.norsato.tcm.TcmTestRunner;
import com.norsato.tcm.dao.impl.*;
import com.norsato.tcm.db.DbManager;
import com.norsato.tcm.domain.*;
import com.norsato.tcm.service.IMyCardService;
import com.norsato.tcm.service.IUserService;
import com.norsato.tcm.service.impl.CouponServiceOffline;
import com.norsato.tcm.service.impl.MyCardServiceImplOffline;
import com.norsato.tcm.service.impl.UserServiceImpl;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;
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
	/**
	 * The Robolectric application cast to MyApplication, handed to every DAO and service as its
	 * context; replaced before each test.
	 */
	private MyApplication app;

	@Before
	public void setUp() {
		// MyApplication.user is static and outlives a test, so it is reset here; otherwise a saved
		// login or a set id would leak into the next test.
		app = (MyApplication) RuntimeEnvironment.getApplication();
		MyApplication.user = new User();
	}

	/** A login saved by the services is what start-up (EntranceActivity.checkLogin) finds and loads; logging out forgets it. */
	@Test
	public void savedLoginIsLoadedAtStartUpUntilLogout() {
		// Whatever psw and cipher hold is expected back verbatim from LoadUserInfo, so this checks
		// storage, not any hashing.
		User u = user("a1", "13800000001", "5f933566e6a228758725650790720349");
		u.setCipher("k9");
		saveLogin(u);

		IUserService service = new UserServiceImpl(app);
		assertTrue(service.everLogined());
		User loaded = service.LoadUserInfo();
		assertEquals(asList("a1", "13800000001", "5f933566e6a228758725650790720349", "k9"),
				asList(loaded.getId(), loaded.getTel(), loaded.getPsw(), loaded.getCipher()));
		// loginOut acts on the static user, so the loaded one is installed first. A fresh service
		// instance then shows that the logout reached the database and is not just held in the old
		// object.
		MyApplication.user = loaded;
		app.loginOut();
		assertFalse(new UserServiceImpl(app).everLogined());
	}

	/** A later login (here a third-party one) replaces the saved one; its account and type come back. */
	@Test
	public void laterLoginReplacesSavedOne() {
		saveLogin(user("a1", "13800000001", "pw"));
		// tel and psw are null, so the tel check below shows that the phone login's fields do not
		// linger after the replace.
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
		// The account id is set before any card is written; the offline reads below run under the
		// same account.
		MyApplication.user.setId("a1");
		TmpMerchant m1 = merchant("m1", "咖啡小馆"), m2 = merchant("m2", "悦读书店");
		MyCardDaoImpl cardDao = new MyCardDaoImpl(app);
		// c1 has sortIndex 1 and c2 has 2, and getMyCards returns c2 before c1.
		cardDao.synchronise(new ArrayList<Identifiable>(asList(card("c1", m1, 1), card("c2", m2, 2))));
		// All three stores belong to m1 and m2 has none, which is why only c1's detail is checked
		// for a store count of 3.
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
		// Group 1 is 北京: beijing sorts before guangzhou, so it is the first group after the
		// current city 上海, and its only store is s3.
		assertEquals("s3", stores.getChildData().get(1).get(0).getId());

		// a later card list without c2 drops it
		cardDao.synchronise(new ArrayList<Identifiable>(asList(card("c1", m1, 1))));
		cards = offline.getMyCards();
		assertEquals(1, cards.size());
		// A card missing from the latest list is also gone from detail lookups, which give null
		// rather than throwing.
		assertNull(offline.getCardInfo("c2"));
	}

	/** The city's merchant list synchronised twice, as CouponServiceOnline stores a full listing, keeps each merchant's city link; a merchant dropped from it stays in another city's list. */
	@Test
	public void couponMerchantCitySyncKeepsLinks() throws Throwable {
		// cm2 is listed under 北京 and then under 上海, and 上海's second listing drops it. 上海 must keep
		// only the second listing's links while 北京's link to cm2 stays.
		syncCouponMerchants("北京", "cm2");
		syncCouponMerchants("上海", "cm1", "cm2");
		syncCouponMerchants("上海", "cm1", "cm3");

		// Sorted sets make both comparisons independent of the order the DAO and the service
		// return rows in.
		Set<String> links = new TreeSet<String>(), listed = new TreeSet<String>();
		for (CouponMerchantCity link : new CouponMerchantCityDaoImpl(app).getAllByCity("上海"))
			links.add(link.getMerchantId());
		for (CouponMerchant m : new CouponServiceOffline(app).getAllThirdpartMerchantswithNoType("上海", null))
			listed.add(m.getCouponMerchantId());
		assertEquals(new TreeSet<String>(asList("cm1", "cm3")), links);
		// The offline listing for the city matches the link table exactly, so a merchant without a
		// link for the city is not listed.
		assertEquals(links, listed);
		assertEquals("cm2", firstListed("北京"));
	}

	/** A merchant that cannot be written (here one without a type) leaves the rest of a later list written. */
	@Test
	public void unwritableMerchantDoesNotStopLaterWrites() throws Throwable {
		// No setMerchantDiscountType call, so this merchant has no type. Its synchronise must not
		// throw, or the test would end there.
		CouponMerchant untyped = new CouponMerchant();
		untyped.setCouponMerchantId("cm0");
		new CouponMerchantDaoImpl(app).synchronise(new ArrayList<Identifiable>(asList(untyped)), "上海");
		syncCouponMerchants("上海", "cm1");
		assertEquals("cm1", firstListed("上海"));
	}

	/** A coupon dropped from its merchant's list loses its cached image; the coupon kept keeps its own. */
	@Test
	public void couponSyncDeletesOnlyDroppedCouponsImages() throws Throwable {
		CouponMerchant m = new CouponMerchant();
		m.setCouponMerchantId("cm1");
		CouponDaoImpl dao = new CouponDaoImpl(app);
		// Each coupon's thumbnail URL is /img/<id>.png, the same path cachedImage turns into a
		// local file.
		dao.synchronise(new ArrayList<Identifiable>(asList(coupon("d1", m), coupon("d2", m))), m);
		// The files are made after the first sync, so only the second sync can remove them.
		File kept = cachedImage("/img/d1.png"), dropped = cachedImage("/img/d2.png");
		dao.synchronise(new ArrayList<Identifiable>(asList(coupon("d1", m))), m);
		assertEquals(asList(true, false), asList(kept.exists(), dropped.exists()));
	}

	/** Binding the same network again stores a new token; sharing then reads the new one. */
	@Test
	public void rebindingReadsTheNewToken() {
		// Both binds go to network type 1 for account a1; the read must return the latest token,
		// not the first row written.
		MyApplication.user.setId("a1");
		bindWeibo("old");
		bindWeibo("new");
		assertEquals("new", weiboToken());
	}

	/** An update from version 5 keeps the stored data; an upgrade that cannot finish rebuilds the tables instead of leaving the database unopenable. */
	@Test
	public void upgradeKeepsDataOrStartsAfresh() {
		// The old schema is written by hand with a raw SQLiteDatabase, so the next open through a
		// DAO starts from the stored old version.
		MyApplication.user.setId("a1");
		String weibo = "create table weibo_info(id integer primary key autoincrement, user_id varchar(20) not null, type integer not null, token varchar(256) not null, secret varchar(256) not null)";
		String token = "insert into weibo_info(user_id, type, token, secret) values('a1', 1, 't5', '')";
		oldDatabase(5, weibo, token, "create table my_card(card_id varchar(40) primary key, merchant_id varchar(40), user_id)",
				"create table city(city varchar(40) primary key, code varchar(40), sort_index BIGINT)",
				"create table store(store_id varchar(40) primary key, merchant_id varchar(40))");
		// The token row seeded at version 5 is still read after the upgrade.
		assertEquals("t5", weiboToken());
		// without a my_card table step 8 fails, and every table is dropped and made again
		oldDatabase(2, weibo, token);
		// After the rebuild the weibo table is empty, so a fresh bind is needed before any token
		// can be read.
		bindWeibo("t11");
		assertEquals("t11", weiboToken());
	}

	private void oldDatabase(int version, String... sql) {
		// The existing database is deleted first, so tables from earlier tests do not mix into the
		// old schema.
		app.deleteDatabase(DbManager.DB_NAME);
		SQLiteDatabase db = app.openOrCreateDatabase(DbManager.DB_NAME, 0, null);
		for (String s : sql)
			db.execSQL(s);
		// setVersion stamps SQLite's user_version, the number the next open compares with the
		// current schema version.
		db.setVersion(version);
		// Closed so the DAOs can open the file themselves.
		db.close();
	}

	private void bindWeibo(String token) {
		Weibo w = new Weibo(null);
		w.setToken(token);
		w.setSecret("");
		// The same type 1 is used by weiboToken and in the seeded row's type column.
		new WeiboDaoImpl(app, 1).insertWeibo(w);
	}

	private String weiboToken() {
		Weibo w = new WeiboDaoImpl(app, 1).readToken();
		// Null when no token is stored for this account and type.
		return w == null ? null : w.getToken();
	}

	private static Discount coupon(String id, CouponMerchant m) {
		Discount d = new Discount();
		d.setId(id);
		d.setMerchant(m);
		d.setThumbnailUrl("/img/" + id + ".png");
		return d;
	}

	private static File cachedImage(String url) throws Exception {
		// Makes an empty file at the local path Image.convertUrl2Local maps the URL to, creating
		// parent folders first. The coupon sync's deletion shows as this file no longer existing.
		File f = new File(Image.convertUrl2Local(url));
		f.getParentFile().mkdirs();
		f.createNewFile();
		return f;
	}

	private String firstListed(String city) throws Throwable {
		List<CouponMerchant> listed = new CouponServiceOffline(app).getAllThirdpartMerchantswithNoType(city, null);
		// Null when the offline service has nothing for the city, otherwise the first merchant's
		// id.
		return listed == null ? null : listed.get(0).getCouponMerchantId();
	}

	/**
	 * Stores a city listing in three steps: the types, then the merchants that reference them for
	 * this city, then the merchant–city links. Every merchant shares type t1, so types holds that
	 * same object once per merchant.
	 */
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
		// saveUserInfo saves the static user, so the one to save is installed first.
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
		// The card's thumbnail is the merchant's, /img/<merchant id>.png.
		c.setThumbnail(m.getThumbnailUrl());
		c.setSortIndex(sortIndex);
		return c;
	}

	private static Store store(String id, TmpMerchant m, String city, String sortKey) {
		Store s = new Store();
		s.setId(id);
		s.setMerchant(m);
		s.setCity(city);
		// The sort key, not the city name, orders the non-current city groups in
		// getStoresByMerchantId.
		s.setCitySortKey(sortKey);
		return s;
	}
}
